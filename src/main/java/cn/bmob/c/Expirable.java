package cn.bmob.c;

/**
 * Something sent again once it falls due.
 */
public interface Expirable
{
	public long getExpiresAt();
	/** @return true when it was due (and resent if connected) */
	public boolean resendIfExpired() throws Exception;
}

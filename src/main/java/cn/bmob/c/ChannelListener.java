/*
 * Adds callbacks for messages, with or without a payload, and for error codes.
 */
package cn.bmob.c;

public interface ChannelListener extends ChannelCallback
{
    public void onMessage(final int type, final byte[] payload);
    public void onMessage(final int type);
	public void onError(int error);
}

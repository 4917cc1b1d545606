package cn.bmob.c;

/**
 * The link a PendingPacket resends through; handed in by the caller.
 */
public interface Connection
{
	/** @return whether the packet with this msgId still awaits its answer */
	public boolean isPending(int msgId);
	public boolean isConnected();
	public void send(Packet packet) throws Exception;
	/** @return seconds between heartbeats */
	public int getKeepAlive();
	/** @return seconds between resends */
	public int getRetryInterval();
}

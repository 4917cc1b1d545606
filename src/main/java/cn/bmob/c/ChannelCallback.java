/*
 * Outbound channel contract: a four-argument send and close, both of which may throw.
 */
package cn.bmob.c;

public interface ChannelCallback {
	public void send(final String byteBuffer,final byte[] flag, final int offset, final boolean extra) throws Exception;
	public void close() throws Exception;
}

package cn.bmob.c;

public class PendingPacket implements Expirable
{
    private Packet packet;
    private Connection connection;
    protected long expiresAt;
	/**
	 * 构造函数
	 * @param connection Connection
	 * @param packet Packet
	 * @param timeToUse long
	 */
	public PendingPacket(final Connection connection, final Packet packet, final long timeToUse)
	{
        this.packet = packet;
        this.connection = connection;
        
        // timeToUse is in milliseconds and is added to the current time.
        expiresAt = System.currentTimeMillis() + timeToUse;
    }
	
	/**
	 * 数据包更新
	 * @param pkt Packet 
	 */
	protected void setPacket(final Packet pkt){
        packet = pkt;
    }
	 /**
     * @return msg id of the underlying packet
     */
    public int getMsgId()
    {
        return packet.getMsgId();
    }

    /**
     * @return subty of the underlying packet
     */
    public int getSubType(){
        return packet.getSubType();
    }

	public int getType() {
		return packet.getType();
	}

	@Override
	public long getExpiresAt() {
		return expiresAt;
	}

	@Override
	public boolean resendIfExpired() throws Exception {
		 boolean retval = false;

	        // Whether it is due comes from connection.isPending, not from expiresAt.
	        if (isDue())
	        {
	            if(connection.isConnected())
	            {
	                // Sends only while connected, but the next expiry is rescheduled and true is
	                // returned either way.
	                connection.send(packet);

	                // packetNames is indexed by type, so the type must lie within that array.
	                EventLog.log(this, (short) -30031, 2097152L,
	                      Codec.packetNames[packet.getType()],
	                      new Integer(packet.getMsgId()));
	            }

	            // Heartbeats (type 12) wait keepAlive seconds; others wait the retry interval;
	            // both are converted to milliseconds.
	            if (packet.getType() == 12){

	                expiresAt = System.currentTimeMillis() + connection.getKeepAlive() * 1000;
	            }else{
	                expiresAt = System.currentTimeMillis() + connection.getRetryInterval() * 1000;
	            }

	            retval = true;
	        }
	
	        return retval;
	}

	public synchronized boolean isDue() {
		return connection.isPending(packet.getMsgId());
	}
	    
	/**
     * 获取对象的文本描述
     * @return 对象的文本描述
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
       return "[" + Codec.packetNames[packet.getType()] + " MsgId:" + packet.getMsgId()
	    	+" Expires:" + getExpiresAt()+"]";
    }
}

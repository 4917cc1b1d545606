/*
 * Header-only packet of type 12 with no message id. PendingPacket reschedules resends of this type
 * using the connection's keep-alive interval rather than its retry interval.
 */
package cn.bmob.c;

public class HeartbeatPacket extends Packet
{
    public HeartbeatPacket()
    {
        setType((short) 12);
    }

    public HeartbeatPacket(final byte[] byteBuffer,final int offset)
    {
        super(byteBuffer);
        setType((short) 12);
    }

    public void accept(PacketVisitor v)
    {
        v.visit(this);
    }

    public byte[] encode()
    {
        data = new byte[1];
        final byte[] header = super.encode();
        data[0] = header[0];

        writeLength();
        return data;
    }
}

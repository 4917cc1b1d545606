/*
 * Type 11 packet carrying only a message id, laid out like the other id-only packets. Because
 * Packet.encode forces subType 1 for type 11, its header always has bit 1 set.
 */
package cn.bmob.c;

public class OtherPacket extends Packet
{
    public OtherPacket()
    {
        setType((short) 11);
    }

    public OtherPacket(final byte[] byteBuffer,final int offset)
    {
        super(byteBuffer);
        setType((short) 11);
        setMsgId(Codec.readShort(byteBuffer, offset));
    }

    public void accept(PacketVisitor v)
    {
        v.visit(this);
    }

    public byte[] encode()
    {
        int i = 0;

        data = new byte[1 + 1 + 1];
        final byte[] header = super.encode();
        data[i++] = header[0];

        i = getMsgId();
        data[1] = (byte)(i / 256);
        data[2] = (byte)(i % 256);

        writeLength();
        return data;
    }
}

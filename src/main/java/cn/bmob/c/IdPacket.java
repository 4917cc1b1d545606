/*
 * Type 4 packet whose body is just the two-byte message id, high byte first. With no extra set,
 * encode yields the header, one length byte of 2, then the id.
 */
package cn.bmob.c;

public class IdPacket extends Packet
{
    public IdPacket()
    {
        setType((short) 4);
    }

    public IdPacket(final byte[] byteBuffer,final int offset)
    {
        super(byteBuffer);
        setType((short) 4);
        setMsgId(Codec.readShort(byteBuffer, offset));
    }

    public void accept(PacketVisitor v)
    {
        v.visit(this);
    }

    public byte[] encode()
    {
        int i = 0;

        data = new byte[3];
        final byte[] header = super.encode();
        data[i++] = header[0];

        i = getMsgId();
        data[1] = (byte)(i / 256);
        data[2] = (byte)(i % 256);

        writeLength();
        return data;
    }
}

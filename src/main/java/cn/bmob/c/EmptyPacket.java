/*
 * Header-only packet of type 14. With no extra set it encodes to two bytes, the header and a zero
 * length byte, and accept ignores the visitor.
 */
package cn.bmob.c;

public class EmptyPacket extends Packet
{
    public EmptyPacket()
    {
        super();
        setType((short) 14);
    }

    public EmptyPacket(final byte[] byteBuffer)
    {
        super(byteBuffer);
        setType((short) 14);
    }

    public void accept(PacketVisitor v)
    {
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

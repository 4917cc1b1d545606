/*
 * Type 6 packet carrying only a message id. The parse constructor reads the id from the two bytes
 * at offset, and encode writes the header, the length field, then the id's high and low bytes.
 */
package cn.bmob.c;

public class NamePacket extends Packet
{
    public NamePacket()
    {
        setType((short) 6);
    }

    public NamePacket(final byte[] byteBuffer,final int offset)
    {
        super(byteBuffer);
        setType((short) 6);

        setMsgId(Codec.readShort(byteBuffer,offset));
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

/*
 * Type 2 packet with no message id, whose body is a success flag byte followed by a value byte.
 */
package cn.bmob.c;

public class StatusPacket extends Packet
{
    public boolean success;
    public short value;

    public StatusPacket()
    {
        setType((short) 2);
    }

    public StatusPacket(final byte[] byteBuffer,final int offset)
    {
        super(byteBuffer);
        setType((short) 2);

        // Only bit 0 of the flag byte counts.
        success = (byteBuffer[offset] & 1) != 0;
        // The byte is sign-extended, so 0xFF reads back as -1.
        value = byteBuffer[offset + 1];
    }

    public void accept(PacketVisitor v)
    {
        v.visit(this);
    }

    public byte[] encode()
    {
        data = new byte[1 + 1 + 1];
        final byte[] header = super.encode();
        data[0] = header[0];

        data[1] = (byte)(success ? 1 : 0);
        data[2] = (byte) value;

        writeLength();
        return data;
    }
}

/*
 * Type 8 packet holding a message id and a list of string parts, each paired with one digit.
 * Parsing splits each decoded string into its text and its trailing digit. encode writes each
 * encoded part followed by its digit byte.
 */
package cn.bmob.c;

import java.util.Vector;

public class DigitsPacket extends Packet
{
    public String [] parts;
    public byte [] digits;

    public DigitsPacket()
    {
        setType((short) 8);
    }

    public DigitsPacket(final byte[] byteBuffer,final int offset)
    {
        super(byteBuffer);
        setType((short) 8);
        setMsgId(Codec.readShort(byteBuffer, offset));

        // parse out strings and digits
        final Vector elements = Codec.toStringList(Codec.copyRange(byteBuffer,offset + 2,byteBuffer.length - (offset + 2)));

        // store out into arrays
        final int count = elements.size();
        digits = new byte[count];
        parts = new String[count];

        for (int i = 0; i < count; i++)
        {
            final String s = elements.elementAt(i).toString();
            // Each element must hold at least one character, since its last character is taken as
            // the digit. A non-digit last character gives -1 from Character.digit.
            parts[i] = s.substring(0, s.length() - 1);
            final char digit = s.charAt(s.length() - 1);
            digits[i] = (byte)Character.digit(digit, 10);
        }
    }

    public void accept(PacketVisitor v)
    {
        v.visit(this);
    }

    public byte[] encode()
    {
        int i = 0;

        // Starts as the header plus two id bytes. The parts are appended below, and writeLength
        // later inserts the length after byte 0.
        data = new byte[1 + 1 + 1];
        final byte[] header = super.encode();
        data[i++] = header[0];

        i = getMsgId();
        data[1] = (byte)(i / 256);
        data[2] = (byte)(i % 256);

        // alternate between encoded strings and digits
        for (i = 0; i < parts.length; i++)
        {
            final byte[] string = Codec.encodeString(parts[i]);

            final byte[] joined = Codec.concat(data, string);
            data = Codec.concat(joined,
                    0, data.length + string.length,
                    digits,i,
                    1);
        }

        writeLength();
        return data;
    }
}

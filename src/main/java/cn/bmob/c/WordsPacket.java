/*
 * Type 10 packet with a message id followed by a list of strings. Parsing reads the list with
 * Codec.readStringList after the id, and encode appends each string's Codec encoding after the
 * header and the id.
 */
package cn.bmob.c;

import java.util.Vector;

public class WordsPacket extends Packet
{
    public String [] strings;

    public WordsPacket()
    {
        setType((short) 10);
    }

    public WordsPacket(final byte[] byteBuffer,final int offset)
    {
        super(byteBuffer);
        setType((short) 10);

        setMsgId(Codec.readShort(byteBuffer, offset));

        final Vector elements = Codec.readStringList(byteBuffer, offset + 2);

        // store out into arrays
        final int count = elements.size();
        strings = new String[count];

        for (int i = 0; i < count; i++)
        {
            strings[i] = elements.elementAt(i).toString();
        }
    }

    public void accept(PacketVisitor v)
    {
        v.visit(this);
    }

    public byte[] encode()
    {
        int i = 0;

        // With no strings the body stays at the two id bytes, so the length field is 2 when extra
        // is unset.
        data = new byte[1 + 1 + 1];
        final byte[] header = super.encode();
        data[i++] = header[0];

        i = getMsgId();
        data[1] = (byte)(i / 256);
        data[2] = (byte)(i % 256);

        for (i = 0; i < strings.length; i++)
        {
            final byte[] string = Codec.encodeString(strings[i]);

            data = Codec.concat(data, string);
        }

        writeLength();
        return data;
    }
}

/*
 * Type 3 packet carrying a length-prefixed string, a message id only when subType is above 0, and
 * trailing extra bytes. Parsing takes whatever follows the string or the id as extra, and encode
 * writes the string and the optional id.
 */
package cn.bmob.c;

public class StringPacket extends Packet
{
    public String text;

    public StringPacket()
    {
        setType((short) 3);
    }

    public StringPacket(final byte[] byteBuffer,final int offset)
    {
        super(byteBuffer);
        setType((short) 3);
        
        text = Codec.readString(byteBuffer, offset);
        final int length = Codec.readShort(byteBuffer, offset);

        if(getSubType() > 0){
	        // With subType above 0, a two-byte msgId follows the string, which takes 2 + its
	        // encoded length in bytes.
	        setMsgId(Codec.readShort(byteBuffer,offset + 2 + length));//有ID
	        setExtra(Codec.copyRange(byteBuffer,offset + 4 + length,byteBuffer.length - (offset + 4 + length)));//获取extra
        }else{
        	setExtra(Codec.copyRange(byteBuffer, offset + 2 + length, byteBuffer.length - (offset + 2 + length)));
        }
        
    }

    public void reset()
    {
    }

    public void accept(PacketVisitor v)
    {
        // beforeAccept has an empty body, so asking for it changes nothing before the visit.
        if(v.wantsBeforeAccept())
        {
            beforeAccept();
        }

        v.visit(this);
    }


    public byte[] encode()
    {
        final byte[] string = Codec.encodeString(text);

        // Sized as header, encoded string and, when subType is above 0, two id bytes; a 7-byte
        // encoded string gives 10 bytes.
        if(getSubType() > 0)
        	data = new byte[1 +string.length + 1 + 1];
        else{
        	data = new byte[1 +string.length ];
        }
        
        
        final byte[] header = super.encode();
        data[0] = header[0];

        System.arraycopy(string, 0, data, 1, string.length);

        int i =  string.length + 1;

        if(getSubType() > 0)//有ID
        {
        	final int msgId = getMsgId();
        	data[i++] = (byte)(msgId / 256);
            data[i++] = (byte)(msgId % 256);
        }
        
        // The length field also counts extra's bytes, though extra itself is not copied into data
        // here.
        writeLength();
        return data;
    }

    private void beforeAccept()
    {
    }
}

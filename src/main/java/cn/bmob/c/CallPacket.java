/*
 * Type 9 packet holding a message id and an opaque byte payload. The parse constructor takes the
 * id from the two bytes at offset and everything after them, up to the buffer end, as payload.
 * encode lays out header, length field, id and payload in that order.
 */
package cn.bmob.c;

public class CallPacket extends Packet
{
    public byte[] payload;

    public CallPacket()
    {
        setType((short) 9);
    }

    public CallPacket(final byte[] byteBuffer,final int offset)
    {
        super(byteBuffer);
        setType((short) 9);
        setMsgId(Codec.readShort(byteBuffer, offset));

        payload = Codec.copyRange(byteBuffer,offset + 2,byteBuffer.length - (offset + 2));
    }

    public void accept(PacketVisitor v)
    {
        v.visit(this);
    }


    public byte[] encode()
    {
        int i;

        data = new byte[payload.length + 3];
        final byte[] header = super.encode();
        data[0] = header[0];

        i = getMsgId();
        // High byte first: msgId 300 is written as 1 then 44.
        data[1] = (byte)(i / 256);
        data[2] = (byte)(i % 256);
        
        for(i=0; i < payload.length; i++){
        	data[i + 3] = payload[i];
        }

        writeLength();
        return data;
    }
}

package cn.bmob.c;

/**
 * Header byte layout: type in bits 7-4, option bit 3, subType bits 2-1, flag bit 0.
 */
public abstract class Packet
{
    private boolean flag;
    protected byte[] data;
    private byte[] extra = null;
    private int msgId = 0;
    private boolean option;
    private int subType;
    private int bodyLength;
    private short type;

    /**
     * Empty constructor
     */
    public Packet()
    {
    }

    /**
     * Construct and initialize from a data buffer
     * @param byteBuffer data buffer
     */
    public Packet(final byte[] byteBuffer)
    {
        byte header = byteBuffer[0];
        type = typeOf(header);
        flag = ((header) & 1) != 0;
        option = ((header) >>> 3 & 1) != 0;
        subType = (header) >>> 1 & 0x3;
    }
    
    /**
     * Get a packet's type code from the first byte in it's encoded form.
     * @param headByte first byte in encoded form
     * @return type of packet
     */
    protected static short typeOf(final byte headByte)
    {
        // The byte is sign-extended to int, so the mask drops the copied sign bits.
        return (short) (headByte >>> 4 & 0xF);
    }

    /**
     * Write the length field to the data buffer
     */
    protected void writeLength()
    {
        // Length counts everything after the header byte, plus extra when set.
        int length = data.length - 1;
        
        if(extra != null)
        	length +=extra.length;
        
        bodyLength = length;
        
        byte[] lengthBuffer = new byte[4];
        int index = 0;

        // Seven bits per byte, with the high bit set when more follow; 200 encodes as 0xC8, 0x01.
        // lengthBuffer holds four bytes, so length must stay under 128^4.
        do
        {
            byte digit = (byte)(length % 128);
            length /= 128;

            if (length > 0)
            {
                digit |= 0x80;
            }

            lengthBuffer[index++] = digit;
        } while (length > 0);

        final byte[] temp = new byte[data.length + index];
        temp[0] = data[0];
        System.arraycopy(lengthBuffer, 0, temp, 1, index);
        // The length bytes go between the header byte and the rest of the body.
        System.arraycopy(data, 1, temp, index + 1, data.length - 1);

        data = temp;
    }



    /**
     * Get the encoded form
     * @return a data buffer with the packet encoded
     */
    public byte[] encode()
    {
        final byte[] header = new byte[1];
        header[0] = (byte)((type << 4) & 0xf0);

        // Types 8 to 11 always get subType 1, overwriting any value set earlier.
        boolean needsSubType = ((type == 8) | (type == 9)) | (type == 10);

        needsSubType |= (type == 11);

        if (needsSubType)
        {
            subType = 1;
        }
        
        header[0] |= (byte)((subType & 0x3) << 1);
        header[0] |= (byte)(option ? 8 : 0);
        header[0] |= (byte)(flag ? 1 : 0);

        return header;
    }

    public byte[] getExtra() {
		return extra;
	}

	public void setExtra(final byte[] extra) {
		this.extra = extra;
	}

    
	public void setOption(final boolean option) {
		this.option = option;
	}

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(final int msgId) {
		this.msgId = msgId;
	}

	public short getType() {
		return type;
	}

	public void setType(final short type) {
		this.type = type;
	}

	public int getSubType() {
		return subType;
	}

	public void setSubType(final int subType) {
		this.subType = subType;
	}

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(final boolean flag) {
		this.flag = flag;
	}

	public abstract void accept(PacketVisitor v);
}

/*
 * PacketException subtype with no added state, declared by every Storage method except close.
 */
package cn.bmob.c;

public class PacketParseException extends PacketException
{
    public PacketParseException()
    {
        super();
    }
    public PacketParseException(final String msg)
    {
        super(msg);
    }
}

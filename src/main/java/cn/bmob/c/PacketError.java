/*
 * PacketException subtype that adds no state, only two constructors.
 */
package cn.bmob.c;

public class PacketError extends PacketException
{
    public PacketError()
    {
        super();
    }

    public PacketError(final String msg)
    {
        super(msg);
    }
}

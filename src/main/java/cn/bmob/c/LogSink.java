package cn.bmob.c;

/**
 * Receives log events with zero to four arguments; EventLog replaces null arguments with "<null>"
 * before calling these.
 */
public interface LogSink
{
    public static final short[] levels = new short[]
            {
                    2, 0, 0, 2
            };

    public void log(Object source, short event, long type);
    public void log(Object source, short event, long type, 
            Object msg);
    public void log(Object source, short event, long type, 
            Object arg1, Object arg2);
    public void log(Object source, short event, long type, 
            Object arg1, Object arg2, Object arg3);
    public void log(Object source, short event, long type,
            Object arg1, Object arg2, Object arg3, Object arg4);
}

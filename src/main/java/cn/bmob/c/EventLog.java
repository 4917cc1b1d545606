/*
 * Static logging front end. Each log overload drops the event unless its filter shares a bit with
 * enabledMask, then hands it to the current LogSink with null arguments replaced by nullText.
 * While sink is null, every call returns without output.
 */
package cn.bmob.c;

public class EventLog
{
    public static short[] levels = new short[]
            {
                    2, 0, 0, 2
            };
    /**
     * Shared by all callers; volatile so that a sink set by one thread is seen by the others.
     */
    private static volatile LogSink sink = null;
    private static String prefix = "";
    private static String nullText = "<null>";
    // every category bit except 0x00800000 is enabled
    private static volatile long enabledMask = ~0x00800000L;

	public static void log(final Object source, final short eventId, final long filter)
	{
		// One shared bit is enough: filter 2097152 (0x00200000) passes, while 0x00800000 alone is
		// dropped.
		if ((enabledMask & filter) == 0)
		{
			return;
		}
		// Reads the volatile sink once, so the null check and the call use the same reference even
		// if another thread changes it in between.
		final LogSink logSink = sink;

		if (logSink != null)
		{
			logSink.log(source, eventId, filter);
		}
	}

	public static void log(final Object source, final short eventId, final long filter, final Object msg)
	{
		if ((enabledMask & filter) == 0)
		{
			return;
		}
		final LogSink logSink = sink;

		if (logSink != null)
		{
			logSink.log(source, eventId, filter, msg == null ? nullText : msg);
		}
	}

	public static void log(final Object source, final short eventId, final long filter, final Object arg1, final Object arg2)
	{
		if ((enabledMask & filter) == 0)
		{
			return;
		}

		final LogSink logSink = sink;

		if (logSink != null)
		{
			logSink.log(source, eventId, filter, arg1 == null ? nullText : arg1, arg2 == null ? nullText : arg2);
		}
	}

	public static void log(final Object source, final short eventId, final long filter, final Object arg1, final Object arg2, final Object arg3)
	{
		if ((enabledMask & filter) == 0)
		{
			return;
		}

		final LogSink logSink = sink;

		if (logSink != null)
		{
			logSink.log(source, eventId, filter, arg1 == null ? nullText : arg1, arg2 == null ? nullText : arg2, arg3 == null ? nullText : arg3);
		}
	}

	public static void log(final Object source, final short eventId, final long filter, final Object arg1, final Object arg2, final Object arg3, final Object arg4)
	{
		if ((enabledMask & filter) == 0)
		{
			return;
		}

		final LogSink logSink = sink;

		if (logSink != null)
		{
			logSink.log(source, eventId, filter, arg1 == null ? nullText : arg1, arg2 == null ? nullText : arg2, arg3 == null ? nullText : arg3, arg4 == null ? nullText : arg4);
		}
	}
}

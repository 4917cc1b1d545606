package cn.bmob.c;

public class Log2
{
    public static short[] levels = new short[]
            {
                    2, 0, 0, 2
            };
    private static volatile LogSink sink = null;
    private static String prefix = "";
    private static String nullText = "<null>";
    // every category bit except 0x00800000 is enabled
    private static volatile long enabledMask = ~0x00800000L;

	public static void log(final Object source, final short eventId, final long filter)
	{
		// The filter check comes first, so disabled categories cost no argument handling.
		if ((enabledMask & filter) == 0)
		{
			return;
		}
		// The volatile sink is read once, so a concurrent change cannot null it between the check
		// and the call.
		final LogSink logSink = sink;

		// With no sink installed, events are silently dropped.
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
			// Null arguments become "<null>", so the sink never receives a null message.
			logSink.log(source, eventId, filter, msg == null ? nullText : msg);
		}
	}

	public static void log(final Object source, final short eventId, final long filter, final Object w1, final Object w2)
	{
		if ((enabledMask & filter) == 0)
		{
			return;
		}

		final LogSink logSink = sink;

		if (logSink != null)
		{
			logSink.log(source, eventId, filter, w1 == null ? nullText : w1, w2 == null ? nullText : w2);
		}
	}

	public static void log(final Object source, final short eventId, final long filter, final Object w1, final Object w2, final Object w3)
	{
		if ((enabledMask & filter) == 0)
		{
			return;
		}

		final LogSink logSink = sink;

		if (logSink != null)
		{
			logSink.log(source, eventId, filter, w1 == null ? nullText : w1, w2 == null ? nullText : w2, w3 == null ? nullText : w3);
		}
	}

	public static void log(final Object source, final short eventId, final long filter, final Object w1, final Object w2, final Object w3, final Object w4)
	{
		if ((enabledMask & filter) == 0)
		{
			return;
		}

		final LogSink logSink = sink;

		if (logSink != null)
		{
			logSink.log(source, eventId, filter, w1 == null ? nullText : w1, w2 == null ? nullText : w2, w3 == null ? nullText : w3, w4 == null ? nullText : w4);
		}
	}
}

package cn.bmob.c;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Byte helpers for packet bodies: big-endian unsigned shorts; a string is a two-byte length, then UTF-8.
 */
public final class Codec
{
	/** Packet names by header type (0-15), for logs. */
	static final String[] packetNames = {"0", "1", "Status", "String", "Id", "5", "Name", "7",
			"Digits", "Call", "Words", "Other", "Heartbeat", "13", "Empty", "15"};

	private Codec()
	{
	}

	public static int readShort(final byte[] buf, final int off)
	{
		return (buf[off] & 0xFF) << 8 | buf[off + 1] & 0xFF;
	}

	/** Copies len bytes from off. */
	public static byte[] copyRange(final byte[] buf, final int off, final int len)
	{
		return concat(buf, off, len, buf, 0, 0);
	}

	public static String readString(final byte[] buf, final int off)
	{
		return new String(buf, off + 2, readShort(buf, off), StandardCharsets.UTF_8);
	}

	public static byte[] encodeString(final String s)
	{
		final byte[] b = s.getBytes(StandardCharsets.UTF_8);
		return concat(new byte[] {(byte) (b.length >> 8), (byte) b.length}, b);
	}

	/** Strings from off to the end of buf. */
	public static Vector<String> readStringList(final byte[] buf, final int off)
	{
		final Vector<String> list = new Vector<String>();
		for (int i = off; i < buf.length; i += 2 + readShort(buf, i))
		{
			list.addElement(readString(buf, i));
		}
		return list;
	}

	/** Strings each followed by one digit byte; each element is the string with that digit's character appended. */
	public static Vector<String> toStringList(final byte[] buf)
	{
		final Vector<String> list = new Vector<String>();
		for (int i = 0; i < buf.length; i += 3 + readShort(buf, i))
		{
			list.addElement(readString(buf, i) + Character.forDigit(buf[i + 2 + readShort(buf, i)], 10));
		}
		return list;
	}

	public static byte[] concat(final byte[] a, final byte[] b)
	{
		return concat(a, 0, a.length, b, 0, b.length);
	}

	/** aLen bytes of a from aOff, then bLen bytes of b from bOff, in a new array. */
	public static byte[] concat(final byte[] a, final int aOff, final int aLen, final byte[] b, final int bOff, final int bLen)
	{
		final byte[] out = new byte[aLen + bLen];
		System.arraycopy(a, aOff, out, 0, aLen);
		System.arraycopy(b, bOff, out, aLen, bLen);
		return out;
	}
}

/*
 * Checks the binary packet codec byte by byte. Each packet class encodes to a header byte, a
 * variable-length body length and its fields. Each class decodes from a buffer plus the offset
 * where its body starts. body() is the test's own reader for the length field, so every decode
 * both finds that offset and asserts the encoded length. The header bytes in these cases carry the
 * type in the top four bits, an option bit 3, the subType in bits 1–2 and the flag in bit 0.
 * Further tests cover visitor dispatch, PendingPacket resend timing and LongHashMap growth and
 * shrinkage.
 */
package cn.bmob.c;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PacketCodecTest
{
	/** Reads the length field after the header, checks it, and returns where the body starts. */
	private static int body(final byte[] b, final int length)
	{
		// Reads base-128 digits starting after the header byte, lowest digit first: the low 7 bits
		// are the digit and the top bit says another byte follows; 0xCC 0x01 gives 76 + 1 × 128 =
		// 204.
		int n = 0, m = 1, i = 1;
		byte d;
		do
		{
			d = b[i++];
			n += (d & 0x7F) * m;
			m *= 128;
		} while ((d & 0x80) != 0);
		assertEquals(length, n);
		return i;
	}

	private static byte[] bytes(final int... v)
	{
		final byte[] b = new byte[v.length];
		// Narrowing keeps the bit pattern, so values 128–255 such as 0xFF become negative bytes.
		for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
		return b;
	}

	@Test
	public void encodesEachTypeToItsBytes()
	{
		final StatusPacket status = new StatusPacket();
		status.success = true;
		status.value = 5;
		// Header 0x20 is type 2; length 2 covers the success byte 1 and the value 5.
		assertArrayEquals(bytes(0x20, 2, 1, 5), status.encode());

		final StringPacket str = new StringPacket();
		str.text = "a/b";
		// Type 3 with subType 1 and the flag set gives header 0x33; the 9 counts a 2-byte string
		// length, 3 text bytes, msgId 10 in two bytes and 2 extra bytes.
		str.setSubType(1);
		str.setFlag(true);
		str.setMsgId(10);
		str.setExtra(new byte[2]);
		// the length counts the extra bytes, which are not part of the encoded form
		assertArrayEquals(bytes(0x33, 9, 0, 3, 'a', '/', 'b', 0, 10), str.encode());

		final IdPacket id = new IdPacket();
		id.setMsgId(300);
		id.setOption(true);
		// setOption sets header bit 3 (0x48 for type 4); msgId 300 = 0x012C is written high byte
		// first as 1, 0x2C.
		assertArrayEquals(bytes(0x48, 2, 1, 0x2C), id.encode());

		final NamePacket name = new NamePacket();
		name.setMsgId(1);
		// The body is only the two msgId bytes.
		assertArrayEquals(bytes(0x60, 2, 0, 1), name.encode());

		// types 8 to 11 always carry subType 1
		final DigitsPacket digits = new DigitsPacket();
		digits.setMsgId(2);
		digits.parts = new String[] {"t"};
		digits.digits = new byte[] {1};
		// Each part is a length-prefixed string followed by its digit byte, with no count in
		// front: 6 = msgId 2 + string 3 + digit 1.
		assertArrayEquals(bytes(0x82, 6, 0, 2, 0, 1, 't', 1), digits.encode());

		final CallPacket call = new CallPacket();
		call.setMsgId(2);
		call.setSubType(3);
		call.payload = bytes(0, 1);
		// The payload follows the msgId as raw bytes, without a length of its own.
		assertArrayEquals(bytes(0x92, 4, 0, 2, 0, 1), call.encode());

		final WordsPacket words = new WordsPacket();
		words.setMsgId(3);
		words.strings = new String[] {"t", "u"};
		// The strings follow each other with 2-byte lengths: 2 + 3 + 3 = 8.
		assertArrayEquals(bytes(0xA2, 8, 0, 3, 0, 1, 't', 0, 1, 'u'), words.encode());

		final OtherPacket other = new OtherPacket();
		other.setMsgId(4);
		assertArrayEquals(bytes(0xB2, 2, 0, 4), other.encode());

		// Heartbeat and empty packets consist of the header and a zero length byte.
		assertArrayEquals(bytes(0xC0, 0), new HeartbeatPacket().encode());
		assertArrayEquals(bytes(0xE0, 0), new EmptyPacket().encode());
	}

	@Test
	public void decodesHeaderLengthAndFields()
	{
		final char[] c = new char[200];
		Arrays.fill(c, 'x');
		final String longWord = new String(c);
		// words packet, subType 1, flag set; body 204 bytes: msgId 0xFFFF, then "ab" and 200 x's
		byte[] b = Codec.concat(bytes(0xA3, 0xCC, 0x01, 0xFF, 0xFF, 0, 2, 'a', 'b'), Codec.encodeString(longWord));
		// The length 204 takes two bytes, so body() returns 3 and the constructor starts reading
		// at the msgId.
		final WordsPacket words = new WordsPacket(b, body(b, 204));
		assertEquals(10, words.getType());
		assertEquals(1, words.getSubType());
		assertTrue(words.isFlag());
		// The two 0xFF bytes read as unsigned 65535, not -1.
		assertEquals(65535, words.getMsgId());
		assertArrayEquals(new String[] {"ab", longWord}, words.strings);

		b = bytes(0x82, 9, 0, 7, 0, 1, 'p', 2, 0, 1, 'q', 0);
		final DigitsPacket digits = new DigitsPacket(b, body(b, 9));
		assertEquals(8, digits.getType());
		assertFalse(digits.isFlag());
		assertEquals(7, digits.getMsgId());
		assertArrayEquals(new String[] {"p", "q"}, digits.parts);
		// Each string is paired with the byte after it: p with 2, q with 0.
		assertArrayEquals(bytes(2, 0), digits.digits);

		b = bytes(0x20, 2, 3, 0xFF);
		final StatusPacket status = new StatusPacket(b, body(b, 2));
		assertTrue(status.success);
		// A nonzero success byte (3) reads as true; the value byte is signed, so 0xFF gives -1.
		assertEquals(-1, status.value);
	}

	@Test
	public void roundTripKeepsTheFields()
	{
		final StringPacket str = new StringPacket();
		str.text = "topic/a";
		str.setSubType(2);
		str.setFlag(true);
		str.setMsgId(40000);
		str.setExtra(new byte[150]);
		str.getExtra()[149] = 9;
		// encode leaves the extra out, so the caller appends it to get the whole packet.
		byte[] b = Codec.concat(str.encode(), str.getExtra());
		// 161 = 2 string length + 7 text + 2 msgId + 150 extra; since 161 > 127 it needs two
		// length bytes.
		StringPacket s = new StringPacket(b, body(b, 161));
		assertEquals("topic/a", s.text);
		assertEquals(2, s.getSubType());
		assertTrue(s.isFlag());
		assertEquals(40000, s.getMsgId());
		assertArrayEquals(str.getExtra(), s.getExtra());

		// without subType there is no msgId: the extra follows the string
		str.setSubType(0);
		b = Codec.concat(str.encode(), str.getExtra());
		// 159 is 161 less the two msgId bytes that subType 0 omits.
		s = new StringPacket(b, body(b, 159));
		assertEquals("topic/a", s.text);
		assertEquals(0, s.getMsgId());
		assertArrayEquals(str.getExtra(), s.getExtra());

		final DigitsPacket digits = new DigitsPacket();
		digits.setMsgId(5);
		// The parts have 1, 0 and 130 characters; 2 + 3 × 3 + 131 counts the msgId, three 2-byte
		// lengths with three digit bytes, and 1 + 130 text bytes.
		digits.parts = new String[] {"a", "", new String(new char[130]).replace('\0', 'z')};
		digits.digits = bytes(0, 1, 2);
		b = digits.encode();
		final DigitsPacket d = new DigitsPacket(b, body(b, 2 + 3 * 3 + 131));
		assertEquals(5, d.getMsgId());
		assertEquals(1, d.getSubType());
		assertArrayEquals(digits.parts, d.parts);
		assertArrayEquals(digits.digits, d.digits);

		final CallPacket call = new CallPacket();
		call.setMsgId(258);
		call.payload = new byte[300];
		call.payload[299] = -1;
		b = call.encode();
		// 302 = 2 msgId + 300 payload; the last byte -1 checks that negative bytes survive.
		final CallPacket c = new CallPacket(b, body(b, 302));
		assertEquals(258, c.getMsgId());
		assertArrayEquals(call.payload, c.payload);

		final WordsPacket words = new WordsPacket();
		words.setMsgId(6);
		words.strings = new String[] {"\u00e9t\u00e9", "b"};
		b = words.encode();
		// As the length 12 shows, each é takes two bytes: 2 + 5 for the first word, 2 + 1 for the
		// second, 2 for the msgId.
		assertArrayEquals(words.strings, new WordsPacket(b, body(b, 12)).strings);

		final IdPacket id = new IdPacket();
		id.setMsgId(65535);
		b = id.encode();
		// The largest two-byte msgId survives the round trip as unsigned.
		assertEquals(65535, new IdPacket(b, body(b, 2)).getMsgId());
	}

	@Test
	public void stringPacketWithMultiByteTextKeepsIdAndExtra()
	{
		final StringPacket str = new StringPacket();
		str.text = "\u4e2d\u6587";
		str.setSubType(1);
		str.setMsgId(300);
		str.setExtra(bytes(7, 8));
		final byte[] b = Codec.concat(str.encode(), str.getExtra());
		// Two CJK characters take 6 bytes, so 12 = 2 + 6 + 2 msgId + 2 extra; the string length
		// counts bytes, not characters.
		final StringPacket s = new StringPacket(b, body(b, 12));
		assertEquals(str.text, s.text);
		assertEquals(300, s.getMsgId());
		assertArrayEquals(bytes(7, 8), s.getExtra());
	}

	@Test
	public void lengthIsSevenBitsPerByteAndCountsExtra()
	{
		final CallPacket call = new CallPacket();
		// Each case is a body length and its expected length bytes: 128 is 0x80 0x01 (0 + 128),
		// 200 is 0xC8 0x01 (72 + 128), 16384 is 0x80 0x80 0x01.
		final int[][] cases = {{127, 0x7F}, {128, 0x80, 0x01}, {200, 0xC8, 0x01}, {16384, 0x80, 0x80, 0x01}};
		for (final int[] k : cases)
		{
			// Two msgId bytes plus k[0] - 2 payload bytes make the body exactly k[0].
			call.payload = new byte[k[0] - 2];
			final byte[] b = call.encode();
			// Total size is 1 header byte, k.length - 1 length bytes and the body.
			assertEquals(1 + k.length - 1 + k[0], b.length);
			assertArrayEquals(bytes(Arrays.copyOfRange(k, 1, k.length)), Arrays.copyOfRange(b, 1, k.length));
		}

		final StringPacket str = new StringPacket();
		str.text = "t";
		str.setExtra(new byte[200]);
		// The length 203 = 2 + 1 text + 200 extra is encoded as 0xCB 0x01 (75 + 128), yet no extra
		// bytes follow, and with subType 0 there is no msgId.
		assertArrayEquals(bytes(0x30, 0xCB, 0x01, 0, 1, 't'), str.encode());
	}

	@Test
	public void truncatedInputThrows()
	{
		// Each buffer is shorter than its fields claim: here the msgId has one byte, then a 5-byte
		// string has 2, then a 3-byte word has 1.
		assertThrows(IndexOutOfBoundsException.class, () -> new IdPacket(bytes(0x40, 2, 1), 2));
		assertThrows(IndexOutOfBoundsException.class, () -> new StringPacket(bytes(0x30, 7, 0, 5, 'a', 'b'), 2));
		assertThrows(IndexOutOfBoundsException.class, () -> new WordsPacket(bytes(0xA2, 6, 0, 1, 0, 3, 'a'), 2));
		// the digit after the last string is missing
		assertThrows(IndexOutOfBoundsException.class, () -> new DigitsPacket(bytes(0x82, 5, 0, 1, 0, 1, 'a'), 2));
	}

	@Test
	public void acceptVisitsByType()
	{
		final List<String> seen = new ArrayList<String>();
		final PacketVisitor v = new PacketVisitor()
		{
			// Records class name plus msgId so the order of visits can be checked.
			private void add(final Packet p) { seen.add(p.getClass().getSimpleName() + p.getMsgId()); }
			public void visit(final StatusPacket p) { add(p); }
			public void visit(final StringPacket p) { add(p); }
			public void visit(final IdPacket p) { add(p); }
			public void visit(final NamePacket p) { add(p); }
			public void visit(final DigitsPacket p) { add(p); }
			public void visit(final CallPacket p) { add(p); }
			public void visit(final WordsPacket p) { add(p); }
			public void visit(final OtherPacket p) { add(p); }
			public void visit(final HeartbeatPacket p) { add(p); }
			// The expected list holds one asked entry, just before the string packet's visit, so
			// only that accept asks.
			public boolean wantsBeforeAccept() { seen.add("asked"); return true; }
		};
		// The string (length 1, "a") comes before msgId 3, the same order the encode test shows.
		new StringPacket(bytes(0x32, 5, 0, 1, 'a', 0, 3), 2).accept(v);
		new IdPacket(bytes(0x40, 2, 0, 4), 2).accept(v);
		new CallPacket(bytes(0x92, 3, 0, 9, 1), 2).accept(v);
		// A heartbeat carries no msgId and reports 0.
		new HeartbeatPacket(bytes(0xC0, 0), 2).accept(v);
		// an empty packet reaches no visit method
		new EmptyPacket(bytes(0xE0, 0)).accept(v);
		assertEquals(Arrays.asList("asked", "StringPacket3", "IdPacket4", "CallPacket9", "HeartbeatPacket0"), seen);
	}

	@Test
	public void pendingPacketResendsWhilePending() throws Exception
	{
		final List<Packet> sent = new ArrayList<Packet>();
		final boolean[] state = {true, true}; // pending, connected
		final Connection conn = new Connection()
		{
			// msgId 7 counts as pending only while state[0] holds, so the test can end it midway.
			public boolean isPending(final int msgId) { return state[0] && msgId == 7; }
			public boolean isConnected() { return state[1]; }
			public void send(final Packet p) { sent.add(p); }
			public int getKeepAlive() { return 60; }
			public int getRetryInterval() { return 5; }
		};
		final IdPacket id = new IdPacket();
		id.setMsgId(7);
		// With 0 as the third argument, the first resendIfExpired is already due.
		final PendingPacket pending = new PendingPacket(conn, id, 0);
		long before = System.currentTimeMillis();
		assertTrue(pending.resendIfExpired());
		assertEquals(Arrays.asList(id), sent);
		// The new expiry is the send time plus the 5 s retry interval.
		assertTrue(pending.getExpiresAt() >= before + 5000 && pending.getExpiresAt() <= System.currentTimeMillis() + 5000);
		assertEquals("[Id MsgId:7 Expires:" + pending.getExpiresAt() + "]", pending.toString());

		// still pending but not connected: due, rescheduled, nothing sent
		state[1] = false;
		assertTrue(pending.resendIfExpired());
		assertEquals(1, sent.size());

		state[0] = false;
		state[1] = true;
		final long expires = pending.getExpiresAt();
		// Once no longer pending, the packet is not due: nothing is sent and the expiry stays.
		assertFalse(pending.resendIfExpired());
		assertEquals(1, sent.size());
		assertEquals(expires, pending.getExpiresAt());

		// heartbeats wait the keep-alive instead
		state[0] = true;
		final HeartbeatPacket beat = new HeartbeatPacket();
		beat.setMsgId(7);
		final PendingPacket ping = new PendingPacket(conn, beat, 0);
		before = System.currentTimeMillis();
		assertTrue(ping.resendIfExpired());
		assertSame(beat, sent.get(1));
		// A heartbeat is rescheduled by the 60 s keep-alive rather than the 5 s retry interval.
		assertTrue(ping.getExpiresAt() >= before + 60000);
	}

	@Test
	public void longHashMapPutGetRemoveResize()
	{
		final LongHashMap map = new LongHashMap(4);
		assertEquals(4, map.capacity);
		// keys i * (2^32 + 1) all fold to bucket 0, so they share one chain until the table grows
		for (long i = 1; i <= 300; i++)
		{
			// put returns the previous value, so null marks a new key.
			assertNull(map.put(i * 0x100000001L, "v" + i));
		}
		assertNull(map.put(-5L, "neg"));
		assertEquals("neg", map.put(-5L, "neg2"));
		assertEquals(301, map.getSize());
		// 301 entries grew the table from 4 to 512 buckets.
		assertEquals(512, map.capacity);
		for (long i = 1; i <= 300; i++)
		{
			assertEquals("v" + i, map.get(i * 0x100000001L));
		}
		assertEquals("neg2", map.remove(-5L));
		assertNull(map.remove(-5L));
		assertNull(map.get(-5L));

		// shrinks as entries go, keeping the rest reachable
		for (long i = 300; i > 10; i--)
		{
			assertEquals("v" + i, map.remove(i * 0x100000001L));
		}
		assertEquals(10, map.getSize());
		// With 10 entries left, the table is down to 32 buckets.
		assertEquals(32, map.capacity);
		for (long i = 1; i <= 10; i++)
		{
			assertEquals("v" + i, map.get(i * 0x100000001L));
		}
		assertFalse(map.containsKey(11 * 0x100000001L));
		// reused nodes from removals still hold fresh entries
		assertNull(map.put(99L, "x"));
		assertEquals("x", map.get(99L));
	}
}

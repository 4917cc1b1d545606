package cn.bmob.c;

/**
 * One entry in a LongHashMap bucket chain.
 */
public class ChainNode
{
	public long key;
	public Object value;
	public ChainNode next;

	public ChainNode(final long key, final ChainNode next, final Object value)
	{
		this.key = key;
		this.next = next;
		this.value = value;
	}

	public boolean matches(final long k)
	{
		return key == k;
	}
}

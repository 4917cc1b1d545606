/*
 * Maps long keys to objects in a power-of-two array of chained buckets. put doubles the array once
 * size passes three quarters of capacity, remove halves it when the map is sparse, and some
 * removed nodes go to a free list that newNode reuses. defaultCapacity is static, so each new map
 * resets the shrink floor for all maps.
 */
package cn.bmob.c;

public class LongHashMap
{

	private static int defaultCapacity;

	public int capacity;
	public ChainNode[] buckets;

	private int size = 0;
	private int freeCount = 0;
	private ChainNode freeList;
	private int threshold;

	public LongHashMap(final int capacity)
	{
		int c = tableSizeFor(capacity);
		defaultCapacity = c;
		this.capacity = c;
		threshold = c * 3 / 4;

		buckets = new ChainNode[c];
	}

	public LongHashMap()
	{
		this(101);
	}

	public void clear()
	{
		for (int i = 0; i < capacity; i++)
		{
			buckets[i] = null;
		}
		size = 0;
	}

	public boolean containsKey(final long id)
	{
		// A key mapped to null reads as absent here.
		return get(id) != null;
	}

	/**
	 * Doubles from 2 at least once, so the result is the smallest power of two not below c but
	 * never under 4: 1 gives 4, 5 gives 8, 101 gives 128.
	 */
	private int tableSizeFor(final int c)
	{
		int i = 2;
		do
		{
			i *= 2;
		} while (i < c);

		return i;
	}

	public Object get(final long key)
	{
		// Folds the high 32 bits into the low ones before masking: key 0x100000005 in 128 buckets
		// gives (0x100000005 ^ 1) & 127 = 4.
		final int bucket = (int) ((key ^ (key >>> 32)) & (capacity - 1));//求下标

		ChainNode cur = buckets[bucket];

		while (cur != null)
		{
			if (cur.matches(key))
			{
				return cur.value;
			}

			cur = cur.next;
		}
		return null;
	}

	public Object put(final long key, final Object value)
	{
		Object old = null;

		// The check runs before inserting, so with threshold 96 the put that finds 97 entries
		// grows the array to 256 buckets (threshold 192) and then inserts.
		if (size > threshold)
		{
			//扩容
			final int oldCapacity = capacity;
			capacity = capacity << 1;
			threshold = capacity * 3 / 4;  //重置阈值
			resize(oldCapacity);
			//重新执行put
			return put(key, value);
		}

		final int bucket = (int) ((key ^ (key >>> 32)) & (capacity - 1));//求下标
		final ChainNode head = buckets[bucket];

		if (head == null)
		{
			buckets[bucket] = newNode(key, null, value);
			size++;
		}
		else
		{
			ChainNode cur = head;

			while (cur != null)
			{
				if (cur.matches(key))
				{
					old = cur.value;
					cur.value = value;
					break;
				}
				cur = cur.next;
			}
			if (cur == null)
			{
				buckets[bucket] = newNode(key, head, value);
				size++;
			}
		}

		return old;
	}

	/**
	 * 初始化节点
	 * @param key long
	 * @param next ChainNode
	 * @param value Object
	 * @return ChainNode
	 */
	private ChainNode newNode(final long key, final ChainNode next, final Object value)
	{
		if (freeList != null)
		{
			final ChainNode node = freeList;
			freeList = freeList.next;
			freeCount--;
			node.key = key;
			node.next = next;
			node.value = value;
			return node;
		}

		return new ChainNode(key, next, value);
	}

	/**
	 * Must run after capacity is updated, because nodes are rehashed with the new capacity.
	 * Prepending leaves each moved chain in reverse order.
	 */
	private void resize(final int oldCapacity)
	{


		final ChainNode[] oldBuckets = buckets;
		final ChainNode[] newBuckets = new ChainNode[capacity];

		buckets = newBuckets;

		for (int i = 0; i < oldCapacity; i++)
		{

			ChainNode cur = oldBuckets[i];
			ChainNode next;
			while (cur != null)
			{
				next = cur.next;
				final long key = cur.key;
				final int bucket = (int) ((key ^ (key >>> 32)) & (capacity - 1));
				cur.next = newBuckets[bucket];
				newBuckets[bucket] = cur;

				cur = next;
			}
		}
	}

	public Object remove(final long key)
	{
		Object value = null;

		// Both conditions must hold: at 4096 buckets (threshold 3072) with defaultCapacity 128,
		// sizes from 256 to 767 trigger a halving before the removal.
		if (size < threshold / 4 //缩容
				&& size >= defaultCapacity << 1)
		{
			//缩容
			final int oldCapacity = capacity;
			capacity = capacity >> 1;
			threshold = capacity * 3 / 4;  //重置阈值
			resize(oldCapacity);
			//重新执行remove
			return remove(key);
		}

		final int bucket = (int) ((key ^ (key >>> 32)) & (capacity - 1));
		final ChainNode head = buckets[bucket];

		if (head != null)
		{
			ChainNode cur = head;
			ChainNode prev = null;

			while (cur != null)
			{
				if (cur.matches(key))
				{
					if (prev == null)
					{
						buckets[bucket] = cur.next;
					}
					else
					{
						prev.next = cur.next;
					}

					size--;
					value = cur.value;
					// size here already excludes the removed node; with 80 entries left, up to 10
					// nodes are pooled.
					if (freeCount < size / 8)
					{
						//回收机制，防止每次都新建
						cur.next = freeList;
						freeList = cur;
						freeCount++;
					}

					break;
				}

				prev = cur;
				cur = cur.next;
			}
		}

		return value;
	}

	public int getSize()
	{
		return size;
	}
}

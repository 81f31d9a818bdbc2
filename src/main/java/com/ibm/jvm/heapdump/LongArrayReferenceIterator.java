/*
 * Returns the array's values in order as boxed Longs, advancing one index per next call; the array
 * itself is kept, not copied.
 */
package com.ibm.jvm.heapdump;

/**
 * Walks references held in a long array.
 */
public class LongArrayReferenceIterator implements ReferenceIterator
{
	private long[] refs;
	private int index = 0;

	public LongArrayReferenceIterator(long[] refs)
	{
		this.refs = refs;
	}

	public boolean hasNext()
	{
		return index < refs.length;
	}

	public Long next()
	{
		return new Long(refs[index++]);
	}
}

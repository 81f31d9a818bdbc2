package com.ibm.jvm.heapdump;

import java.util.Iterator;
import java.util.List;

/**
 * Walks references held in a List of Long.
 */
public class LongListReferenceIterator implements ReferenceIterator
{
	private Iterator iterator;

	public LongListReferenceIterator(List refs)
	{
		iterator = refs.iterator();
	}

	public boolean hasNext()
	{
		return iterator.hasNext();
	}

	public Long next()
	{
		return (Long)iterator.next();
	}
}

package com.ibm.jvm.heapdump;

/**
 * Walks the references of a record; each one is an address, 0 for null.
 */
public interface ReferenceIterator
{
	public boolean hasNext();

	public Long next();
}

package com.ibm.jvm.heapdump;

import java.io.IOException;

/**
 * Base of the heap dump writers: one call a record, in the order the heap is walked.
 */
public abstract class HeapDumpFormatter
{
	/* The version string of the dumped VM */
	protected String version;

	/* True when addresses are 64-bit */
	protected boolean is64Bit;

	/**
	 * Constructor - keeps the version and the address width.
	 */
	public HeapDumpFormatter(String version, boolean is64Bit)
	{
		this.version = version;
		this.is64Bit = is64Bit;
	}

	/**
	 * Adds a class record.
	 */
	public abstract void addClass(long address, String name, long superAddress, int size, int instanceSize, int hashCode, ReferenceIterator references) throws IOException;

	/**
	 * Adds an object record.
	 */
	public abstract void addObject(long address, long classAddress, String className, int size, int hashCode, ReferenceIterator references) throws IOException;

	/**
	 * Adds an array of objects.
	 */
	public abstract void addObjectArray(long address, long arrayClassAddress, String arrayClassName, long elementClassAddress, String elementClassName, int size, int numberOfElements, int hashCode, ReferenceIterator references) throws IOException;

	/**
	 * Adds an array of primitives; type is the code of its element type.
	 */
	public abstract void addPrimitiveArray(long address, long arrayClassAddress, int type, int size, int hashCode, int numberOfElements) throws IOException;

	/**
	 * Ends the dump, then flushes and closes what it writes to.
	 */
	public abstract void close() throws IOException;
}

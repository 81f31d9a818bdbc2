package com.ibm.jvm.heapdump.portableheapdump;

import com.ibm.jvm.heapdump.HeapDumpFormatter;
import com.ibm.jvm.heapdump.ReferenceIterator;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Writes the portable (binary) heap dump. Every record is written in its long form.
 */
public class PortableHeapDumpFormatter extends HeapDumpFormatter
{
	/* Version of the format written */
	public static final int PHD_VERSION = 6;

	private DataOutputStream out;

	/* Address of the record written last */
	private long previousAddress = 0;

	/**
	 * Constructor - writes the header and starts the body.
	 */
	public PortableHeapDumpFormatter(DataOutputStream out, String version, boolean is64Bit) throws IOException
	{
		super(version, is64Bit);
		this.out = out;
		out.writeUTF("portable heap dump");
		out.writeInt(PHD_VERSION);
		out.writeInt((is64Bit ? 1 : 0) | 4);
		out.writeByte(1);
		out.writeByte(4);
		out.writeUTF(version);
		out.writeByte(2);
		out.writeByte(2);
	}

	public void addClass(long address, String name, long superAddress, int size, int instanceSize, int hashCode, ReferenceIterator references) throws IOException
	{
		long[] refs = start(6, address, hashCode != 0 ? 0x08 : 0, references);
		out.writeInt(instanceSize);
		if (hashCode != 0)
		{
			out.writeInt(hashCode);
		}
		writeWord(superAddress);
		out.writeUTF(name);
		writeRefs(refs);
	}

	public void addObject(long address, long classAddress, String className, int size, int hashCode, ReferenceIterator references) throws IOException
	{
		writeObject(4, address, classAddress, hashCode, references);
	}

	public void addObjectArray(long address, long arrayClassAddress, String arrayClassName, long elementClassAddress, String elementClassName, int size, int numberOfElements, int hashCode, ReferenceIterator references) throws IOException
	{
		writeObject(8, address, elementClassAddress, hashCode, references);
		out.writeInt(size / 4);
		out.writeInt(numberOfElements);
	}

	public void addPrimitiveArray(long address, long arrayClassAddress, int type, int size, int hashCode, int numberOfElements) throws IOException
	{
		long gap = gap(address);
		out.writeByte(7);
		out.writeByte(type << 5 | 0x10 | (hashCode != 0 ? 0x03 : 0));
		writeWord(gap);
		writeWord(numberOfElements);
		if (hashCode != 0)
		{
			out.writeInt(hashCode);
		}
		out.writeInt(size / 4);
	}

	/**
	 * Ends the body, then flushes and closes the stream.
	 */
	public void close() throws IOException
	{
		out.writeByte(3);
		out.flush();
		out.close();
	}

	/**
	 * Writes an object or object array record up to and including its references.
	 */
	private void writeObject(int tag, long address, long classAddress, int hashCode, ReferenceIterator references) throws IOException
	{
		long[] refs = start(tag, address, hashCode != 0 ? 0x03 : 0, references);
		writeWord(classAddress);
		if (hashCode != 0)
		{
			out.writeInt(hashCode);
		}
		writeRefs(refs);
	}

	/**
	 * Writes the tag, the flags byte and the gap of a record with references.
	 *
	 * @return the non-null references as gaps from the record's address
	 */
	private long[] start(int tag, long address, int hashFlags, ReferenceIterator references) throws IOException
	{
		long gap = gap(address);
		long[] refs = refs(address, references);
		out.writeByte(tag);
		out.writeByte(sizeCode(gap) << 6 | sizeCode(refs) << 4 | hashFlags);
		write(sizeCode(gap), gap);
		return refs;
	}

	/**
	 * @return the gap in 32-bit words from the previous record, which this one becomes
	 */
	private long gap(long address)
	{
		long gap = (address - previousAddress) / 4;
		previousAddress = address;
		return gap;
	}

	/**
	 * @return the non-null references as gaps from the record's address
	 */
	private long[] refs(long address, ReferenceIterator references)
	{
		Vector gaps = new Vector();
		while (references.hasNext())
		{
			long ref = references.next().longValue();
			if (ref != 0)
			{
				gaps.add(new Long((ref - address) / 4));
			}
		}
		long[] result = new long[gaps.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = ((Long)gaps.get(i)).longValue();
		}
		return result;
	}

	/**
	 * @return the smallest size code that holds every value: 0 byte, 1 short, 2 int, 3 long
	 */
	private static int sizeCode(long[] values)
	{
		int code = 0;
		for (int i = 0; i < values.length; i++)
		{
			code = Math.max(code, sizeCode(values[i]));
		}
		return code;
	}

	/**
	 * @return the smallest size code that holds the value
	 */
	private static int sizeCode(long value)
	{
		return value == (byte)value ? 0 : value == (short)value ? 1 : value == (int)value ? 2 : 3;
	}

	/**
	 * Writes the value in the size given by its code.
	 */
	private void write(int code, long value) throws IOException
	{
		switch (code)
		{
			case 0: out.writeByte((int)value); break;
			case 1: out.writeShort((int)value); break;
			case 2: out.writeInt((int)value); break;
			default: out.writeLong(value);
		}
	}

	/**
	 * Writes the number of references, then each in the smallest size that holds them all.
	 */
	private void writeRefs(long[] refs) throws IOException
	{
		int code = sizeCode(refs);
		out.writeInt(refs.length);
		for (int i = 0; i < refs.length; i++)
		{
			write(code, refs[i]);
		}
	}

	/**
	 * Writes a word: 8 bytes in a 64-bit dump, 4 in a 32-bit one.
	 */
	private void writeWord(long value) throws IOException
	{
		write(is64Bit ? 3 : 2, value);
	}
}

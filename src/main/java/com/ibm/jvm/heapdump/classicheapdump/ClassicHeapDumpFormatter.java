package com.ibm.jvm.heapdump.classicheapdump;

import com.ibm.jvm.heapdump.HeapDumpFormatter;
import com.ibm.jvm.heapdump.ReferenceIterator;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the classic text heap dump: one line a record, then a line of its non-null references.
 */
public class ClassicHeapDumpFormatter extends HeapDumpFormatter
{
	/* Letters of the primitive types, indexed by type code */
	private static final String TYPES = "ZCFDBSIJ";

	private Writer out;
	private int classes = 0;
	private int objects = 0;
	private int objectArrays = 0;
	private int primitiveArrays = 0;
	private long references = 0;
	private long nullReferences = 0;

	/**
	 * Constructor - writes the version line.
	 */
	public ClassicHeapDumpFormatter(Writer out, String version, boolean is64Bit) throws IOException
	{
		super(version, is64Bit);
		this.out = out;
		out.write("// Version: " + version + "\n");
	}

	public void addClass(long address, String name, long superAddress, int size, int instanceSize, int hashCode, ReferenceIterator references) throws IOException
	{
		classes++;
		writeRecord(address, size, "CLS " + name, references);
	}

	public void addObject(long address, long classAddress, String className, int size, int hashCode, ReferenceIterator references) throws IOException
	{
		objects++;
		writeRecord(address, size, "OBJ " + className, references);
	}

	public void addObjectArray(long address, long arrayClassAddress, String arrayClassName, long elementClassAddress, String elementClassName, int size, int numberOfElements, int hashCode, ReferenceIterator references) throws IOException
	{
		objectArrays++;
		writeRecord(address, size, "OBJ " + arrayClassName, references);
	}

	public void addPrimitiveArray(long address, long arrayClassAddress, int type, int size, int hashCode, int numberOfElements) throws IOException
	{
		primitiveArrays++;
		writeRecord(address, size, "OBJ [" + TYPES.charAt(type), null);
	}

	/**
	 * Writes the breakdown and EOF lines, then flushes and closes the writer.
	 */
	public void close() throws IOException
	{
		out.write("// Breakdown - Classes: " + classes + ", Objects: " + objects + ", ObjectArrays: " + objectArrays + ", PrimitiveArrays: " + primitiveArrays + "\n");
		out.write("// EOF:  Total 'Objects',Refs(null) : " + (classes + objects + objectArrays + primitiveArrays) + "," + references + "(" + nullReferences + ")\n");
		out.flush();
		out.close();
	}

	/**
	 * Writes the record line and, when there are non-null references, the reference line.
	 */
	private void writeRecord(long address, int size, String kind, ReferenceIterator refs) throws IOException
	{
		out.write(hex(address) + " [" + size + "] " + kind + "\n");
		StringBuffer line = new StringBuffer();
		while (refs != null && refs.hasNext())
		{
			long ref = refs.next().longValue();
			references++;
			if (ref == 0)
			{
				nullReferences++;
			}
			else
			{
				line.append(line.length() > 0 ? " " : "").append(hex(ref));
			}
		}
		if (line.length() > 0)
		{
			out.write("\t" + line + "\n");
		}
	}

	/**
	 * @return 0x and the upper-case hex address, zero-padded to the word width
	 */
	private String hex(long address)
	{
		StringBuffer buffer = new StringBuffer(Long.toHexString(address).toUpperCase());
		while (buffer.length() < (is64Bit ? 16 : 8))
		{
			buffer.insert(0, '0');
		}
		return buffer.insert(0, "0x").toString();
	}
}

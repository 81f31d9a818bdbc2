/*
 * Declares the reads a dump reader makes on an open file: positioning with seek and
 * getFilePointer, single-byte and bulk reads, fixed-width number reads, and getDumpName to name
 * the source. RandomAccessDumpFile gets every call except getDumpName from RandomAccessFile, whose
 * signatures these match.
 */
package com.ibm.jvm.j9.dump.systemdump;

import java.io.IOException;

/**
 * A dump file opened for reading: the calls a reader makes on it.
 */
public interface DumpFile {
	public void close() throws IOException;

	public String getDumpName();

	public long getFilePointer() throws IOException;

	public long length() throws IOException;

	public int read() throws IOException;

	public int read(byte[] buf) throws IOException;

	public int read(byte[] buf, int offset, int length) throws IOException;

	public byte readByte() throws IOException;

	public void readFully(byte[] buf, int offset, int length) throws IOException;

	public void readFully(byte[] buf) throws IOException;

	public int readInt() throws IOException;

	public long readLong() throws IOException;

	public short readShort() throws IOException;

	public int readUnsignedByte() throws IOException;

	public void seek(long pos) throws IOException;
}

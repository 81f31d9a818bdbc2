/*
 * Wraps another DumpFile, forwards each call to it, and writes one line per call to a transcript
 * file named from the wrapped dump's name plus the current time in milliseconds. Each logged
 * method prints the call name, then the result or "x" if the delegate threw, and its finally block
 * ends the line either way. Exceptions are rethrown unchanged, so callers behave as they would
 * with the wrapped file. Only close also closes the transcript; getDumpName and close write
 * nothing to it.
 */
package com.ibm.jvm.j9.dump.systemdump;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * This is a useful class to debug problems reading dump files. Basically it logs
 * every call to a text file. It's up to you to figure out what is going wrong.
 */
public class DumpFileProtocolListener implements DumpFile {
	
	private final PrintWriter _log;
	private final DumpFile _delegate;

	public DumpFileProtocolListener(DumpFile transport) throws IOException {
		// The transcript is opened before the delegate is stored, so a failure to create it
		// surfaces as an IOException from the constructor. A dump named "core.dmp" gets a
		// transcript such as "core.dmp.transcript." followed by the millisecond count.
		_log= new PrintWriter(new FileWriter(transport.getDumpName()+".transcript."+System.currentTimeMillis()));
		_delegate=transport;
	}

	public void close() throws IOException {
		_delegate.close();
		_log.close();
	}
	
	public String getDumpName() {
		return _delegate.getDumpName();
	}

	public long getFilePointer() throws IOException {
		_log.print("getFilePointer()");
		try {
			long result=_delegate.getFilePointer();
			_log.print(Long.toHexString(result));
			return result;
		} catch (IOException x) {
			_log.print("x");
			throw x;
		} finally {
			// Runs on both success and failure, so every call ends its own transcript line.
			_log.println();
		}
	}

	public long length() throws IOException {
		_log.print("length()");
		try {
			long result=_delegate.length();
			// Lengths, ints, longs and shorts are logged in decimal; pointers and bytes in hex.
			_log.print(result);
			return result;
		} catch (IOException x) {
			_log.print("x");
			throw x;
		} finally {
			_log.println();
		}
	}

	public int read() throws IOException {
		_log.print("read()");
		try {
			int result=_delegate.read();
			_log.print(Integer.toHexString(result));
			return result;
		} catch (IOException x) {
			_log.print("x");
			throw x;
		} finally {
			_log.println();
		}
	}

	public int read(byte[] buf) throws IOException {
		_log.print("read(buf)");
		try {
			int result=_delegate.read(buf);
			_log.print(" read="+result+", buf =");
			// At end of stream the result can be -1, and printBuf then prints nothing.
			printBuf(buf, 0, result);
			return result;
		} catch (IOException x) {
			_log.print("x");
			throw x;
		} finally {
			_log.println();
		}
		
	}

	/**
	 * Integer.toHexString widens the byte with sign extension, so 0x7f prints as "7f" but 0x80
	 * prints as "ffffff80".
	 */
	private void printBuf(byte[] buf, int offset, int len) {
		if (len>0) {
		for(int i=offset; i<offset+len; i++) {
			_log.print(" "+Integer.toHexString(buf[i]));
		}
		}
	}

	public int read(byte[] buf, int offset, int length) throws IOException {
		_log.print("read(buf,offset,length)");
		try {
			int result=_delegate.read(buf, offset, length);
			_log.print("read(buf,offset,length) - read="+result+", buf =");
			// Only the bytes the delegate reports as read are dumped, starting at offset rather
			// than 0.
			printBuf(buf, offset, result);
			return result;
		} catch (IOException x) {
			_log.print("x");
			throw x;
		} finally {
			_log.println();
		}
	}

	public byte readByte() throws IOException {
		_log.print("readByte()");
		try {
			byte result=_delegate.readByte();
			// The byte is signed, so -1 is logged as "ffffffff".
			_log.print("readByte() - "+Integer.toHexString(result));
			return result;
		} catch (IOException x) {
			_log.print("x");
			throw x;
		} finally {
			_log.println();
		}
	}

	public void readFully(byte[] buf, int offset, int length) throws IOException {
		_log.print("readFully(b,off,len) ");
		try {
			_delegate.readFully(buf, offset, length);
			_log.print("buf =");
			// readFully returns no count, so the full requested length is dumped; this line is
			// reached only if the delegate filled it without throwing.
			printBuf(buf, offset, length);
		} catch (IOException x) {
			_log.print("x");
			throw x;
		} finally {
			_log.println();
		}
	}

	public void readFully(byte[] buf) throws IOException {
		_log.print("readFully(b) ");
		try {
			_delegate.readFully(buf);
			_log.print("buf =");
			printBuf(buf, 0, buf.length);
		} catch (IOException x) {
			_log.print("x");
			throw x;
		} finally {
			_log.println();
		}
	}

	public int readInt() throws IOException {
		_log.print("readInt() ");
		try {
			int result=_delegate.readInt();
			_log.print(result);
			return result;
		} catch (IOException x) {
			_log.print("x");
			throw x;
		} finally {
			_log.println();
		}
	}

	public long readLong() throws IOException {
		_log.print("readLong() ");
		try {
			long result=_delegate.readLong();
			_log.print(result);
			return result;
		} catch (IOException x) {
			_log.print("x");
			throw x;
		} finally {
			_log.println();
		}
	}

	public short readShort() throws IOException {
		_log.print("readShort() ");
		try {
			short result=_delegate.readShort();
			_log.print(result);
			return result;
		} catch (IOException x) {
			_log.print("x");
			throw x;
		} finally {
			_log.println();
		}
	}

	public int readUnsignedByte() throws IOException {
		_log.print("readUnsignedByte() ");
		try {
			int result=_delegate.readUnsignedByte();
			// The unsigned value lies in 0..255, so it prints as at most two hex digits, e.g. 255
			// as "ff".
			_log.print(Integer.toHexString(result));
			return result;
		} catch (IOException x) {
			_log.print("x");
			throw x;
		} finally {
			_log.println();
		}
	}

	public void seek(long pos) throws IOException {
		try {
			// The target position is logged before the delegate moves, so a failed seek still
			// records where it tried to go, followed by "x".
			_log.print("seek "+pos);
			_delegate.seek(pos);
		} catch (IOException x) {
			_log.print("x");
			throw x;
		} finally {
			_log.println();
		}
	}

}

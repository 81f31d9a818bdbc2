/*
 * Writes a tiny 32-bit dump, runs "hd f" in classic and portable formats, and compares what each
 * one writes. The classic test matches every line of the text file. The portable test walks the
 * binary file record by record, rebuilding each address from its stored delta, with read and
 * skipReferences decoding numbers whose width is given by bits of the flags byte. Both tests share
 * one console, so each sets its own format and file.
 */
package com.ibm.jvm.j9.dump.command.heapdump;

import static com.ibm.jvm.j9.dump.TestConsole.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.jvm.j9.dump.TestConsole;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Both formats written by "hd f" from a tiny 32-bit dump, whose class Lost names a loader and an
 * interface the dump lacks: two errors.
 */
public class HeapDumpFormatsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Objects 0x10, 0x20 and 0x30 stand at the class addresses and have class 0x20,
	 * java/lang/Class; object 0x100 is the loader's object of class Object, and it references 0x30
	 * and null.
	 */
	private static final String TINY_DUMP = "version tiny VM 1.0\nbits 32\nloader 1 0x100\n"
		+ "class 0x10 java/lang/Object 8 loader=1\n"
		+ "class 0x20 java/lang/Class 32 super=0x10 loader=1\n"
		+ "class 0x30 Lost 8 super=0x10 loader=9 interfaces=Gone\n"
		+ "object 0x10 0x20 32 0\nobject 0x20 0x20 32 0\nobject 0x30 0x20 32 0\n"
		+ "object 0x100 0x10 8 0x7 refs=0x30,0\n";

	@BeforeClass
	public static void startConsole() throws Exception {
		TestConsole.start(TestConsole.write(tmp.getRoot(), "tiny.dmp", TINY_DUMP));
	}

	@Test
	public void classicOutputCountsTheMissingLoaderAndInterfaceAsErrors() throws Exception {
		String file = new File(tmp.getRoot(), "tiny.txt").getPath();
		run("set heapdumpformat classic");
		run("set heapdump " + file);
		String shown = run("hd f");
		assertTrue(shown.contains("number of objects processed = 4, number of errors: 2"));
		assertTrue(shown.contains("Heapdump complete with errors"));
		// References per record: Object has loader 0x100, Class has loader 0x100 and super 0x10,
		// Lost has only super 0x10, and 0x100 has 0x30 with null left out; 1+2+1+2 gives 6 refs,
		// of which 1 is null.
		List expected = Arrays.asList(new String[] {
			"// Version: tiny VM 1.0",
			"0x00000010 [32] CLS java/lang/Object",
			"\t0x00000100",
			"0x00000020 [32] CLS java/lang/Class",
			"\t0x00000100 0x00000010",
			"0x00000030 [32] CLS Lost",
			"\t0x00000010",
			"0x00000100 [8] OBJ java/lang/Object",
			"\t0x00000030",
			"// Breakdown - Classes: 3, Objects: 1, ObjectArrays: 0, PrimitiveArrays: 0",
			"// EOF:  Total 'Objects',Refs(null) : 4,6(1)"});
		assertEquals(expected, Files.readAllLines(new File(file).toPath()));
	}

	@Test
	public void portableHeaderAndRecordsReadBack() throws Exception {
		String file = new File(tmp.getRoot(), "tiny.phd").getPath();
		run("set heapdumpformat portable");
		run("set heapdump " + file);
		run("hd f");
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		assertEquals("portable heap dump", in.readUTF());
		// This int is not checked; the next must be 4.
		in.readInt();
		assertEquals(4, in.readInt());
		assertEquals(1, in.readByte());
		assertEquals(4, in.readByte());
		assertEquals("tiny VM 1.0", in.readUTF());
		assertEquals(2, in.readByte());
		assertEquals(2, in.readByte());
		long address = 0;
		String[] names = {"java/lang/Object", "java/lang/Class", "Lost"};
		for (int i = 0; i < names.length; i++) {
			assertEquals(6, in.readByte());
			int flags = in.readUnsignedByte();
			// The top two flag bits give the width of the address delta, which counts 4-byte units
			// from the previous address; 0x10 is a delta of 4 from 0.
			address += 4 * read(in, flags >> 6);
			// Builds the expected addresses 0x10, 0x20 and 0x30 from the loop index.
			assertEquals(Integer.decode("0x" + (i + 1) + "0").longValue(), address);
			in.readInt();
			in.readInt();
			assertEquals(names[i], in.readUTF());
			// A reference count follows, then each reference in the width given by flag bits 4 and
			// 5.
			skipReferences(in, flags);
		}
		assertEquals(4, in.readByte());
		int flags = in.readUnsignedByte();
		// The delta from 0x30 to 0x100 is 0xD0 bytes, stored as 52.
		address += 4 * read(in, flags >> 6);
		assertEquals(0x100, address);
		assertEquals(0x10, in.readInt());
		assertEquals(7, in.readInt());
		// Only one reference is counted, because the null one is not written.
		assertEquals(1, in.readInt());
		// The reference is stored relative to this object: (0x30 - 0x100) / 4 = -52.
		assertEquals(0x30, address + 4 * read(in, (flags >> 4) & 3));
		assertEquals(3, in.readByte());
		// Nothing follows the closing byte 3.
		assertEquals(-1, in.read());
		in.close();
	}

	private static void skipReferences(DataInputStream in, int flags) throws Exception {
		for (int n = in.readInt(); n > 0; n--) {read(in, (flags >> 4) & 3);}
	}

	/** Reads a number written in the size of its code: 0 byte, 1 short, 2 int, 3 long. */
	private static long read(DataInputStream in, int code) throws Exception {
		// Code 3 falls to default and reads a long.
		switch (code) {
			case 0: return in.readByte();
			case 1: return in.readShort();
			case 2: return in.readInt();
			default: return in.readLong();
		}
	}
}

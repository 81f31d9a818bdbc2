/*
 * Opens a dump file on disk for reading only, and adds the dump's name to the reads
 * RandomAccessFile already supplies.
 */
package com.ibm.jvm.j9.dump.systemdump;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * A dump file on disk, opened read-only.
 */
public class RandomAccessDumpFile extends RandomAccessFile implements DumpFile {
	private final String _fileName;

	public RandomAccessDumpFile(String fileName) throws FileNotFoundException {
		// Mode "r" permits no writing; a missing file throws FileNotFoundException here.
		super(fileName, "r");
		_fileName = fileName;
	}

	public String getDumpName() {
		return _fileName;
	}
}

package com.ibm.jvm.j9.dump.command.heapdump;

/**
 * Counts of one heap dump: objects processed and errors met.
 */
public class HeapDumpStats {
	private int numberOfErrors = 0;
	private int numberOfObjects = 0;

	public void incrementErrors() {
		numberOfErrors++;
	}

	public boolean errorsOccurred() {
		return numberOfErrors > 0;
	}

	public int getNumberOfErrors() {
		return numberOfErrors;
	}

	public void setNumberOfObjects(int objects) {
		numberOfObjects = objects;
	}

	public int getNumberOfObjects() {
		return numberOfObjects;
	}
}

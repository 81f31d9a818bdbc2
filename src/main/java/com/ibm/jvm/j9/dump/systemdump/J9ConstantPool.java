package com.ibm.jvm.j9.dump.systemdump;

import java.util.Iterator;
import java.util.Vector;

/**
 * The constant pool of a class; empty when the class record has no cp=.
 */
public class J9ConstantPool {
	final Vector _entries = new Vector();

	/**
	 * @return an Iterator of J9ConstantPoolEntry
	 */
	public Iterator getEntries() {
		return _entries.iterator();
	}
}

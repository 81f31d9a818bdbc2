package com.ibm.jvm.j9.dump.systemdump;

/**
 * A constant pool entry: the id as the dump writes it, decimal or 0x hex.
 */
public class J9ConstantPoolEntry {
	private final String _id;

	J9ConstantPoolEntry(String id) {
		_id = id;
	}

	public String getId() {
		return _id;
	}
}

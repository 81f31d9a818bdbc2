package com.ibm.jvm.j9.dump.systemdump;

/**
 * A class loader of the dump.
 */
public class J9ClassLoader {
	private final long _obj;

	J9ClassLoader(long obj) {
		_obj = obj;
	}

	/**
	 * @return the address of the loader's object
	 */
	public long getObj() {
		return _obj;
	}
}

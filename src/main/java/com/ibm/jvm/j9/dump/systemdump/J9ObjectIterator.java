package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;

import java.util.Iterator;

/**
 * Walks every object of the console's dump, in file order.
 */
public class J9ObjectIterator {
	private final Iterator _objects;

	private J9ObjectIterator(Iterator objects) {
		_objects = objects;
	}

	/**
	 * @param x unused; callers pass null
	 */
	public static J9ObjectIterator getObjectIterator(Object x) {
		return new J9ObjectIterator(J9JVMConsole.getTheDump().getObjects().iterator());
	}

	public boolean hasNext() {
		return _objects.hasNext();
	}

	public Object next() {
		return _objects.next();
	}
}

package com.ibm.jvm.j9.dump.systemdump;

import java.util.Arrays;
import java.util.List;

/**
 * An object of the dump heap. Its class is found through the dump.
 */
public class J9Object {
	/**
	 * Primitive type names, indexed by their type code.
	 */
	private static final List TYPES = Arrays.asList(new String[] {"boolean", "char", "float", "double", "byte", "short", "int", "long"});

	private final Dump _dump;
	private final long _address;
	private final long _classAddress;
	private final int _size;
	private final long _hashCode;
	long[] _refs = new long[0];
	int _elements;

	J9Object(Dump dump, long address, long classAddress, int size, long hashCode) {
		_dump = dump;
		_address = address;
		_classAddress = classAddress;
		_size = size;
		_hashCode = hashCode;
	}

	public long getObjectAddress() {
		return _address;
	}

	/**
	 * @return the class of this object, or null when the dump has none at its class address
	 */
	public J9Class getClassForObject() {
		return _dump.getClass(_classAddress);
	}

	public int getInstanceSize() {
		return _size;
	}

	public long getHashCode() {
		return _hashCode;
	}

	/**
	 * @return the addresses this object references, empty when none
	 */
	public long[] getObjectRefs() {
		return _refs;
	}

	public int getElementCount() {
		return _elements;
	}

	public boolean isArray() {
		return getClassForObject().isArrayClass();
	}

	public boolean isPrimitiveArray() {
		return getClassForObject().isPrimitiveArray();
	}

	/**
	 * @return true for a java/lang/Class object, which stands at the address of its class
	 */
	public boolean isInstanceOfClass() {
		return getClassForObject().getName().equals("java/lang/Class");
	}

	/**
	 * @return the type code of the primitive named by the leaf class: boolean 0, char 1,
	 * 		float 2, double 3, byte 4, short 5, int 6, long 7; -1 for any other name
	 */
	public int getPrimitiveArrayType() {
		return TYPES.indexOf(_dump.getClass(getClassForObject().getLeaf()).getName());
	}
}

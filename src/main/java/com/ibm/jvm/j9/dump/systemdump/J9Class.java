package com.ibm.jvm.j9.dump.systemdump;

import java.util.Vector;

/**
 * A class of the dump, as its class record gives it. Its superclasses and leaf class are
 * found through the dump.
 */
public class J9Class {
	private final Dump _dump;
	private final long _address;
	private final String _name;
	private final int _instanceSize;
	String _superId;
	String _loader;
	long _leaf;
	int _arity;
	boolean _primitive;
	final Vector _interfaces = new Vector();
	final Vector _statics = new Vector();
	final J9ConstantPool _constantPool = new J9ConstantPool();

	J9Class(Dump dump, long address, String name, int instanceSize) {
		_dump = dump;
		_address = address;
		_name = name;
		_instanceSize = instanceSize;
	}

	public long getClassAddress() {
		return _address;
	}

	public String getName() {
		return _name;
	}

	public int getInstanceSize() {
		return _instanceSize;
	}

	/**
	 * @return the text of super=, or null when absent
	 */
	public String getSuperId() {
		return _superId;
	}

	/**
	 * @return the text of loader=, or null when absent
	 */
	public String getLoader() {
		return _loader;
	}

	/**
	 * @return a Vector of J9Static, empty when the class has none
	 */
	public Vector getStatics() {
		return _statics;
	}

	public J9ConstantPool getConstantPool() {
		return _constantPool;
	}

	/**
	 * @return a Vector of interface names, empty when the class has none
	 */
	public Vector getInterfaces() {
		return _interfaces;
	}

	/**
	 * @return the names of the superclasses reached by following super= up from this class
	 * 		(not this class), until a super cannot be found
	 */
	public Vector getInheritanceChain() {
		Vector chain = new Vector();
		J9Class c = this;
		while (c._superId != null && (c = _dump.getClass(Long.decode(c._superId).longValue())) != null) {
			chain.add(c.getName());
		}
		return chain;
	}

	public long getLeaf() {
		return _leaf;
	}

	public int getArity() {
		return _arity;
	}

	public boolean isArrayClass() {
		return _arity > 0;
	}

	public boolean isPrimitiveClass() {
		return _primitive;
	}

	/**
	 * @return true for an array class whose leaf class is primitive
	 */
	public boolean isPrimitiveArray() {
		J9Class leaf = _dump.getClass(_leaf);
		return isArrayClass() && leaf != null && leaf.isPrimitiveClass();
	}
}

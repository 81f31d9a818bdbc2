package com.ibm.jvm.j9.dump.systemdump;

/**
 * A static field of a class: its signature and its value.
 */
public class J9Static {
	private final String _signature;
	private final long _value;

	J9Static(String signature, long value) {
		_signature = signature;
		_value = value;
	}

	public String getSignature() {
		return _signature;
	}

	public long getValue() {
		return _value;
	}
}

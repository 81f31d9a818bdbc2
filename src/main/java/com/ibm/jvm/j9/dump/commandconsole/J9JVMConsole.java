package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.DumpFile;
import com.ibm.jvm.j9.dump.systemdump.J9Class;
import com.ibm.jvm.j9.dump.systemdump.J9ClassLoader;

import java.io.IOException;

/**
 * Holds the dump the console was started on, and answers lookups into it.
 * Each lookup answers null when nothing matches.
 */
public class J9JVMConsole {
	private static Dump theDump;

	/**
	 * Reads the whole dump from file (which is closed afterwards) and makes it the current one.
	 */
	public static void readDump(DumpFile file) throws IOException {
		theDump = new Dump(file);
	}

	public static Dump getTheDump() {
		return theDump;
	}

	public static J9Class getClass(long address) {
		return theDump.getClass(address);
	}

	public static J9Class getClass(String name) {
		return theDump.getClass(name);
	}

	/**
	 * @param id the loader id as the dump writes it, decimal or 0x hex
	 */
	public static J9ClassLoader getClassLoader(String id) {
		return theDump.getClassLoader(Long.decode(id).longValue());
	}
}

/*
 * Parses a line-based text description of a heap into three tables: classes keyed by address and
 * by name, class loaders keyed by id, and objects kept in file order. The constructor reads the
 * whole file into memory and closes it. It then passes each trimmed line to parse, which branches
 * on the line's first whitespace-separated word. Bad input raises IllegalArgumentException inside
 * parse, and the constructor turns that into an IOException carrying the line number. Every
 * numeric field goes through Long.decode, so decimal, 0x hex and leading-zero octal are all
 * accepted.
 */
package com.ibm.jvm.j9.dump.systemdump;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A system dump read from its plain text stand-in: one record a line, '#' starts a comment.
 * References between records are not checked here; a lookup that finds nothing answers null.
 */
public class Dump {
	private String _version;
	private long _bits;
	private final Hashtable _classes = new Hashtable();
	private final Hashtable _classesByName = new Hashtable();
	private final Hashtable _loaders = new Hashtable();
	private final Vector _objects = new Vector();

	/**
	 * Reads the whole of file, closes it and parses it. A line that does not read is an
	 * IOException naming the line's number.
	 */
	public Dump(DumpFile file) throws IOException {
		byte[] buf;
		try {
			buf = new byte[(int)file.length()];
			file.readFully(buf);
		} finally {
			// The finally block releases the file even when readFully throws; parsing uses only
			// the in-memory copy.
			file.close();
		}
		BufferedReader in = new BufferedReader(new StringReader(new String(buf, "UTF-8")));
		String line;
		// Numbering starts at 1 and counts blank and comment lines too, so reported numbers match
		// the file.
		for (int number = 1; (line = in.readLine()) != null; number++) {
			try {
				parse(line.trim());
			} catch (IllegalArgumentException x) {
				throw new IOException("line " + number + ": " + x.getMessage());
			}
		}
	}

	private void parse(String line) {
		if (line.length() == 0 || line.startsWith("#")) {
			return;
		}
		String[] f = line.split("\\s+");
		if (f[0].equals("version")) {
			// substring(7) drops the word "version" and keeps the rest, inner spaces included:
			// "version 2.6 build x" gives "2.6 build x".
			_version = line.substring(7).trim();
		} else if (f[0].equals("bits")) {
			need(f, 2);
			// is64bit is true only when this is 64; with no bits record it stays 0.
			_bits = number(f[1]);
		} else if (f[0].equals("loader")) {
			need(f, 3);
			_loaders.put(new Long(number(f[1])), new J9ClassLoader(number(f[2])));
		} else if (f[0].equals("class")) {
			need(f, 4);
			J9Class c = new J9Class(this, number(f[1]), f[2], (int)number(f[3]));
			for (int i = 4; i < f.length; i++) {
				// v is the text after the first '='; for "primitive", which has none, indexOf
				// gives -1 and v is the whole token.
				String v = f[i].substring(f[i].indexOf('=') + 1);
				if (f[i].equals("primitive")) {
					c._primitive = true;
				} else if (f[i].startsWith("super=")) {
					// number only checks the value; the text itself is stored, so "super=0x10"
					// keeps "0x10".
					number(v);
					c._superId = v;
				} else if (f[i].startsWith("loader=")) {
					number(v);
					c._loader = v;
				} else if (f[i].startsWith("leaf=")) {
					c._leaf = number(v);
				} else if (f[i].startsWith("arity=")) {
					c._arity = (int)number(v);
				} else if (f[i].startsWith("interfaces=")) {
					c._interfaces.addAll(Arrays.asList(v.split(",")));
				} else if (f[i].startsWith("statics=")) {
					String[] s = v.split(",");
					for (int j = 0; j < s.length; j++) {
						// lastIndexOf lets names contain ':': "a:b:5" gives name "a:b" and value
						// 5.
						int colon = s[j].lastIndexOf(':');
						if (colon < 0) {
							throw new IllegalArgumentException("static without value: " + s[j]);
						}
						c._statics.add(new J9Static(s[j].substring(0, colon), number(s[j].substring(colon + 1))));
					}
				} else if (f[i].startsWith("cp=")) {
					String[] s = v.split(",");
					for (int j = 0; j < s.length; j++) {
						number(s[j]);
						c._constantPool._entries.add(new J9ConstantPoolEntry(s[j]));
					}
				} else {
					throw new IllegalArgumentException("unknown field: " + f[i]);
				}
			}
			// A later class with the same address, or the same name, replaces the earlier one in
			// that table.
			_classes.put(new Long(c.getClassAddress()), c);
			_classesByName.put(c.getName(), c);
		} else if (f[0].equals("object")) {
			need(f, 5);
			J9Object o = new J9Object(this, number(f[1]), number(f[2]), (int)number(f[3]), number(f[4]));
			for (int i = 5; i < f.length; i++) {
				String v = f[i].substring(f[i].indexOf('=') + 1);
				if (f[i].startsWith("refs=")) {
					String[] s = v.split(",");
					// A second refs= replaces the first array; "refs=" alone splits to one empty
					// string, which number rejects.
					o._refs = new long[s.length];
					for (int j = 0; j < s.length; j++) {
						o._refs[j] = number(s[j]);
					}
				} else if (f[i].startsWith("elements=")) {
					o._elements = (int)number(v);
				} else {
					throw new IllegalArgumentException("unknown field: " + f[i]);
				}
			}
			_objects.add(o);
		} else {
			throw new IllegalArgumentException("unknown record: " + f[0]);
		}
	}

	/**
	 * The count includes the record keyword, so a class record needs at least 4 tokens.
	 */
	private static void need(String[] f, int count) {
		if (f.length < count) {
			throw new IllegalArgumentException("missing field in " + f[0] + " record");
		}
	}

	private static long number(String s) {
		try {
			// "0x1F" decodes to 31 and "010" to 8; a leading sign is accepted.
			return Long.decode(s).longValue();
		} catch (NumberFormatException x) {
			throw new IllegalArgumentException("not a number: " + s);
		}
	}

	public String getVersion() {
		return _version;
	}

	public boolean is64bit() {
		return _bits == 64;
	}

	public J9Class getClass(long address) {
		return (J9Class)_classes.get(new Long(address));
	}

	public J9Class getClass(String name) {
		return (J9Class)_classesByName.get(name);
	}

	public J9ClassLoader getClassLoader(long id) {
		return (J9ClassLoader)_loaders.get(new Long(id));
	}

	/**
	 * @return every object of the dump, in file order
	 */
	public Vector getObjects() {
		// The list itself is returned, so changes made by callers change the dump's objects.
		return _objects;
	}
}

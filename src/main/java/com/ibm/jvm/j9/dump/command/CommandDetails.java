package com.ibm.jvm.j9.dump.command;

/**
 * A command line split into verb, noun and rest. The line is split at its first two
 * separators, a separator being a run of blanks and '=' signs: "set foo=bar baz" gives verb
 * SET, noun FOO and rest "bar baz".
 */
public class CommandDetails {
	/** True when the original input holds "noun=" (set by BaseCommands). */
	public boolean equalFound = false;

	private String verb;
	private String nounOriginal = null;
	private String rest = "";

	public CommandDetails(String command) {
		String[] parts = command.trim().split("[\\s=]+", 3);
		verb = parts[0].toUpperCase();
		if ((parts.length > 1) && (!parts[1].equals(""))) {nounOriginal = parts[1];}
		if (parts.length > 2) {rest = parts[2];}
	}

	/** @return the verb, upper case */
	public String getVerb() {
		return verb;
	}

	/** @return the noun, upper case, or null when the line has none */
	public String getNoun() {
		return (null == nounOriginal) ? null : nounOriginal.toUpperCase();
	}

	/** @return the noun as typed, or "" when the line has none */
	public String getNounOriginal() {
		return (null == nounOriginal) ? "" : nounOriginal;
	}

	/** @return the rest of the line as typed, trimmed; "" when there is none */
	public String getRest() {
		return rest;
	}
}

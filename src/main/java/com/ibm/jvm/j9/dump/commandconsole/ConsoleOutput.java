package com.ibm.jvm.j9.dump.commandconsole;

/**
 * An output destination of the console: this one is the terminal (standard output).
 */
public class ConsoleOutput {

	public void println(String line) {
		System.out.println(line);
	}

	/**
	 * Releases the destination when the console stops using it; the terminal stays open.
	 */
	public void close() {
	}

	public String toString() {
		return "Console";
	}
}

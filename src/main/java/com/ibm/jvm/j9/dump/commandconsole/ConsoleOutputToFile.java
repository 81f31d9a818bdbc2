package com.ibm.jvm.j9.dump.commandconsole;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * An output destination that writes to a file, named by an option "FILE:<file name>".
 */
public class ConsoleOutputToFile extends ConsoleOutput {
	private String option;
	private PrintWriter writer;

	/**
	 * Opens the file named after "FILE:".
	 *
	 * @return false if the file cannot be opened for writing
	 */
	public boolean init(String option) {
		this.option = option;
		try {
			writer = new PrintWriter(new FileWriter(option.substring("FILE:".length())), true);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public void println(String line) {
		writer.println(line);
	}

	public void close() {
		writer.close();
	}

	public String toString() {
		return option;
	}
}

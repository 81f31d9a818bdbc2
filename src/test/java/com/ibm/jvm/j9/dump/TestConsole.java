package com.ibm.jvm.j9.dump;

import com.ibm.jvm.j9.dump.commandconsole.Console;
import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Starts the console as DumpConsole does, and runs typed lines, capturing what the terminal shows.
 * Each test class runs in a JVM of its own, so each starts the console once.
 */
public class TestConsole {

	/** Writes text to a new file in dir and returns its path. */
	public static String write(File dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file.getPath();
	}

	/** Starts the console on a dump, failing the test when it cannot be read. */
	public static void start(String dumpFile) {
		String failure = DumpConsole.start(dumpFile);
		if (null != failure) {throw new AssertionError(failure);}
	}

	/** Runs a typed line and returns what the terminal shows. */
	public static String run(String line) {
		return capture(() -> Console.handleInput(line, false));
	}

	/** Runs the action and returns what the terminal shows meanwhile. */
	public static String capture(Runnable action) {
		PrintStream terminal = System.out;
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		System.setOut(new PrintStream(shown, true));
		try {
			action.run();
		} finally {
			System.setOut(terminal);
		}
		return shown.toString();
	}
}

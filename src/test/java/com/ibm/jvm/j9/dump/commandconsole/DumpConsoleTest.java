/*
 * Runs DumpConsole as a separate Java process with a dump path and typed commands on standard
 * input, then checks the printed text and the exit code. runProgram builds the command line, feeds
 * the input, collects stdout and stderr together, and stores the exit code for the test to check.
 * The tests cover quitting mid-input, exiting with code 1 when the dump is missing or bad, and the
 * transcript written when dump.transcript is set.
 */
package com.ibm.jvm.j9.dump.commandconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.jvm.j9.dump.TestConsole;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start, run as a program: java DumpConsole <dump file>, commands on standard input.
 */
public class DumpConsoleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int exitCode;

	/** Runs the program with the arguments and input given; returns all it printed. */
	private String runProgram(String input, String... args) throws Exception {
		// Runs the built classes from target/classes with the current JVM, so the project must be
		// compiled first.
		List command = new ArrayList(Arrays.asList(new String[] {
			System.getProperty("java.home") + "/bin/java", "-cp", new File("target/classes").getAbsolutePath()}));
		// The arguments may start with JVM options such as -D before the class name.
		command.addAll(Arrays.asList(args));
		// Standard error is merged into the output, so error messages are captured too.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		OutputStream stdin = process.getOutputStream();
		stdin.write(input.getBytes());
		// Closing stdin gives the program end of input after the last command.
		stdin.close();
		// The "\A" delimiter reads the whole output as one token; the output is read before
		// waitFor so that the process cannot block on a full pipe.
		String printed = new Scanner(process.getInputStream()).useDelimiter("\\A").next();
		exitCode = process.waitFor();
		return printed;
	}

	@Test
	public void quitEndsTheSession() throws Exception {
		String printed = runProgram("synonyms\nq\ncmds\n", DumpConsole.class.getName(), "stubs/sample.dmp");
		assertEquals(0, exitCode);
		assertTrue(printed.contains("Q ==> QUIT"));
		// Lines after "q" are never run.
		assertFalse(printed.contains("Known Commands"));
	}

	@Test
	public void withoutADumpOrOnABadOneTheStartSaysWhyAndExits1() throws Exception {
		assertTrue(runProgram("", DumpConsole.class.getName()).contains("Usage:"));
		assertEquals(1, exitCode);
		String bad = TestConsole.write(tmp.getRoot(), "bad.dmp", "# a comment\nbits 64\nobject 0x10 0x20 big 0\n");
		assertTrue(runProgram("", DumpConsole.class.getName(), bad).contains("line 3: not a number: big"));
		assertEquals(1, exitCode);
	}

	@Test
	public void theTranscriptSwitchLogsEveryReadOfTheDump() throws Exception {
		File dump = new File(tmp.getRoot(), "sample.dmp");
		Files.copy(new File("stubs/sample.dmp").toPath(), dump.toPath());
		runProgram("quit\n", "-Ddump.transcript=true", DumpConsole.class.getName(), dump.getPath());
		// The transcript is named after the dump plus a suffix, and exactly one is created.
		File[] transcripts = tmp.getRoot().listFiles((dir, name) -> name.startsWith("sample.dmp.transcript."));
		assertEquals(1, transcripts.length);
		List lines = Files.readAllLines(transcripts[0].toPath());
		// The first call logged is length(), with the file's length; the second is a readFully.
		assertEquals("length()" + dump.length(), lines.get(0));
		assertTrue(((String) lines.get(1)).startsWith("readFully(b) buf = 23 20"));
	}
}

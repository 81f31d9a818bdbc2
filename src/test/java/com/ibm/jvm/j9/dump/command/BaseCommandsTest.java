/*
 * Drives the console's built-in commands through typed lines and checks what the terminal shows,
 * covering help and synonyms, noun matching, properties, output destinations, the work directory,
 * verbose errors and command files. Every test shares one console started on the sample dump, so a
 * setting one test leaves behind is seen by the tests that run after it. Most tests therefore undo
 * their settings at the end, for example by removing the property, turning verbose off or going
 * back to console-only output.
 */
package com.ibm.jvm.j9.dump.command;

import static com.ibm.jvm.j9.dump.TestConsole.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.jvm.j9.dump.TestConsole;
import com.ibm.jvm.j9.dump.commandconsole.Console;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The console's own commands, on the sample dump, as typed.
 */
public class BaseCommandsTest {
	/**
	 * A class rule creates the folder once, before the first test, and deletes it after the last
	 * test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startConsole() {
		// Starts the console once for the whole class; a dump that cannot be read fails every test
		// here.
		TestConsole.start("stubs/sample.dmp");
	}

	@Test
	public void helpShowsTheTopicOfACommandAndNoun() {
		assertTrue(run("help").contains("\"cmds\" lists every command"));
		assertTrue(run("help set out").contains("set out <file>|*: sends output"));
		assertTrue(run("help hd f").contains("hd f: writes the heap dump"));
		// An unknown help topic is echoed back in upper case.
		assertTrue(run("help nothing").contains("No help available for \"NOTHING\""));
	}

	@Test
	public void cmdsListsTheHeapDumpCommandsRegisteredThroughRegcp() {
		String shown = run("cmds");
		assertTrue(shown.contains("quit"));
		assertTrue(shown.contains("HD F"));
		assertTrue(shown.contains("SET HD_PORT"));
	}

	@Test
	public void synonymsAreListedAndAppliedToTheVerb() {
		assertTrue(run("synonyms").contains("Q ==> QUIT"));
		// "h" is a synonym of help, so both lines print the same text.
		assertEquals(run("help set"), run("h set"));
	}

	@Test
	public void anExactNounIsChosenBeforeStar() {
		// HEAPDUMP has an exact noun that sets the heap dump file instead of storing a property,
		// so the property stays null, while COLOUR has no such noun and the star handler stores
		// it.
		assertTrue(run("set heapdump my.phd").contains("Heapdump file is set to my.phd"));
		assertNull(Console.getProperty("HEAPDUMP"));
		assertTrue(run("set colour red").contains("COLOUR set to red"));
		assertTrue(run("bogus").contains("not recognised"));
	}

	@Test
	public void propertiesAreSetShownListedAndRemoved() {
		run("set size big");
		assertTrue(run("set size").contains("big"));
		assertTrue(run("set").contains("SIZE=big"));
		// A trailing "=" with nothing after it removes the property.
		assertTrue(run("set size=").contains("SIZE removed"));
		assertTrue(run("set size").contains("SIZE is not set"));
	}

	@Test
	public void outputGoesToTheDestinationsSetAddedAndRemoved() throws Exception {
		String file = new File(tmp.getRoot(), "out.txt").getPath();
		run("set out " + file);
		// Once output goes only to the file, the terminal shows nothing.
		assertEquals("", run("set pet cat"));
		// "*" adds the console as a second destination; "dis out" numbers the destinations from 0.
		run("add out *");
		String shown = run("dis out");
		assertTrue(shown.contains("#0  FILE:" + file));
		assertTrue(shown.contains("#1  Console"));
		assertTrue(run("rem out 0").contains("removed"));
		assertFalse(run("dis out").contains("FILE:"));
		// Index 3 names no destination, so the remove fails.
		assertTrue(run("rem out 3").contains("remove output failure"));
		String written = new String(Files.readAllBytes(new File(file).toPath()));
		// The file holds each echoed line, prefixed by "> ", followed by that command's output.
		assertTrue(written.contains("> set pet cat\nPET set to cat"));
		// A path under a regular file cannot be opened; afterwards the console is the only
		// destination.
		assertTrue(run("set out " + file + "/no/such").contains("set output failure"));
		assertTrue(run("dis out").contains("#0  Console"));
	}

	@Test
	public void workdirIsSetShownRefusedAndRemoved() {
		String dir = tmp.getRoot().getPath();
		assertTrue(run("set workdir " + dir).contains("WORKDIR set to " + dir));
		// Showing the work directory prints just the path and a newline.
		assertEquals(dir + "\n", run("set workdir"));
		assertTrue(run("set workdir " + dir + "/no/such").contains("is not an existing valid directory"));
		run("set workdir=");
		assertNull(Console.getProperty("WORKDIR"));
	}

	@Test
	public void verboseModeAddsStackTracesToErrors() {
		// Calls the plugin of the first registered command directly, skipping input parsing;
		// "regcp" on a class that is not on the class path raises ClassNotFoundException.
		final CommandPlugin base = ((Command) Console.getCommandList().get(0)).getPlugin();
		Runnable regcpMissing = () -> base.go("regcp no.such.Plugin", null);
		run("set verbose on");
		assertTrue(run("set verbose").contains("ON"));
		assertTrue(TestConsole.capture(regcpMissing).contains("ClassNotFoundException"));
		run("set verbose off");
		String shown = TestConsole.capture(regcpMissing);
		assertTrue(shown.contains("doRegisterCommandPlugin caught exception"));
		// With verbose off, only the summary line is shown and the exception name does not appear.
		assertFalse(shown.contains("ClassNotFoundException"));
	}

	@Test
	public void exRunsACommandFileAndNestedFiles() throws Exception {
		String inner = TestConsole.write(tmp.getRoot(), "inner.txt", "set inner 2\n");
		// The script has a "#" line, a "!" line that is echoed, a property setting and a nested
		// "ex" of the inner file.
		String script = TestConsole.write(tmp.getRoot(), "script.txt", "# set skipped 0\n!hello\nset outer 1\nex " + inner + "\n");
		String shown = run("ex " + script);
		assertTrue(shown.contains("!hello\n"));
		assertTrue(shown.contains("OUTER set to 1"));
		assertTrue(shown.contains("INNER set to 2"));
		assertTrue(shown.contains("(2 command lines processed)"));
		// The "#" line was skipped, so SKIPPED was never set.
		assertNull(Console.getProperty("SKIPPED"));
		assertTrue(run("ex " + script + ".missing").contains("not found"));
	}
}

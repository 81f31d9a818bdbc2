/*
 * Checks how CommandDetails splits a typed line: the verb and noun are upper-cased, the noun is
 * also kept as typed, and the rest is trimmed but keeps its inner blanks; a bare "=" leaves an
 * empty rest, and a lone verb has a null noun.
 */
package com.ibm.jvm.j9.dump.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CommandDetailsTest {

	@Test
	public void splitsAtTheFirstTwoRunsOfBlanksAndEqualSigns() {
		CommandDetails details = new CommandDetails("  set Foo = bar  baz ");
		assertEquals("SET", details.getVerb());
		assertEquals("FOO", details.getNoun());
		assertEquals("Foo", details.getNounOriginal());
		assertEquals("bar  baz", details.getRest());

		details = new CommandDetails("set foo=");
		assertEquals("FOO", details.getNoun());
		assertEquals("", details.getRest());

		details = new CommandDetails("cmds");
		assertNull(details.getNoun());
		assertEquals("", details.getRest());
	}
}

package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.j9.dump.command.Command;
import com.ibm.jvm.j9.dump.command.CommandDetails;

import java.util.Observable;

/**
 * A heap dump command: "hd <noun>" unless another verb is given. HeapDumpBaseCmds runs the
 * first command whose checkUserInput accepts the line.
 */
public abstract class HeapDumpAbstractCommand {
	private static final String DEFAULT_VERB = "HD";

	private Command command;

	protected HeapDumpAbstractCommand(String noun, HeapDumpBaseCmds base, Observable console, String desc) {
		this(DEFAULT_VERB, noun, base, console, desc);
	}

	protected HeapDumpAbstractCommand(String verb, String noun, HeapDumpBaseCmds base, Observable console, String desc) {
		command = new Command(verb, noun, base, false, false, false, desc);
	}

	/**
	 * @return true if this command handles the line
	 */
	public abstract boolean checkUserInput(CommandDetails e);

	/**
	 * @return the outcome of the command, to print
	 */
	public abstract String action(CommandDetails e, Observable console);

	public Command getCommand() {
		return command;
	}
}

package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.j9.dump.command.Command;
import com.ibm.jvm.j9.dump.command.CommandDetails;
import com.ibm.jvm.j9.dump.command.CommandPlugin;

import java.util.Arrays;
import java.util.Vector;

/**
 * The heap dump command set, loaded by "regcp": hd f, hd n and the set commands for their
 * settings. Messages of the commands are sent through this plugin to the console.
 */
public class HeapDumpBaseCmds extends CommandPlugin {
	private Vector commands = new Vector(); // HeapDumpAbstractCommand

	public HeapDumpBaseCmds() {
		commands.add(new HeapDumpFileCommand(this, this));
		commands.add(new HeapDumpNetCommand(this, this));
		commands.addAll(Arrays.asList(HeapDumpSetCommands.getHeapDumpSetCommands(this, this)));
	}

	public String go(String command, String originalCommand) {
		CommandDetails details = new CommandDetails(command);
		for (int i = 0; i < commands.size(); i++) {
			HeapDumpAbstractCommand handler = (HeapDumpAbstractCommand) commands.get(i);
			if (handler.checkUserInput(details)) {
				return handler.action(details, this);
			}
		}
		return null;
	}

	public Command[] getCommandSet() {
		Command[] commandSet = new Command[commands.size()];
		for (int i = 0; i < commandSet.length; i++) {
			commandSet[i] = ((HeapDumpAbstractCommand) commands.get(i)).getCommand();
		}
		return commandSet;
	}

	public String cleanUp() {
		return null;
	}

	public String checkCommandValidity(Command command) {
		return null;
	}
}

package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.command.BaseCommands;
import com.ibm.jvm.j9.dump.command.heapdump.HeapDumpBaseCmds;
import com.ibm.jvm.j9.dump.systemdump.DumpFile;
import com.ibm.jvm.j9.dump.systemdump.DumpFileProtocolListener;
import com.ibm.jvm.j9.dump.systemdump.RandomAccessDumpFile;

import java.io.IOException;

/**
 * The start of the dump console: reads the dump named by its one argument, registers the
 * command sets and reads commands from standard input.
 * With -Ddump.transcript=true every call that reads the dump is logged to
 * "<dump file>.transcript.<millis>".
 */
public class DumpConsole {
	private static String inputFilePath;

	public static void main(String[] args) throws IOException {
		if (args.length == 0) {
			System.err.println("Usage: java -jar dumpconsole.jar <dump file>");
			System.exit(1);
		}
		String failure = start(args[0]);
		if (null != failure) {
			System.err.println(failure);
			System.exit(1);
		}
		Console.readCommands(System.in);
	}

	/**
	 * Reads the dump and registers the base and heap dump commands.
	 *
	 * @return null if all ok, else why the dump cannot be read
	 */
	public static String start(String dumpFile) {
		inputFilePath = dumpFile;
		try {
			DumpFile file = new RandomAccessDumpFile(dumpFile);
			if (Boolean.getBoolean("dump.transcript")) {
				file = new DumpFileProtocolListener(file);
			}
			J9JVMConsole.readDump(file);
		} catch (IOException e) {
			return "Cannot read dump " + dumpFile + ": " + e.getMessage();
		}
		BaseCommands baseCommands = new BaseCommands();
		Console.registerCommandSet(baseCommands.getCommandSet());
		baseCommands.go("regcp " + HeapDumpBaseCmds.class.getName(), null);
		return null;
	}

	/**
	 * @return the dump file the console was started on
	 */
	public static String getInputFilePath() {
		return inputFilePath;
	}
}

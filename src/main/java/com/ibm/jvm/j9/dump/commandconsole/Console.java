package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.command.Command;
import com.ibm.jvm.j9.dump.command.CommandDetails;
import com.ibm.jvm.j9.dump.command.CommandPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The console: holds the registered commands, the properties and the output destinations,
 * and passes each line of input to the plugin whose command it names.
 */
public class Console {
	private static final String PROMPT = "> ";

	private static Vector commands = new Vector();      // every registered Command
	private static Vector plugins = new Vector();       // each plugin of those commands, once
	private static Vector outputs = new Vector();       // ConsoleOutput destinations
	private static Hashtable properties = new Hashtable();
	private static Hashtable cmdConversions = new Hashtable();
	private static Properties help = new Properties();
	private static boolean commandEcho = false;
	private static boolean verboseMode = false;
	private static boolean quit = false;

	/* Prints every message a plugin sends */
	private static Observer printer = new Observer() {
		public void update(Observable plugin, Object message) {
			print(String.valueOf(message));
		}
	};

	static {
		outputs.add(new ConsoleOutput());
		cmdConversions.put("Q", "QUIT");
		cmdConversions.put("H", "HELP");
		cmdConversions.put("?", "HELP");
		try {
			help.load(Console.class.getResourceAsStream("help.properties"));
		} catch (IOException e) {
			reportError("Help text cannot be read", e);
		}
	}

	/**
	 * Adds the commands, and has the console observe each of their plugins once.
	 */
	public static void registerCommandSet(Command[] commandSet) {
		for (int i = 0; i < commandSet.length; i++) {
			commands.add(commandSet[i]);
			CommandPlugin plugin = commandSet[i].getPlugin();
			if (!plugins.contains(plugin)) {
				plugins.add(plugin);
				plugin.addObserver(printer);
			}
		}
	}

	public static Vector getCommandList() {
		return commands;
	}

	public static Map getCmdConversions() {
		return cmdConversions;
	}

	/**
	 * Runs one line of input. The verb is replaced through the synonyms; the command whose noun
	 * equals the line's noun is chosen before one whose noun is "*" or null.
	 *
	 * @param fromScript true for lines of an "ex" script, which are not echoed
	 */
	public static void handleInput(String line, boolean fromScript) {
		if (line.trim().equals("")) {return;}
		if (commandEcho && !fromScript) {print(PROMPT + line);}

		CommandDetails details = new CommandDetails(line);
		String verb = details.getVerb();
		String converted = line;
		String mapped = (String) cmdConversions.get(verb);
		if (null != mapped) {
			verb = mapped;
			converted = line.trim().replaceFirst("^[^\\s=]+", mapped);
		}

		Command command = null;
		for (int i = 0; i < commands.size(); i++) {
			Command candidate = (Command) commands.get(i);
			String noun = candidate.getNoun();
			if (!candidate.getVerb().equalsIgnoreCase(verb)) {continue;}
			if ((null != noun) && noun.equalsIgnoreCase(details.getNoun())) {
				command = candidate;
				break;
			}
			if ((null == command) && ((null == noun) || noun.equals("*"))) {command = candidate;}
		}
		if (null == command) {
			print("Command \"" + line.trim() + "\" not recognised: \"cmds\" lists the commands");
			return;
		}

		String result = command.getPlugin().checkCommandValidity(command);
		if (null == result) {result = command.getPlugin().go(converted, line);}
		if (null != result) {print(result);}
	}

	/**
	 * @param name the property name, or null for every property, one NAME=value a line
	 * @return the value, null when unset
	 */
	public static String getProperty(String name) {
		if (null != name) {return (String) properties.get(name.toUpperCase());}
		StringBuffer buffer = new StringBuffer();
		Iterator iterator = new TreeMap(properties).entrySet().iterator();
		while (iterator.hasNext()) {
			buffer.append(iterator.next());
			if (iterator.hasNext()) {buffer.append("\n");}
		}
		return buffer.toString();
	}

	public static String setProperty(String name, String value) {
		properties.put(name.toUpperCase(), value);
		return name.toUpperCase() + " set to " + value;
	}

	public static String removeProperty(String name) {
		if (null == properties.remove(name.toUpperCase())) {return name.toUpperCase() + " is not set";}
		return name.toUpperCase() + " removed";
	}

	/**
	 * @return the help text of the topic, such as GENERAL, SET or SET_OUT
	 */
	public static String getHelp(String topic) {
		String text = help.getProperty(topic.toUpperCase());
		return (null == text) ? "No help available for \"" + topic + "\"" : text;
	}

	/**
	 * @param out the destination, null for the terminal
	 * @param append true adds it to the destinations, false replaces them all
	 */
	public static void setOutput(ConsoleOutput out, boolean append) {
		if (null == out) {out = new ConsoleOutput();}
		if (!append) {
			while (!outputs.isEmpty()) {removeOutput(0);}
		}
		outputs.add(out);
	}

	public static ConsoleOutput[] getOutput() {
		return (ConsoleOutput[]) outputs.toArray(new ConsoleOutput[outputs.size()]);
	}

	/**
	 * Removes and closes destination #index, numbered as getOutput() orders them.
	 */
	public static void removeOutput(int index) {
		((ConsoleOutput) outputs.remove(index)).close();
	}

	public static void setBCommandEcho(boolean echo) {
		commandEcho = echo;
	}

	public static boolean getVerboseMode() {
		return verboseMode;
	}

	public static void setVerboseMode(boolean verbose) {
		verboseMode = verbose;
	}

	/**
	 * Prints the message, and the exception's stack trace in verbose mode.
	 */
	public static void reportError(String message, Exception e) {
		print(message);
		if (verboseMode && (null != e)) {
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			print(trace.toString());
		}
	}

	/**
	 * Ends the session after the current line.
	 */
	public static void quitConsole() {
		quit = true;
	}

	/**
	 * Reads commands a line at a time until quit or end of input, then has each plugin clean up
	 * and closes the outputs.
	 */
	public static void readCommands(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		while (!quit) {
			System.out.print(PROMPT);
			System.out.flush();
			String line = reader.readLine();
			if (null == line) {break;}
			handleInput(line, false);
		}
		for (int i = 0; i < plugins.size(); i++) {
			String message = ((CommandPlugin) plugins.get(i)).cleanUp();
			if (null != message) {print(message);}
		}
		for (int i = 0; i < outputs.size(); i++) {
			((ConsoleOutput) outputs.get(i)).close();
		}
	}

	/* Writes a line to every output destination */
	private static void print(String line) {
		for (int i = 0; i < outputs.size(); i++) {
			((ConsoleOutput) outputs.get(i)).println(line);
		}
	}
}

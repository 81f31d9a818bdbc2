package com.ibm.jvm.j9.dump.command;

import com.ibm.jvm.j9.dump.commandconsole.Console;
import com.ibm.jvm.j9.dump.commandconsole.ConsoleOutput;
import com.ibm.jvm.j9.dump.commandconsole.ConsoleOutputToFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

/**
 * Implements base level commands that should always be available in the console.
 * 
 * @see com.ibm.jvm.j9.dump.command.Command
 * @see com.ibm.jvm.j9.dump.command.CommandPlugin
 */
public class BaseCommands extends CommandPlugin {
	private BaseCommands mySelf = this;  // reference to self.  
	private Command[] myCommands; // array of command objects implemented by this class.
	private Observer observer;

	/**
	 * Constructor - creates the commands this class implements.
	 */
	public BaseCommands() {
		// The size must equal the number of entries below. "set" is registered once for each noun
		// it handles itself, plus "*" for every other noun, which goSet treats as a generic
		// console property.
		myCommands = new Command[12];
		myCommands[0] = new Command("quit",null,mySelf,false,false,false,"Terminates jdmpview session");
		myCommands[1] = new Command("help","*",mySelf,false,false,false,"Provides generic and specific help");
		myCommands[2] = new Command("cmds","*",mySelf,false,false,false,"Shows available commands");
		myCommands[3] = new Command("synonyms","*", mySelf,false,false,false,"Shows substitutions and short forms for commands");
		myCommands[4] = new Command("set", "out",mySelf,false,false,false,"Sets the output destination (terminal or file)");
		myCommands[5] = new Command("add", "out",mySelf,false,false,false,"Appends additional output destination");	
		myCommands[6] = new Command("rem", "out",mySelf,false,false,false,"Removes an output destination");
		myCommands[7] = new Command("dis", "out",mySelf,false,false,false,"Displays output destinations");
		myCommands[8] = new Command("set", "workdir",mySelf,false,false,false,"Defines a writeable location for work files");
		myCommands[9] = new Command("set", "*",mySelf,false,false,false,"Generic command - use \"help set\" for more details");
		myCommands[10] = new Command("ex", "*",mySelf,false,false,false,"Execute commands from a file");
		myCommands[11] = new Command("set", "verbose",mySelf,false,false,false,"Sets verbose output mode");
	}

	/**
	 * Executes a base level command passed as a string.
	 * 
	 * @param command -String command passed to command handler.
	 * @param originalCommand -String original user input, or null to use command.
	 */
	public String go(String command, String originalCommand) {
		String returnString = null; 
		CommandDetails details = new CommandDetails(command);
		
		// Fall back to the parsed command, so analyseOriginalInput always gets a non-null string.
		if (null==originalCommand) {originalCommand = command;}
		// This flag is what lets goSet and doSetWorkdir tell "set X=" (remove X) from "set X"
		// (show X).
		details.equalFound = analyseOriginalInput(originalCommand, details.getNoun());
		
		String verb = details.getVerb();
		String noun = details.getNoun();
		
		// These are separate ifs rather than an else-if chain. The verbs are distinct, so at most
		// one branch runs, and an unknown verb returns null.
		if (verb.equals("SET")) {
			returnString = goSet(noun, details);
		}
		
		if (verb.equals("HELP")) {
			// With no extra words, help shows the topic for the noun alone. A null noun gives the
			// GENERAL topic.
			if (details.getRest().toUpperCase().trim().equals("")) {
				returnString = doHelpCmd(noun);
			} else {
				String keyWord = details.getRest().toUpperCase();
				// The keyword goes through the synonym map so that short forms reach the same
				// topic. For example, noun SET with rest "out" looks up topic SET_OUT.
				String mapped = (String)Console.getCmdConversions().get(keyWord);
				if (null != mapped) {keyWord = mapped;};
				returnString = doHelpCmd(noun+"_"+keyWord);
			}
		}
		if ((verb.equals("QUIT")) || (verb.equals("Q"))) {returnString = doQuitCmd();}
		
		if (verb.equals("REGCP")) {
			returnString = doRegisterCommandPlugin(details.getNounOriginal());
		}
		
		// This command and the next write through observers, so returnString stays null.
		if (verb.equals("CMDS")) {doListAvailableCommands();}

		if (verb.equals("SYNONYMS")) {doShowSynonyms();}
		
		// Only the OUT noun is handled for ADD. Any other noun returns null.
		if ((verb.equals("ADD")) && (noun.equals("OUT"))) {
			returnString = doSetOut(details.getRest(),true);
		}
		
		if ((verb.equals("REM")) && (noun.equals("OUT"))) {
			returnString = doRemOut(details.getRest());
		}
		
		if ((verb.equals("DIS")) && (noun.equals("OUT"))) {
			returnString = doDisOut();
		}
		
		if (verb.equals("EX")) {returnString = doExecute(details);} 
	
		return returnString;
	}

	/**
	 * Performs any actions which should happen prior to JdmpView terminating.
	 *
	 */
	public String cleanUp() {
		return null; 
	} 

	/**
	 * Order matters here. An empty noun lists all properties, and OUT, IN, WORKDIR and VERBOSE are
	 * matched before the generic branch, so those names never become plain properties.
	 */
	private String goSet(String noun, CommandDetails details) {
		String returnString = null;
		String rest = details.getRest();
		if ((null==noun) || (noun.equals(""))) {
			returnString = Console.getProperty(null);
		} else if(noun.equals("OUT")) {
			returnString = doSetOut(rest, false);
		} else if(noun.equals("IN")){
			
		} else if(noun.equals("WORKDIR")){
			returnString = doSetWorkdir(rest,details);
		} else if(noun.equals("VERBOSE")){ 
			returnString = doSetVerboseMode(rest,details);
		} else if ((null == rest) || (rest.equals("")))  {
			if ((details.equalFound == true) && ((rest.equals("")) || (null==rest))) {
				returnString = Console.removeProperty(noun);
			} else {
				returnString = Console.getProperty(noun);		
				if (returnString == null) {
					returnString = noun + " is not set";
				}
			}			 
		} else {
			// Any other noun with a value is stored as a console property under that noun.
			returnString = Console.setProperty(noun, rest);
		}
		return returnString;
	}

	/**
	 * Returns a list of commands implemented by this plugin.
	 * 
	 */
	public Command[] getCommandSet() {
		return myCommands;
	}

	/**
	 * Attempts to terminate the console.
	 * 
	 * @return -String : always null.
	 */
	private String doQuitCmd() {
		Console.quitConsole();
		return null;
	}

	/**
	 * Attempts to execute a file containing jdmpview commands.
	 * Loads the file and passes each line, one by one, to Console.handleInput().
	 * 
	 * Simple, supports '#' comments too so can you can create command script files.
	 * Lines starting with '!' are echoed rather than executed.
	 * Implicitly overloaded, can be called by a script file contain an ex command.
	 * 
	 * @param details - CommandDetails holding the filename of the command file.
	 * 
	 * @return  String message to print, null if all ok.
	 */
	private String doExecute(CommandDetails details) {
		// The file name is rebuilt from the original-case noun plus the rest, so a path with
		// spaces or mixed case survives. For example, noun "My" and rest "dir/a.txt" give "My
		// dir/a.txt".
		String returnString = null;
		String fileName = new StringBuffer()
		.append(details.getNounOriginal())
		.append(" ")
		.append(details.getRest()).toString().trim();

		if (fileName.equals("")) {
			returnString = "No filename specified";
		} else {
			File inputFile = new File(fileName);
			// Directories and unreadable files are rejected before any reader is opened.
			if (!inputFile.isFile() || !inputFile.exists() || !inputFile.canRead()) {
				returnString = "File \""+fileName+"\" not found , not readable, or directory";
			} else {
				BufferedReader reader = null;
				try {
					int cmdLinesProcessed = 0;
					
					// At this point, we know that the file exists and is readable & that we
					// should be able to instantiate a BufferedReader on it.
					notifyObservers(new StringBuffer().append("Starting execution of \"").append(fileName).append("\"\n").toString());
					
					reader = new BufferedReader(new FileReader(inputFile));
					String line = reader.readLine();
					while (null != line) {
						// Lines starting with '#' are skipped and '!' lines are only echoed;
						// neither is counted. Every other line is executed and counted, blank
						// lines included.
						if (!line.startsWith("#")) {
							if (line.startsWith("!")) {
								notifyObservers(line);
							} else {
								notifyObservers(new StringBuffer().append("Attempting execution of: ").append(line).toString());
								// An "ex" line inside the script re-enters doExecute for the
								// nested file.
								Console.handleInput(line, true);
								cmdLinesProcessed++;								
							}
						}
						line = reader.readLine();
					}
					notifyObservers(new StringBuffer().append("\nEnding execution of \"").append(fileName).append("\" (")
					.append(cmdLinesProcessed).append(" command lines processed)\n").toString());
				} catch (Exception e) {
					returnString = new StringBuffer().append("Execution of \"").append(fileName).append("\" stopped: ").append(e).toString();
				} finally {
					if (null != reader) {
						try {reader.close();} catch (IOException e) {}
					}
				}
			}
		}
		// Any exception while reading or executing ends the run without the closing message, and
		// is returned as the message.
		return returnString;
	}

	/**
	 * Lists the standard help output (if no specific topic is provided), or a list 
	 * of behaviours for commands with the same name (otherwise).
	 * 
	 * @param commandId the specific topic (or null)
	 * 
	 * @return String message to print, null if all ok.
	 */
	private String doHelpCmd(String commandId) {
		// A null topic shows the GENERAL help text. This method always returns null.
		if (null == commandId) {
			notifyObservers(Console.getHelp("GENERAL"));
		} else { 
			notifyObservers(Console.getHelp(commandId));
		}
		return null;
	}
	
	/**
	 * Prints a list of the Commands recognised by this instance of the console.
	 * 
	 * @return String message to print, null if all ok.
	 */
	private String doListAvailableCommands() {
		StringBuffer buffer = new StringBuffer();
		notifyObservers("Known Commands\n==============\n");
		// This lists every command registered with the Console, not only this plugin's commands.
		Vector commands = Console.getCommandList();
		for (int i=0;i<commands.size();i++) {
			Command thisCommand = ((Command)commands.get(i));
			buffer.append(new StringBuffer().append(thisCommand.toString()).append("\n").toString());
		}
		buffer.append("\n\n\t\"help command\" shows details of each command");
		buffer.append("\n\n\tNote: some supported commands may not be shown in the above\n\t");
		buffer.append("list as they only become available after successful issuance\n\t");
		buffer.append("of other commands (such as \"set dump\" or \"dis os\")");					 						
		notifyObservers(buffer);	
		return null;
	}
	
	/**
	 * Loads and registers a command set that this console instance should support.
	 * 
	 * @param className -String of the fully qualified name of the class containing the commands to be supported.
	 * 
	 * @return String message to print, null if all ok.
	 */
	private String doRegisterCommandPlugin(String className) {
			// Attempt to load the class specified, load it using the system class loader.
			// If OK, attempt to instantiate and get its command set, if still OK then register it.
			notifyObservers(new StringBuffer().append("Registering ").append(className).toString());
		
			ClassLoader loader = ClassLoader.getSystemClassLoader();
			try {
				// The class must extend CommandPlugin and have an accessible no-argument
				// constructor. Load failures are reported, but "Finished registering" is still
				// sent.
				Class desiredClass = loader.loadClass(className);
				CommandPlugin cp = (CommandPlugin) desiredClass.newInstance();
				Console.registerCommandSet(cp.getCommandSet());
			} catch (ClassNotFoundException e) {
				Console.reportError("doRegisterCommandPlugin caught exception", e);
			} catch (IllegalAccessException ia){
				Console.reportError("doRegisterCommandPlugin caught exception", ia);
			} catch (InstantiationException ie){
				Console.reportError("doRegisterCommandPlugin caught exception", ie);
			}	
		notifyObservers("Finished registering ........");	
		return null;	
		}
	
	private void doShowSynonyms() {
		Set entries = Console.getCmdConversions().keySet();
		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			String value = (String) Console.getCmdConversions().get(key);
			notifyObservers(new StringBuffer().append(key).append(" ==> ").append(value).toString());
		}
	}

	/**
	 * Same "=" rule as goSet: an empty value with "=" removes WORKDIR, and an empty value alone shows it.
	 */
	private String doSetWorkdir(String option, CommandDetails details) {
		String returnString = null;
		if ("".equals(option)) {option = null;}
		
		if ((null == option) && (details.equalFound)) {
			Console.removeProperty("WORKDIR");
		} else if (null == option) {
			notifyObservers(Console.getProperty("WORKDIR"));
		} else {
         	File myFile = new File(option);
 			if (myFile.isDirectory()) {
 				try {
 					// Check that the directory is writeable
 					File temp = File.createTempFile("jformat", "tmp", myFile);
					temp.delete();
					String oldValue = Console.getProperty("WORKDIR");
					Console.setProperty("WORKDIR", option);
					
					if (null == oldValue) {
						notifyObservers(new StringBuffer().append("WORKDIR set to ").append(option).toString());
					} else {
						notifyObservers(new StringBuffer().append("WORKDIR changed from ").append(oldValue).append(" to ").append(option).toString());
					}
 					
 				} catch (IOException e) {
 					returnString = new StringBuffer().append("\"").append(option).append("\" is not an existing valid directory or cannot be written to").toString();
 				}
			} else {
				returnString = new StringBuffer().append("\"").append(option).append("\" is not an existing valid directory or cannot be written to").toString();
			}
		}
		
		return returnString;
	}
	
	private String doSetOut(String option, boolean appendNotOverwrite) {
		String returnString = null;
		// "*" means the terminal. Appending adds it to the current destinations, and setting
		// replaces them. Command echo is off for the terminal and on for files.
		if (option.equals("*")) {
			if (true == appendNotOverwrite) {
				notifyObservers(" output being directed to console");
			} else {
				notifyObservers(" output being re-directed to console only");
			}
 			Console.setOutput(null, appendNotOverwrite);
 			Console.setBCommandEcho(false);
		} else {
			// A bare path is treated as a file, so "out.txt" becomes "FILE:out.txt".
			if (!option.toUpperCase().startsWith("FILE:")) {
				if (null != new File(option)) {
					option = new StringBuffer().append("FILE:").append(option).toString();
				}
			}

			if (option.toUpperCase().startsWith("FILE:")) {
				if (true == appendNotOverwrite) {notifyObservers(new StringBuffer().append(" output being  directed to \"").append(option).append("\"").toString());}
				else {notifyObservers(new StringBuffer().append(" output being  re-directed to \"").append(option).append("\" only").toString());}    
    			
    			ConsoleOutputToFile cotf = new ConsoleOutputToFile();
    			
    			// The destinations change only when the file opens. On failure the previous
    			// outputs stay in place.
    			if (true == cotf.init(option)) {
      				Console.setOutput(cotf, appendNotOverwrite);
      				Console.setBCommandEcho(true);
    			} else {
    				returnString = new StringBuffer().append(" set output failure: is \"").append(option).append("\" a valid location?").toString();
    			}   				
			} else {
				returnString = new StringBuffer().append(" set output failure: \"").append(option).append("\" not recognised as valid location").toString();
			}   					
		}
		return returnString;
	}

	/**
	 * Removes output destination #n, numbered as "dis out" shows them.
	 */
	private String doRemOut(String option) {
		ConsoleOutput[] out = Console.getOutput();
		for (int i = 0; i < out.length; i++) {
			if (option.equals(String.valueOf(i))) {
				Console.removeOutput(i);
				notifyObservers(new StringBuffer().append(" output destination #").append(i).append(" (").append(out[i].toString()).append(") removed").toString());
				return null;
			}
		}
		return new StringBuffer().append(" remove output failure: \"").append(option).append("\" is not a destination shown by \"dis out\"").toString();
	}

	private String doSetVerboseMode(String command, CommandDetails details) {
		// An empty value reports the current mode. ON and OFF are case-insensitive. All messages
		// go through observers, so the result is always null.
		if (command.equals("")) {
			if (Console.getVerboseMode() == true) {
				notifyObservers("VERBOSE mode is currently set to ON");
			} else {
				notifyObservers("VERBOSE mode is currently set to OFF");
			}
			return null;	
		} else if (command.equalsIgnoreCase("ON")) {
			Console.setVerboseMode(true);
			notifyObservers("VERBOSE mode set to ON");
		} else if (command.equalsIgnoreCase("OFF")) {
			Console.setVerboseMode(false);
			notifyObservers("VERBOSE mode set to OFF");
		} else {
			notifyObservers(new StringBuffer().append("VERBOSE mode ").append(command).append(" not recognised").toString());
		}
		return null;	
	}

	private String doDisOut() {
		ConsoleOutput[] out = Console.getOutput();
		for (int i = 0; i < out.length; i++) {
			// Destinations are numbered from #0 in the Console's order.
			notifyObservers(new StringBuffer().append("#").append(i).append("  ").append(out[i].toString()).toString());
		} 
		return null;
	}

	public String checkCommandValidity(Command e) {
		return null;
	}
	
	// Returns true if the original input contains "<noun>=" (case-insensitive)
	private static boolean analyseOriginalInput(String original, String noun) {
		// The match may occur anywhere in the input and must have no space before '='. For noun
		// FOO, "set foo=" is true and "set foo = 1" is false.
		boolean found = false;
		if (noun != null) {
			String search = new StringBuffer()
			.append(noun.toUpperCase())
			.append("=").toString();
			
			if (-1 != original.toUpperCase().indexOf(search)) {found=true;}
		}
		return found;
	}
}

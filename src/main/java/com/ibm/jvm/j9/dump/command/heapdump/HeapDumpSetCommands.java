package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.j9.dump.command.CommandDetails;

import java.util.Observable;

/**
 * Handler for setting the parameters for the heapdump command
 *
 * 
 */
public class HeapDumpSetCommands extends HeapDumpAbstractCommand {

	public static final String VERB = "SET";
	
	public static final String DESC = "Sets control for heapdump command";
	
	/* Noun that this command responds */
	private static final String[] NOUNS = {"HEAPDUMP", "HEAPDUMPFORMAT", HeapDumpNetCommand.PORT_PROPERTY, HeapDumpNetCommand.HOST_PROPERTY };
		
	/**
	 * Actions for set commands, can be set heapdump file, format, port or host
	 */
	public static final HeapDumpSetCommandActions[] ACTIONS = {
	
		new HeapDumpSetCommandActions() {
			// Index 0 of ACTIONS pairs with NOUNS[0], HEAPDUMP. Any non-empty text is stored as
			// the file name without checking.
			public String commandAction(CommandDetails e, Observable console) {
				String rest = e.getRest();
				if (rest.equals("")) {
					return new StringBuffer()
					.append("Heapdump file is currently set to ")
					.append(HeapDumpConsole.getProperty(HeapDumpFileCommand.FILE_PROPERTY))
					.toString();
				}
				HeapDumpConsole.setProperty(HeapDumpFileCommand.FILE_PROPERTY, rest);
			    return new StringBuffer()
			    .append("Heapdump file is set to ")
			    .append(rest)
			    .toString();		
			}			
		},
		new HeapDumpSetCommandActions() {
			public String commandAction(CommandDetails e, Observable console) {
				String rest = e.getRest();
				String retString;
				if (rest.equals("")) {
					return new StringBuffer()
					.append("The current format for HeapDump is ")
					.append(HeapDumpConsole.getProperty("HEAPDUMPFORMAT"))
					.toString();
				}
					
				// The format name is matched case-insensitively and stored in canonical case. An
				// unknown name leaves both the format and the file name unchanged.
				if (rest.equalsIgnoreCase("Classic")) {
					HeapDumpConsole.setProperty("HEAPDUMPFORMAT", "Classic");
					// Reset the heapdump file name to the default for the new format
					HeapDumpConsole.setProperty(HeapDumpFileCommand.FILE_PROPERTY, HeapDumpUtil.getDefaultFileName());
					retString = "The HeapDump output is set to Classic";
				} else if (rest.equalsIgnoreCase("Portable")) {
					HeapDumpConsole.setProperty("HEAPDUMPFORMAT", "Portable");
					// Reset the heapdump file name to the default for the new format
					HeapDumpConsole.setProperty(HeapDumpFileCommand.FILE_PROPERTY, HeapDumpUtil.getDefaultFileName());
					retString = "The HeapDump output is set to Portable";
				} else {
					retString =  "Unknown Heapdump output type";
				}		
			    return retString;
			}			
		},
		new HeapDumpSetCommandActions() {
			public String commandAction(CommandDetails e, Observable console) {
				String rest = e.getRest();				
				if (rest.equals("")) {
					return new StringBuffer()
					.append("Heapdump Network output port is currently set to ")
					.append(HeapDumpConsole.getProperty(HeapDumpNetCommand.PORT_PROPERTY))
					.toString();
				}
				// Check the parameter is a valid integer
				try {
					// The value is parsed only to check that it is an integer. It is stored as
					// text, and getPort parses it again when it is used.
					Integer.parseInt(rest);
				} catch (NumberFormatException ne) {
					return "HD_PORT: Parameter is not a valid number";
				}
				HeapDumpConsole.setProperty(HeapDumpNetCommand.PORT_PROPERTY, rest );
			    return new StringBuffer()
			    .append("Heapump Network output port is now set to: ")
			    .append(rest).toString();			
			}			
		},
		new HeapDumpSetCommandActions() {
			public String commandAction(CommandDetails e, Observable console) {
				String rest = e.getRest();				
				if (rest.equals("")) {
					return new StringBuffer()
					.append("Heapdump Network Host is currently set to ")
					.append(HeapDumpConsole.getProperty(HeapDumpNetCommand.HOST_PROPERTY))
					.toString();
				}
				// The host is stored as given. Resolution happens only when action opens the
				// socket.
				HeapDumpConsole.setProperty(HeapDumpNetCommand.HOST_PROPERTY, rest);
			    return new StringBuffer()
			    .append("Heapdump Network Host is set to ")
			    .append(rest).toString();			
			}			
		}
	};	
	
	/**
	 * Each implementation handles the noun at the same index in NOUNS.
	 */
	interface HeapDumpSetCommandActions {
		String commandAction(CommandDetails e, Observable console);
	}

	/**
	 * Constructor
	 * 
	 * @param noun
	 * @param baseCommands
	 * @param console
	 */
	protected HeapDumpSetCommands(String noun, HeapDumpBaseCmds baseCommands, Observable console) {
		// Each instance is bound to a single noun from NOUNS.
		super(VERB, noun, baseCommands, console, DESC);
	}
	
	/**
	 * Construct Heapdump set commands with the same index as NOUNS[] and ACTIONS[]
	 * 
	 * @param baseCommands		  base command instance for validation and logging
	 * @param console		  Logger instance
	 * 
	 * @return HeapDumpSetCommands
	 */
	public static HeapDumpSetCommands[] getHeapDumpSetCommands(HeapDumpBaseCmds baseCommands, Observable console) {
		// One command per noun. NOUNS and ACTIONS must stay the same length and in the same order,
		// because action picks its handler by index.
		HeapDumpSetCommands[] commands = new HeapDumpSetCommands[NOUNS.length];
		for (int i=0; i<NOUNS.length; i++) {
			commands[i] = new HeapDumpSetCommands(NOUNS[i], baseCommands, console);
		}
		return commands;
	}

	/**
	 * @param e - CommandDetails
	 */
	public boolean checkUserInput(CommandDetails e) {
		// The verb and noun must match exactly in case here, while action compares nouns
		// case-insensitively.
		if (e.getVerb().equals(VERB)) {	
			for ( int i = 0; i < NOUNS.length; i++){
			   if (e.getNoun().equals(NOUNS[i])) {  
			       return true;
			   }
			}
		} 
		return (false);
	}

	/**
	 * The function to run the heapdump set command
	 * 
	 * @param e - details of the command
	 * 
	 * @return The Outcome of the command.
	 */
	public String action(CommandDetails e, Observable console) {
		// The noun names are appended until a match is found, so the full list, "HEAPDUMP
		// HEAPDUMPFORMAT HD_PORT HD_HOST ", appears only when nothing matches.
		StringBuffer buffer = new StringBuffer("Unknown settings: available settings are: ");
		for(int i = 0; i < NOUNS.length; i++) {
			buffer.append(NOUNS[i]);
			buffer.append(" ");
			if (e.getNoun().equalsIgnoreCase(NOUNS[i])) {
				return ACTIONS[i].commandAction(e, console);
			}
		}
		return buffer.toString();
	}

}

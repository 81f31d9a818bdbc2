package com.ibm.jvm.j9.dump.command;

/**
 * A command the console recognises: a verb, a noun ("*" or null for any noun) and the plugin
 * that runs it.
 *
 * @see com.ibm.jvm.j9.dump.command.CommandPlugin
 */
public class Command {
	private String verb;
	private String noun;
	private CommandPlugin plugin;
	private String description;

	/**
	 * The three flags are passed false by every caller and are not used.
	 */
	public Command(String verb, String noun, CommandPlugin plugin, boolean flag1, boolean flag2, boolean flag3, String description) {
		this.verb = verb;
		this.noun = noun;
		this.plugin = plugin;
		this.description = description;
	}

	public String getVerb() {
		return verb;
	}

	public String getNoun() {
		return noun;
	}

	public CommandPlugin getPlugin() {
		return plugin;
	}

	/**
	 * One line for the "cmds" list: verb, noun and description.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer(verb);
		if (null != noun) {buffer.append(" ").append(noun);}
		while (buffer.length() < 20) {buffer.append(" ");}
		return buffer.append(description).toString();
	}
}

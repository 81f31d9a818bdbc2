package com.ibm.jvm.j9.dump.command;

import java.util.Observable;

/**
 * A set of commands loaded into the console. Messages for the user are sent with
 * notifyObservers, which the console prints.
 */
public abstract class CommandPlugin extends Observable {

	/**
	 * Marks the plugin changed before notifying, so that every message reaches the console.
	 */
	public void notifyObservers(Object arg) {
		setChanged();
		super.notifyObservers(arg);
	}

	/**
	 * Runs a command.
	 *
	 * @param command -String command, its verb converted through the console's synonyms.
	 * @param originalCommand -String original user input, or null to use command.
	 * @return String message to print, null if nothing to print.
	 */
	public abstract String go(String command, String originalCommand);

	/**
	 * Called when the console ends; returns a message to print, or null.
	 */
	public abstract String cleanUp();

	public abstract Command[] getCommandSet();

	/**
	 * @return null if the command may run now, else the message to print instead.
	 */
	public abstract String checkCommandValidity(Command command);
}

package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.j9.dump.command.CommandDetails;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.util.Observable;
import java.util.zip.GZIPOutputStream;

/**
 * The heapdump network command, used to stream the heapdump content
 * to another program.
 * 
 *
 */
public class HeapDumpNetCommand extends HeapDumpAbstractCommand
{
	public static final String NOUN = "N"; 
	
	public static final String PORT_PROPERTY = "HD_PORT";
	
	public static final String HOST_PROPERTY = "HD_HOST";
	
	public static final int DEFAULT_PORT = 21179;
	
	public static final String DEFAULT_HOST = "localhost";
	
	private static final String DESC = "Writes a portable heapdump file to a host/port";
	
	/**
	 * Constructor
	 * 
	 * @param base - HeapDumpBaseCmds
	 * @param console - Console 
	 */
	public HeapDumpNetCommand(HeapDumpBaseCmds base, Observable console) {
		// Each construction resets host and port to the defaults, overwriting any values set
		// earlier.
		super(NOUN, base, console, DESC);
		HeapDumpConsole.setProperty(PORT_PROPERTY, "" + DEFAULT_PORT);
		HeapDumpConsole.setProperty(HOST_PROPERTY, DEFAULT_HOST);
	}

	/**
	 * @param e CommandDetails containing user input
	 */
	public boolean checkUserInput(CommandDetails e) 
	{
		return e.getNoun().equals(NOUN);

	}

	/**
	 * @return Heapdump Network host
	 */
	public String getHost() {
		return HeapDumpConsole.getProperty(HOST_PROPERTY);
	}
	
	/**
	 * @return heapdump network port
	 */
	public int getPort() {
		// A missing or non-numeric HD_PORT yields port 0. Parsing null also throws
		// NumberFormatException, so the connection attempt then fails and action reports "Heapdump
		// failed".
		int port = 0;
		try {
			port = Integer.parseInt(HeapDumpConsole.getProperty(PORT_PROPERTY));
		} catch(NumberFormatException e) {
			System.err.println("Network port is not set correctly");
		} 
		return port;
	}
	
	/**
	 * Main action for this command, used to start the dumping of the heap.
	 * 
	 * @param e - CommandDetails for this command
	 * @param console - To write out the output of the command
	 * @return String - the outcome of the command
	 */
	public String action(CommandDetails e, Observable console) 
	{
		HeapDumpStats stats = null;
		
		// Host and port are read again for each use, so a "set" between commands takes effect on
		// the next dump.
		console.notifyObservers(new StringBuffer()
		.append("Now dumping heapdump to host:")
		.append(getHost())
		.append(" port:")
		.append(getPort())
		.toString());
		
		console.notifyObservers("\n");
		
		try {
			// Portable output goes over the raw socket. Classic output gets a plain header line
			// followed by gzip data.
			if (HeapDumpUtil.isPortableDump()) {
				console.notifyObservers("Writing HeapDump in Portable Format");
				stats = HeapDumpUtil.doPortableHeapDump(getNetworkOutputStream(getHost(), getPort()));
			} else {
				console.notifyObservers("Writing HeapDump in Classic Format");
				stats = HeapDumpUtil.doClassicHeapDump(getNetworkPrintWriter(getHost(), getPort()));				
			}
		} catch (Exception e1) {
			console.notifyObservers("Error writing heap dump: ");
			StringWriter errWriter = new StringWriter();
			PrintWriter pw = new PrintWriter(errWriter);
			e1.printStackTrace(pw);
			console.notifyObservers(errWriter.toString());
			return "Heapdump failed";
		}
		
		// If stats is null, this throws outside the try block.
		if(stats.errorsOccurred()) {
			return new StringBuffer()
			.append("Number of Object processed = ")
			.append(stats.getNumberOfObjects()).append(", Number of Errors: ")
			.append(stats.getNumberOfErrors())
			.append("\n Heapdump Complete with Errors")
			.toString();				
		} else {
			return new StringBuffer()
			.append("Number of Object processed = ")
			.append(stats.getNumberOfObjects())
			.append("\n Heapdump Successful")
			.toString();
		}
		
	}
	
	private OutputStream getNetworkOutputStream(String host, int port) throws IOException {
		Socket dest = new Socket(host, port);		
		return dest.getOutputStream();
	}
	
	// Sends a plain-text format header, then returns a gzip-compressed writer on the same stream
	private PrintWriter getNetworkPrintWriter(String host, int port) throws IOException  {
		OutputStream outputStream = getNetworkOutputStream(host, port);
		PrintWriter pw = new PrintWriter(outputStream);
		// println uses the platform line separator, so the receiver must accept either line
		// ending.
		pw.println("// FORMAT=.txt.gz");
		// The flush is required. Later writes bypass pw, so without it the buffered header would
		// never reach the socket ahead of the gzip data.
		pw.flush();
		outputStream = new GZIPOutputStream(outputStream);
		BufferedOutputStream bos = new BufferedOutputStream(outputStream);
		return new PrintWriter(bos);
	}
}

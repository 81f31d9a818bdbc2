package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.j9.dump.command.CommandDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Observable;
import java.util.zip.GZIPOutputStream;

/**
 * Handler to write the current heap dump to file.
 *
 * This class matches the command syntax in the form "f" and writes
 * out the dump to disk. If no file name is set, a default file name is used.
 * The File Name can be changed by using the "set heapdump <Filename>"
 * command. File names ending in ".gz" are written compressed.
 *
 */
public class HeapDumpFileCommand extends HeapDumpAbstractCommand 
{
	/* Noun that this command responds to */
	public static final String NOUN = "F"; 

	/* properties set by this object */
	public static final String FILE_PROPERTY = "HEAPDUMPFILE";	
	
	public static final String GZIP_EXTENSION = ".gz";
	
	private static final String DESC = "Writes a portable heapdump file to disk";
	
	public HeapDumpFileCommand(HeapDumpBaseCmds base, Observable console) {
		super(NOUN, base, console, DESC);
	}

	/**
	 * @param e command details passed by the command console
	 * 
	 * @return TRUE if this commandHandler supports the specified command noun
	 */ 
	public boolean checkUserInput(CommandDetails e) 
	{
		return e.getNoun().equals(NOUN);
	}

	/**
	 * Main action for this command, writes the heapdump to the specified file
	 * 
	 * @param e - CommandDetails for the command
	 * 
	 * @return String - the outcome of the command
	 */
	public String action(CommandDetails e, Observable console) 
	{
		// An unset or empty property falls back to the default name.
		String heapdumpFile = HeapDumpConsole.getProperty(FILE_PROPERTY);
		
		if(heapdumpFile == null || heapdumpFile.equals("")){
			heapdumpFile = HeapDumpUtil.getDefaultFileName();
		}
		
		File heapdumpFileLocation = new File(heapdumpFile);
		console.notifyObservers(new StringBuffer()
		.append("Now dumping heapdump file ")
		.append(heapdumpFileLocation.getAbsolutePath())
		.toString());
		
		console.notifyObservers("\n");

		HeapDumpStats stats = null;
		
		try {
			// The file is created before the format is chosen. The ".gz" test is case-sensitive,
			// so "dump.GZ" is written uncompressed.
			OutputStream outputStream = new FileOutputStream(heapdumpFile);
			if(heapdumpFile.endsWith(GZIP_EXTENSION)) {
				 console.notifyObservers("Writing Compressed Heapdump\n");
				 outputStream = new GZIPOutputStream(outputStream);
			}
			if (HeapDumpUtil.isPortableDump()) {
				console.notifyObservers("Writing Heapdump in Portable Format");
				stats = HeapDumpUtil.doPortableHeapDump(outputStream);
			} else {
				console.notifyObservers("Writing Heapdump in Classic Format");
				OutputStreamWriter writer = new OutputStreamWriter(outputStream);
				stats = HeapDumpUtil.doClassicHeapDump(writer);				
			}
			// If stats is null here, the NullPointerException is caught below and the result is
			// "Heapdump failed".
			if(stats.errorsOccurred()) {
				console.notifyObservers(new StringBuffer()
				.append("Heapdump complete with errors, number of objects processed = ")
				.append(stats.getNumberOfObjects())
				.append(", number of errors: ")
				.append(stats.getNumberOfErrors())
				.toString());
			} else {
				console.notifyObservers(new StringBuffer()
				.append("Heapdump complete, number of objects processed = ")
				.append(stats.getNumberOfObjects())
				.toString());
			}
		} catch (Exception e1) {
			console.notifyObservers("Error writing Heapdump: ");
			// The full stack trace goes to the observers, and the caller only sees "Heapdump
			// failed".
			StringWriter errWriter = new StringWriter();
			PrintWriter pw = new PrintWriter(errWriter);
			e1.printStackTrace(pw);
			console.notifyObservers(errWriter.toString());
			return "Heapdump failed";
		}
		
		if(stats != null) {
			if(stats.errorsOccurred()) {
				return "Heapdump complete with errors";
			} else {
				return "Heapdump successful";
			}
		} else {
			return "Heapdump failed";
		}
	}
}

/*
 * Runs the heap dump commands through the console and checks their settings and both destinations:
 * a file with "hd f" and a socket with "hd n". The console starts once on a copy of the sample
 * dump, and the portable and classic outputs are read back to check their leading bytes and
 * counts. Each test sets the format it needs before dumping, because all tests share the console's
 * settings.
 */
package com.ibm.jvm.j9.dump.command.heapdump;

import static com.ibm.jvm.j9.dump.TestConsole.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.jvm.j9.dump.TestConsole;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The heap dump commands on a copy of the sample dump, as typed.
 */
public class HeapDumpCommandsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File dump;

	@BeforeClass
	public static void startConsole() throws Exception {
		// Uses a copy because the default heap dump file is written next to the dump, as the
		// ".txt.gz" and ".phd.gz" paths below show.
		dump = new File(tmp.getRoot(), "sample.dmp");
		Files.copy(new File("stubs/sample.dmp").toPath(), dump.toPath());
		TestConsole.start(dump.getPath());
	}

	@Test
	public void settingsShowTheirValuesAndRefuseBadOnes() {
		run("set hd_port 4000");
		// A port that is not a number is refused, and the earlier 4000 is kept.
		assertTrue(run("set hd_port ten").contains("HD_PORT: Parameter is not a valid number"));
		assertTrue(run("set hd_port").contains("set to 4000"));
		run("set hd_host loopback");
		assertTrue(run("set hd_host").contains("set to loopback"));
		assertTrue(run("set heapdumpformat pdf").contains("Unknown Heapdump output type"));
		run("set heapdumpformat classic");
		// With no file set, the heap dump path is the dump path plus the extension for the format,
		// here ".txt.gz" for classic.
		assertTrue(run("set heapdump").contains(dump.getPath() + ".txt.gz"));
		assertTrue(run("set heapdumpformat").contains("is Classic"));
	}

	@Test
	public void hdFWritesThePortableDumpToTheDefaultFile() throws Exception {
		run("set heapdumpformat portable");
		String shown = run("hd f");
		// The sample dump holds 21 objects.
		assertTrue(shown.contains("Heapdump complete, number of objects processed = 21"));
		assertTrue(shown.contains("Heapdump successful"));
		InputStream in = new GZIPInputStream(new FileInputStream(dump.getPath() + ".phd.gz"));
		// The file is gzip-compressed and starts with a string written in UTF form.
		assertEquals("portable heap dump", new DataInputStream(in).readUTF());
		in.close();
	}

	@Test
	public void hdNStreamsTheClassicDumpToTheHostAndPort() throws Exception {
		// Port 0 picks a free port; the socket is bound to loopback with a backlog of 1 and takes
		// a single connection.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		Thread receiver = new Thread(() -> {
			try (Socket socket = server.accept()) {
				// Reads until the sender closes the connection, so all the data is in "received"
				// once the thread ends.
				received.write(readAll(socket.getInputStream()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		receiver.start();
		run("set hd_host 127.0.0.1");
		run("set hd_port " + server.getLocalPort());
		run("set heapdumpformat classic");
		assertTrue(run("hd n").contains("Number of Object processed = 21\n Heapdump Successful"));
		// The timeout of 10000 ms stops a silent sender from hanging the test.
		receiver.join(10000);
		server.close();

		byte[] data = received.toByteArray();
		// The stream starts with a plain-text line naming the format, and the gzip data follows it
		// directly.
		String header = "// FORMAT=.txt.gz\n";
		assertEquals(header, new String(data, 0, header.length()));
		ByteArrayInputStream gzip = new ByteArrayInputStream(data, header.length(), data.length - header.length());
		String classic = new String(readAll(new GZIPInputStream(gzip)));
		assertTrue(classic.startsWith("// Version: JRE 1.8.0"));
		assertTrue(classic.contains("// EOF:  Total 'Objects',Refs(null) : 21,"));
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The loop ends when read returns -1 at end of stream.
		for (int n; (n = in.read(buffer)) > 0;) {out.write(buffer, 0, n);}
		return out.toByteArray();
	}
}

/*
 * Runs the server as a separate JVM whose scan results come from a plist file the test rewrites,
 * then checks what it prints and what it sends over sockets. Each test calls start first, which
 * sets the scan, out and err paths that writeScan, awaitOutput and output rely on, and stop kills
 * the process afterwards. A frame is a 4-byte big-endian byte count followed by 7-byte records,
 * each a 6-byte BSSID and one signed RSSI byte. Waits poll until WAIT_MS runs out rather than
 * sleeping for a fixed time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Starts the real server in a child JVM, its scans answered by the airport stand-in (stubs/airport,
 * linked where the server runs it) from the file that AIRPORT_SCAN names, and talks to it over
 * plain sockets.
 */
public class WlanServerTest {

	/**
	 * Upper bound for every poll, connect retry and socket read timeout.
	 */
	private static final long WAIT_MS = 10000;
	private static final String ERROR = "Error in processing output from airport utility";
	private static final String NETWORK_A = network("0:1a:2b:3c:4d:5e", -52);
	private static final String NETWORK_B = network("a4:b1:c2:d3:e4:f5", -71);
	/**
	 * Length 7 is one record; the first octet "0" of the BSSID becomes byte 0x00, and -52 is the
	 * RSSI as one signed byte.
	 */
	private static final byte[] FRAME_A = { 0, 0, 0, 7, 0, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e, -52 };
	private static final byte[] FRAME_B = { 0, 0, 0, 7, (byte) 0xa4, (byte) 0xb1, (byte) 0xc2, (byte) 0xd3,
			(byte) 0xe4, (byte) 0xf5, -71 };

	/**
	 * Chosen when the test object is built, so each test gets its own port.
	 */
	private final String port = String.valueOf(freePort());
	private Process server;
	private Path scan;
	private Path out;
	private Path err;

	@Test
	public void streamsEachScanToEveryClient() throws Exception {
		start(plist(NETWORK_A, NETWORK_B), "-p", port, "-t", "50");
		try (Socket first = connect(); Socket second = connect()) {
			// Two records make a count of 14 and 18 bytes in all; the records are copied from the
			// constants without their 4-byte prefixes, in scan order.
			byte[] expected = ByteBuffer.allocate(18).putInt(14).put(FRAME_A, 4, 7).put(FRAME_B, 4, 7).array();
			assertArrayEquals(expected, readFrame(first));
			assertArrayEquals(expected, readFrame(second));
			awaitOutput("We have 2 client(s) connected.");
		}
	}

	@Test
	public void helpAfterAnotherFlagPrintsArgumentsAndExits() throws Exception {
		// -h comes after another flag to show that it is still honoured when it is not first.
		start(plist(), "-t", "50", "-h");
		assertTrue(server.waitFor(WAIT_MS, TimeUnit.MILLISECONDS));
		assertEquals(1, server.exitValue());
		assertTrue(new String(Files.readAllBytes(err), StandardCharsets.UTF_8).contains("Possible arguments are:"));
		assertFalse(output().contains("Scanning with"));
	}

	@Test
	public void scansOnlyWithClientsAndCarriesOnAfterFailedOrEmptyScans() throws Exception {
		// An unparsable scan file makes every scan fail, so the error line marks that a scan ran.
		start("not a plist", "-p", port, "-t", "50");
		awaitOutput("Scanning with");
		Thread.sleep(700); // past the 500 ms idle wait: a scan now would print the error line
		assertFalse(output().contains(ERROR));
		try (Socket client = connect()) {
			awaitOutput(ERROR);
			client.setSoTimeout(500);
			// The second scan holds a valid network next to a BSSID with only three octets; no
			// frame at all is expected, not even one for the valid entry.
			for (String next : new String[] { plist(), plist(NETWORK_A, network("0:1a:2b", -60)) }) {
				writeScan(next);
				try {
					fail("received byte " + client.getInputStream().read());
				} catch (SocketTimeoutException expected) {
					// no frame from a failed scan, an empty one, or one with a bad BSSID
				}
			}
			writeScan(plist(NETWORK_A));
			// A valid scan must now produce a frame, so the long timeout comes back.
			client.setSoTimeout((int) WAIT_MS);
			assertArrayEquals(FRAME_A, readFrame(client));
		}
	}

	@Test
	public void keepsServingTheOtherClientAfterOneDisconnects() throws Exception {
		start(plist(NETWORK_A), "-p", port, "-t", "50");
		try (Socket staying = connect()) {
			try (Socket leaving = connect()) {
				awaitOutput("We have 2 client(s) connected.");
			}
			awaitOutput("Client disconnected!\nWe have 1 client(s) connected.");
			writeScan(plist(NETWORK_B));
			long end = System.currentTimeMillis() + WAIT_MS;
			// Frames from the earlier scan may still be queued, so frames are read and skipped
			// until one matches the new scan; each read can block for up to WAIT_MS.
			while (!Arrays.equals(FRAME_B, readFrame(staying))) {
				assertTrue("no frame of the new scan", System.currentTimeMillis() < end);
			}
		}
	}

	@After
	public void stop() {
		if (server != null) {
			server.destroyForcibly();
		}
	}

	private void start(String scanContent, String... args) throws Exception {
		Path dir = Files.createTempDirectory("wlanserver");
		scan = dir.resolve("scan.plist");
		out = dir.resolve("out");
		err = dir.resolve("err");
		writeScan(scanContent);
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "WlanServer"));
		command.addAll(Arrays.asList(args));
		// Output goes to files so that awaitOutput can read it again while the process runs.
		ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile());
		builder.environment().put("AIRPORT_SCAN", scan.toString());
		server = builder.start();
	}

	/** Replaces the scan file in one step, so the stand-in never prints a half-written one. */
	private void writeScan(String content) throws IOException {
		// The temp file sits in the same directory as the target, so the move is a rename on one
		// file system.
		Path next = Files.createTempFile(scan.getParent(), "scan", ".tmp");
		Files.write(next, content.getBytes(StandardCharsets.UTF_8));
		Files.move(next, scan, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private Socket connect() throws Exception {
		long end = System.currentTimeMillis() + WAIT_MS;
		// The child JVM needs time to start listening, so refused connections are retried every 20
		// ms until WAIT_MS has passed.
		while (true) {
			try {
				Socket socket = new Socket("localhost", Integer.parseInt(port));
				socket.setSoTimeout((int) WAIT_MS);
				return socket;
			} catch (ConnectException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(20);
			}
		}
	}

	private void awaitOutput(String text) throws Exception {
		long end = System.currentTimeMillis() + WAIT_MS;
		while (!output().contains(text)) {
			assertTrue("no \"" + text + "\" in:\n" + output(), System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private String output() throws IOException {
		return new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
	}

	private static byte[] readFrame(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		int length = in.readInt();
		// A count that is not a multiple of 7, or that is 700 or more, points to a misaligned
		// stream; checking it first stops a huge array from being allocated.
		assertTrue("not a byte count of 7-byte records: " + length, length % 7 == 0 && length < 700);
		byte[] frame = new byte[4 + length];
		// The prefix is written back so that the result can be compared with whole frames such as
		// FRAME_A.
		ByteBuffer.wrap(frame).putInt(length);
		in.readFully(frame, 4, length);
		return frame;
	}

	private static String plist(String... networks) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><array>" + String.join("", networks)
				+ "</array></plist>\n";
	}

	private static String network(String bssid, int rssi) {
		return "<dict><key>BSSID</key><string>" + bssid + "</string><key>RSSI</key><integer>" + rssi
				+ "</integer><key>SSID_STR</key><string>lab</string></dict>";
	}

	private static int freePort() {
		// Binding to port 0 lets the system pick a free port; the socket is closed again so the
		// server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.ParserConfigurationException;

import network.ClientListener;
import network.DataSender;

import org.xml.sax.SAXException;

/**
 * Runs an airport scan, frames the result as a 4-byte big-endian length plus 7-byte records
 * (6-byte BSSID, 1-byte RSSI), and hands it to the sender thread, scanning only while at least one
 * client is connected.
 */
public class WlanServer {

	/**
	 * Path and utility name are declared further down; static initialization order needs them to
	 * be compile-time constants.
	 */
	private static final String OSX_COMMAND = WlanServer.AIRPORT_PATH + WlanServer.AIRPORT_UTIL + " -s -x";

	/**
	 * First launch.
	 */
	public static void main(String[] args) {

		System.out.println(welcome);
		new WlanServer(args);

	}

	/**
	 * Parse the incoming parameters as shown in the help function.
	 */
	private void parseArguments(String[] args) {
		boolean help = false;
		// Arguments are read in pairs, so a flag that takes a value must be followed by it;
		// unknown flags are skipped together with the next token.
		for (int i = 0; i < args.length; i = i + 2) {
			switch (args[i]) {
			case "-p":
				// A missing value throws ArrayIndexOutOfBoundsException, and a non-numeric one
				// throws NumberFormatException.
				port = Integer.parseInt(args[i + 1]);
				break;
			case "-t":
				timeout = Integer.parseInt(args[i + 1]);
				break;
			case "-h":
				help = true;
				break;
			}
		}
		// Help is checked only after every argument is parsed, so -h wins no matter where it
		// appears.
		if (help) {
			System.err.println(arguments);
			System.exit(1);
		}
		System.out.println("Scanning with a timeout of " + timeout + " ms.");
	}

	/**
	 * Start the server.
	 * 
	 */
	public WlanServer(String[] args) {
		// Start by parsing the received arguments
		parseArguments(args);

		// Initialize the client connection queue
		LinkedBlockingQueue<byte[]> messageQueue = new LinkedBlockingQueue<byte[]>();
		// The synchronized wrapper allows adds from the listener thread and removes from the
		// sender thread; iteration still needs its lock.
		List<Socket> clientList = Collections.synchronizedList(new ArrayList<Socket>());

		// Start the thread which accepts new clients
		Thread clientListener = new Thread(new ClientListener(port, clientList));
		clientListener.start();

		// Start the thread which sends data to clients
		Thread dataSender = new Thread(new DataSender(clientList, messageQueue));
		dataSender.start();

		// Never returns, so the constructor keeps the main thread as the scan loop.
		while (true) {
			if (!clientList.isEmpty()) {
				try {
					byte[] message = getWlanData();
					// A frame of exactly 4 bytes is header only (no networks, or a failed scan),
					// so it is never queued.
					if (message.length > 4) {
						messageQueue.put(message); // Only queue up the message if it has WLAN data in it
					}
					// The delay follows each scan, so the interval is the scan time plus the
					// timeout.
					Thread.sleep(timeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				// If we don't have any clients, don't waste resources, but wait a little
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Expects six colon-separated hex groups; fewer groups throw ArrayIndexOutOfBoundsException,
	 * which the scan's catch handles like any other bad output.
	 */
	private byte[] macStringtoBytes(String mac) {
		String[] splits = mac.split(":");
		byte[] ret = new byte[6];
		for (int i = 0; i < 6; i++) {
			ret[i] = (byte) (Integer.parseInt(splits[i], 16) & 0xFF);
		}

		return ret;
	}

	/**
	 * Big-endian (network byte order): 21 becomes 00 00 00 15.
	 */
	private byte[] intToBytes(int number) {
		byte[] ret = new byte[4];
		ret[0] = (byte) ((number >> 24) & 0xFF);
		ret[1] = (byte) ((number >> 16) & 0xFF);
		ret[2] = (byte) ((number >> 8) & 0xFF);
		ret[3] = (byte) ((number) & 0xFF);
		return ret;
	}

	/**
	 * The meat of the application. This function directly queries airport,
	 * parses the output and returns it to be deployed to the clients.
	 * 
	 * @return a byte[] array with data in this structure: - length (4 bytes) -
	 *         MAC1 (6bytes) + SS1 (1 byte) - MAC2 (6bytes) + SS2 (1 bytes) -
	 *         ...
	 */
	private byte[] getWlanData() {

		ByteArrayOutputStream macs = new ByteArrayOutputStream();
		// Just write in the first four zeroes.
		macs.write(0);
		macs.write(0);
		macs.write(0);
		macs.write(0);

		int macCounter = 0;

		try {
			Process proc = Runtime.getRuntime().exec(OSX_COMMAND);

			// ByteArrayOutputStream as middleman for the heavy duty
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			ReadableByteChannel inputChannel = Channels.newChannel(proc.getInputStream());
			WritableByteChannel outputChannel = Channels.newChannel(bytes);
			ByteBuffer buf = ByteBuffer.allocateDirect(1024);
			// Drains stdout while the process runs, so it cannot block on a full pipe, and reads
			// all of it: the loop ends only at the end of the stream.
			while (inputChannel.read(buf) > 0) {
				buf.flip();
				outputChannel.write(buf);
				buf.clear();
			}

			proc.waitFor();

			NSArray rootArray = (NSArray) PropertyListParser.parse(new ByteArrayInputStream(bytes.toByteArray()));

			for (NSObject ap : rootArray.getArray()) {
				NSDictionary dict = (NSDictionary) ap;
				String MAC = (String) dict.get("BSSID").toJavaObject();
				// RSSI is negative dBm; the cast to byte keeps the value as long as it fits in
				// -128..127.
				int SS = (int) dict.get("RSSI").toJavaObject();
				byte[] b_mac = macStringtoBytes(MAC);
				byte rssi = (byte) SS;

				/*
				 * Write down the MAC + signal strength
				 */
				macs.write(b_mac);
				macs.write(rssi);
				macCounter++;
			}
		} catch (InterruptedException | ParseException | PropertyListFormatException | ParserConfigurationException
				| SAXException | IOException | NullPointerException | ClassCastException | IllegalArgumentException
				| IndexOutOfBoundsException e) {
			System.out.println("Error in processing output from airport utility, nothing to see here. Carrying on.");
			macCounter = 0; // in case we got here because of an error
			// Drops any records written before the failure so the header count and the body stay
			// consistent; the frame becomes header only.
			macs.reset();
			// Keep room for the length header
			macs.write(0);
			macs.write(0);
			macs.write(0);
			macs.write(0);

		}

		// Put the number of bytes we gathered as a 4-bytes int at the start of
		// the array.
		byte[] ret = macs.toByteArray();
		// The header holds the byte count, not the record count: 3 access points give 3 * 7 = 21,
		// so the frame is 4 + 21 = 25 bytes long.
		byte[] temp = intToBytes(macCounter * 7);
		ret[0] = temp[0];
		ret[1] = temp[1];
		ret[2] = temp[2];
		ret[3] = temp[3];

		return ret;
	}

	/**
	 * Constants
	 */
	private static final String AIRPORT_PATH = "/System/Library/PrivateFrameworks/Apple80211.framework/Versions/Current/Resources/";
	private static final String AIRPORT_UTIL = "airport";
	private int port = 2548;
	private int timeout = 3000;

	private static String welcome = "*********************************************\n"
			+ "*             EXAMPLE WIFI LAB              *\n"
			+ "*           WLAN Server for OS X            *\n" + "*                Version 1.0                *\n"
			+ "*********************************************";

	private String arguments = "Possible arguments are:\n" + "-p port\t\tChanges the port the server listens on.\n"
			+ "-t timeout\tSets the timeout between scans in milliseconds (be carefull!).\n"
			+ "-h\t\tThis help information.";

}

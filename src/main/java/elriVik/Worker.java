/*
 * Handles one client socket on its own thread: reads a single command line, splits it into tokens
 * and, when there are more than two, passes the ebox address, relay and on/off word to a
 * MessengerSender. After that sender reports quit, the switch is stored through SendDataToSQL as
 * an "RLY" line. The database connection, opened only on that path, and the socket are closed in
 * the finally block whatever happened.
 */
package elriVik;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import org.osgi.framework.BundleContext;

class Worker extends Thread {

	Socket sock;

	Thread thisThread;

	BundleContext bc;

	Log log;

	DataInputStream in;

	SendDataToSQL sendToEntrak;

	Worker(Socket s, BundleContext b, Log lg) {
		sock = s;
		bc = b;
		log = lg;
	}

	public void run() {
		thisThread = Thread.currentThread();
		log.info("Socket accepted." + "Thread running:"
				+ Thread.currentThread()); // debug
		String[] tokens;
		String command;

		try {
			String[] ebox_address;
			MessengerSender ms = new MessengerSender(bc, log);
			in = new DataInputStream(sock.getInputStream());

			BufferedReader br = new BufferedReader(new InputStreamReader(in));

			command = br.readLine();
			// If the peer closes without sending a line, readLine gives null, parse throws a
			// NullPointerException and the catch below only prints it.
			tokens = parse(command);
			log.info("command received: " + command); // debug
			
			/**
			 * send turn on/turn off command.
			 * tokens: ebox address, relay, on/off
			 */
			if (tokens.length > 2) {
				ms.sendMsg(tokens[0], tokens[1], tokens[2]); 

				// block this thread waiting for run() termination
				while (ms.quit == false) {
				}
				ms.stopThread();
				ms = null;
				// record the switch operation in the database
				sendToEntrak = new SendDataToSQL(log);
				// Dots and at-signs come back as tokens of their own, so "a.b@c" gives [a, ., b,
				// @, c] and index 2 is "b".
				ebox_address = parseEboxAddress(tokens[0]); //split ebox_address into its parts
				String ebox_id = ebox_address[2]; //get ebox_id
				String switch_status = "0";
				// Any word other than "on", in any case, is stored as status "0".
				if(tokens[2].equalsIgnoreCase("on")){
					switch_status="1";
				}
				// currentTime already holds a space, so the line reads "RLY yyyy-MM-dd HH:mm:ss
				// relay status".
				sendToEntrak.sendData(ebox_id, "RLY "+currentTime()+" "+tokens[1]+" "+switch_status);

				log.info(ebox_id+" "+"RLY"+" "+currentTime()+""+tokens[1]+" "+tokens[2]);
				ebox_address = null;
				switch_status = null;
			}

			tokens = null;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Null unless the switch branch ran, so short commands open no database connection.
			if (sendToEntrak != null) {
				sendToEntrak.closeConnection();
			}
			try {
				sock.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		thisThread = null;

	}

	// split ebox_address into tokens
	String[] parseEboxAddress(String line) {
		// The true flag returns delimiters, which lets quote characters be seen and text between
		// matching quotes be kept whole.
		StringTokenizer st = new StringTokenizer(line, " .@'\"", true);
		Vector tokens;
		tokens = new Vector();

		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.equals("'") || token.equals("\"")) {
				StringBuffer sb = new StringBuffer();
				String end = token;
				while (st.hasMoreTokens()) {
					token = st.nextToken();
					if (token.equals(end)) {
						break;
					}
					sb.append(token);
				}
				tokens.addElement(sb.toString());
			} else {
				token = token.trim();
				if (token.length() > 0)
					tokens.addElement(token);
			}
		}
		String[] result = new String[tokens.size()];
		tokens.copyInto(result);
		return result;
	}

	// split the received command into tokens
	String[] parse(String line) {
		// Punctuation delimiters become tokens, so "x=1" gives [x, =, 1] and already passes the
		// length check; an unclosed quote takes everything to the end of the line.
		StringTokenizer st = new StringTokenizer(line,
				" \t=#[]{}()|<>,'\"", true);
		Vector tokens;
		tokens = new Vector();

		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.equals("'") || token.equals("\"")) {
				StringBuffer sb = new StringBuffer();
				String end = token;
				while (st.hasMoreTokens()) {
					token = st.nextToken();
					if (token.equals(end)) {
						break;
					}
					sb.append(token);
				}
				tokens.addElement(sb.toString());
			} else {
				token = token.trim();
				if (token.length() > 0)
					tokens.addElement(token);
			}
		}
		String[] result = new String[tokens.size()];
		tokens.copyInto(result);
		return result;
	}
	
	/**
	 * gets current UTC time as yyyy-MM-dd HH:mm:ss
	 */
	String currentTime(){
		// A new formatter is made per call, so no SimpleDateFormat is shared between worker
		// threads.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date now = new Date();
		return formatter.format(now);
	}
}

/*
 * Sends one line of address, relay and state, joined by spaces, to the host and port in the
 * elriVik.messenger properties, on its own thread. sendMsg can run only once per instance, since
 * Thread.start throws on a second call; stopThread closes the socket if run has opened it.
 */
package elriVik;

import java.io.PrintWriter;
import java.net.Socket;

import org.osgi.framework.BundleContext;

/**
 * sends one switch command to the ebox messenger, which passes it on to the ebox
 */
class MessengerSender extends Thread {

	BundleContext bc;

	Log log;

	String message;

	Socket sock;

	volatile boolean quit = false;

	MessengerSender(BundleContext b, Log lg) {
		bc = b;
		log = lg;
	}

	void sendMsg(String address, String relay, String state) {
		message = address + " " + relay + " " + state;
		start();
	}

	public void run() {
		try {
			sock = new Socket(bc.getProperty("elriVik.messenger.host"),
					Integer.parseInt(bc.getProperty("elriVik.messenger.port")));
			// Autoflush makes println push the line out at once.
			PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
			out.println(message);
			log.info("message sent to messenger: " + message);
		} catch (Exception e) {
			log.error("Couldn't send message to messenger: " + e.getMessage());
		} finally {
			// Set whether or not the send worked.
			quit = true;
		}
	}

	void stopThread() {
		try {
			if (sock != null) {
				sock.close();
			}
		} catch (Exception e) {
			log.error(" tried to close messenger socket : " + e.getMessage());
		}
	}
}

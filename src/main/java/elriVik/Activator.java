/*
 * Opens a server socket on the port in the elriVik.port property and gives each accepted
 * connection its own Worker thread. Each Worker gets the bundle context and one shared Log; stop
 * closes the socket.
 */
package elriVik;

import java.io.IOException;
import java.net.ServerSocket;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * listens on elriVik.port and serves each connection with a Worker
 */
public class Activator implements BundleActivator {

	ServerSocket server;

	public void start(final BundleContext bc) throws Exception {
		final Log log = new Log();
		server = new ServerSocket(Integer.parseInt(bc.getProperty("elriVik.port")));
		new Thread() {
			public void run() {
				try {
					while (true) {
						new Worker(server.accept(), bc, log).start();
					}
				} catch (IOException e) {
					// accept throws once stop has closed the socket, which ends this loop and the
					// thread.
					log.info("server socket closed");
				}
			}
		}.start();
	}

	public void stop(BundleContext bc) throws Exception {
		server.close();
	}
}

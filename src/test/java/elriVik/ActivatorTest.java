/*
 * Starts an Activator inside an embedded Felix framework and sends it switch lines as a client.
 * Its port is a free local port, and a local server socket plays the messenger. Each command must
 * reach that socket unchanged and be recorded in the operation table, and no database connection
 * opened during the test may still exist afterwards.
 */
package elriVik;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Test;
import org.osgi.framework.launch.Framework;

public class ActivatorTest {

	/**
	 * Waits up to ten seconds for end of stream, so send returns only after the other side has
	 * closed the connection; a timeout throws and fails the test.
	 */
	static void send(int port, String line) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			new PrintWriter(s.getOutputStream(), true).println(line);
			s.setSoTimeout(10000);
			assertEquals(-1, s.getInputStream().read()); // the worker closes the connection
		}
	}

	/**
	 * Takes one connection from the messenger socket and returns its first line; the ten second
	 * accept timeout set in the test applies here.
	 */
	static String received(ServerSocket messenger) throws Exception {
		try (Socket s = messenger.accept()) {
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		}
	}

	/** first column of the first row of sql for the parameters */
	static String value(String sql, String... params) throws Exception {
		try (Connection c = DriverManager.getConnection(SendDataToSQLTest.URL); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	public void switchCommandReachesMessengerAndIsRecorded() throws Exception {
		SendDataToSQLTest.delete("operation", "ref", "trelay");
		ServerSocket messenger = new ServerSocket(0);
		messenger.setSoTimeout(10000);
		// Binding port 0 lets the system pick a free port, which is then released so the Activator
		// can bind it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Map<String, String> props = new HashMap<String, String>();
		props.put("elriVik.port", "" + port);
		props.put("elriVik.messenger.host", "127.0.0.1");
		props.put("elriVik.messenger.port", "" + messenger.getLocalPort());
		props.put("org.osgi.framework.storage", "target/felix-test");
		props.put("org.osgi.framework.storage.clean", "onFirstInit");
		Framework framework = new FrameworkFactory().newFramework(props);
		framework.start();
		Activator activator = new Activator();
		activator.start(framework.getBundleContext());
		try {
			// Connection ids grow with each new connection, so a connection opened after this
			// point has a larger id than this one.
			String before = value("SELECT CONNECTION_ID()");
			// An empty line must still get its connection closed, or send times out.
			send(port, "");
			send(port, "ebox@trelay.home 3 on");
			assertEquals("ebox@trelay.home 3 on", received(messenger));
			send(port, "ebox@trelay.home 4 OFF");
			assertEquals("ebox@trelay.home 4 OFF", received(messenger));
			// "on" is expected as value 1 and "OFF" as 0 under code RLY, with the ref taken from
			// the part of the address before the @. Only rows written within 60 seconds of UTC now
			// count.
			assertEquals(Arrays.asList("trelay RLY 3 1", "trelay RLY 4 0"), SendDataToSQLTest.rows(
					"SELECT CONCAT_WS(' ', ref, op_code, op_item, value) FROM operation WHERE ref = ?"
							+ " AND ABS(TIMESTAMPDIFF(SECOND, datetime, UTC_TIMESTAMP())) < 60 ORDER BY op_item", "trelay", 2));
			// The sleep gives the server time to remove closed connections from the process list
			// before the count.
			Thread.sleep(200); // the workers closed their database connections, let the server end them
			// Counts connections newer than before, leaving out this query's own connection; any
			// left open by the workers makes the count nonzero.
			assertEquals("0", value("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE ID > ? AND ID <> CONNECTION_ID()", before));
		} finally {
			activator.stop(framework.getBundleContext());
			framework.stop();
			framework.waitForStop(10000);
			messenger.close();
		}
	}
}

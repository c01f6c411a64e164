package elriVik;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Test;
import org.osgi.framework.launch.Framework;

public class ActivatorTest {

	static void send(int port, String line) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			new PrintWriter(s.getOutputStream(), true).println(line);
		}
	}

	static String received(ServerSocket messenger) throws Exception {
		try (Socket s = messenger.accept()) {
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		}
	}

	@Test
	public void switchCommandReachesMessengerAndIsRecorded() throws Exception {
		SendDataToSQLTest.delete("operation", "ref", "trelay");
		ServerSocket messenger = new ServerSocket(0);
		messenger.setSoTimeout(10000);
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
			send(port, "");
			send(port, "ebox@trelay.home 3 on");
			assertEquals("ebox@trelay.home 3 on", received(messenger));
			send(port, "ebox@trelay.home 4 OFF");
			assertEquals("ebox@trelay.home 4 OFF", received(messenger));
			assertEquals(Arrays.asList("trelay RLY 3 1", "trelay RLY 4 0"), SendDataToSQLTest.rows(
					"SELECT CONCAT_WS(' ', ref, op_code, op_item, value) FROM operation WHERE ref = ?"
							+ " AND ABS(TIMESTAMPDIFF(SECOND, datetime, UTC_TIMESTAMP())) < 60 ORDER BY op_item", "trelay", 2));
		} finally {
			activator.stop(framework.getBundleContext());
			framework.stop();
			framework.waitForStop(10000);
			messenger.close();
		}
	}
}

// Stand-in for the ebox messenger, the service that passes switch commands on to the
// eboxes (devices this machine lacks). It listens on the port given as its argument and
// prints each line it receives. Run: java stubs/EboxMessenger.java 5222
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class EboxMessenger {
	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		while (true) {
			try (Socket s = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
				String line;
				while ((line = in.readLine()) != null) {
					System.out.println(line);
				}
			}
		}
	}
}

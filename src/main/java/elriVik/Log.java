package elriVik;

/**
 * log service that writes each message as one line to standard output
 */
public class Log {

	public void info(String message) {
		System.out.println("[INFO] " + message);
	}

	/**
	 * Errors go to standard output too, not to standard error.
	 */
	public void error(String message) {
		System.out.println("[ERROR] " + message);
	}
}

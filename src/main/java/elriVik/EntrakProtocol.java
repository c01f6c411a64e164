package elriVik;

import java.util.StringTokenizer;

/**
 * one line of ebox data: ID CODE DATE TIME ITEM VALUE
 */
public class EntrakProtocol {

	public String id, code, date, time, item, value;

	/**
	 * Fewer than six whitespace-separated tokens throws NoSuchElementException; tokens past the
	 * sixth are ignored.
	 */
	public EntrakProtocol(String line) {
		StringTokenizer st = new StringTokenizer(line);
		id = st.nextToken();
		code = st.nextToken();
		date = st.nextToken();
		time = st.nextToken();
		item = st.nextToken();
		value = st.nextToken();
	}
}

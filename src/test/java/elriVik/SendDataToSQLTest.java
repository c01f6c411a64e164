/*
 * Tests SendDataToSQL against the database at the elriVik.db.url system property and provides the
 * delete and rows helpers that ActivatorTest also uses. Each test first deletes its own rows by a
 * fixed id, then polls with rows until the expected number appears.
 */
package elriVik;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SendDataToSQLTest {

	static final String URL = System.getProperty("elriVik.db.url");

	static void delete(String table, String idColumn, String id) throws Exception {
		try (Connection c = DriverManager.getConnection(URL);
				PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE " + idColumn + " = ?")) {
			ps.setString(1, id);
			ps.execute();
		}
	}

	/** first column of sql's rows for the id, polled until there are `expected` of them (INSERT DELAYED lands late) */
	static List<String> rows(String sql, String id, int expected) throws Exception {
		List<String> result = new ArrayList<String>();
		// Up to 50 tries, 100 ms apart, about five seconds in all. After that the last result is
		// returned whatever its size, so the caller's assertEquals shows what was found.
		for (int i = 0; i < 50; i++) {
			result.clear();
			try (Connection c = DriverManager.getConnection(URL); PreparedStatement ps = c.prepareStatement(sql)) {
				ps.setString(1, id);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					result.add(rs.getString(1));
				}
			}
			if (result.size() == expected) {
				break;
			}
			Thread.sleep(100);
		}
		return result;
	}

	@Test
	public void sendDataStoresEachLineWithTheFirstLinesDateAndTime() throws Exception {
		delete("operation", "ref", "tsend");
		SendDataToSQL sql = new SendDataToSQL(new Log());
		// Both rows are expected with the first line's date and time, 03:04:05, although the
		// second line carries 03:04:09.
		sql.sendData("tsend", "TMP 2026-01-02 03:04:05 t1 21.5\nHUM 2026-01-02 03:04:09 h1 40");
		assertEquals(Arrays.asList("tsend HUM 2026-01-02 03:04:05 h1 40", "tsend TMP 2026-01-02 03:04:05 t1 21.5"),
				rows("SELECT CONCAT_WS(' ', ref, op_code, datetime, op_item, value) FROM operation WHERE ref = ? ORDER BY op_code", "tsend", 2));
		assertTrue(sql.executeSqlCommand("SELECT 1"));
		assertFalse(sql.executeSqlCommand("SELEKT 1"));
		assertTrue(sql.closeConnection());
	}

	@Test
	public void insertDataWithoutLogServiceStoresOnlyKnownTables() throws Exception {
		delete("monitored", "m_id", "tmon");
		delete("operation", "ref", "tmon");
		SendDataToSQL sql = new SendDataToSQL();
		// With an unknown table name, no tmon row may appear in operation; that is checked below
		// with an expected count of 0.
		sql.insertData("nosuchtable", new EntrakProtocol("tmon BAD 2026-01-02 03:04:05 x 1"));
		sql.insertData("monitored", new EntrakProtocol("tmon PWR 2026-01-02 03:04:05 p1 230"));
		assertEquals(Arrays.asList("tmon PWR p1 230"),
				rows("SELECT CONCAT_WS(' ', m_id, m_code, m_item, value) FROM monitored WHERE m_id = ?", "tmon", 1));
		assertEquals(0, rows("SELECT ref FROM operation WHERE ref = ?", "tmon", 0).size());
	}
}

package elriVik;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * Writes protocol lines from an ebox into MySQL, reusing one connection per instance.
 */
public class SendDataToSQL{
    private static final String DRIVER = "org.gjt.mm.mysql.Driver";

	private static final String URL = "jdbc:mysql://db.example:3306/smarthomes?user=DB_USER&password=DB_PASSWORD";

	private Connection conn;
	protected String className;
	Log log;

	/**
	 * A failed connect is only logged, so the object is still built and later inserts try to
	 * connect again.
	 */
	public SendDataToSQL(Log logService){
		log=logService;
		try {
			connect();
			log.info("Ok connect() to EnTrak");
		} catch (SQLException e) {
			log.error("Something wrong in running connect()\n"+e.getMessage());
		}
	}
	
	/**
	 * constructor without a log service; connection errors go to standard output
	 */
	public SendDataToSQL(){
		log = new Log();
		try {
			connect();
		} catch (SQLException e) {
			System.out.println("Something wrong in running connect() :"+e.getMessage());
		}
		
	}
	
	/**
	 * sends received data to sql
	 * @param ebox_id id of the ebox
	 * @param data sensors'data or the relay data only
	 */
	public void sendData(String ebox_id, String data){
		String element =null;
		// Splitting on newlines skips empty lines, so empty data inserts nothing.
		StringTokenizer st = new StringTokenizer(data, "\n");
		EntrakProtocol ep;
		String first_date=null;
		String first_time=null;
		while (st.hasMoreTokens()) {
			element=st.nextToken();
			// The ebox id is put before each line so every entry carries it.
			ep=new EntrakProtocol(ebox_id+" "+element);
			// Only the first line sets the timestamp, so all rows from one message share one
			// datetime.
			if(first_date==null){
				first_date=ep.date;
				first_time=ep.time;
			}
			// every line gets the date and time of the first line
			ep.date=first_date;
			ep.time=first_time;
			insertData("operation", ep);
		}
		element=null;
		data=null;
		ep=null;
		st=null;
	}
	
	
	/**
	 * Returns false only when close throws; a missing connection counts as success.
	 */
	public boolean closeConnection(){
		//make sure close db conn.
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e1) {
			log.error(" tried to close sql connection : " + e1.getMessage()+"\n");
			return false;
		}
		return true;
	}
	public void insertData(String table_name, EntrakProtocol ep) {
		String insertSQL = null;
		// The table name is concatenated into the SQL, so only these two fixed names are given
		// statements.
		if(table_name.equals("operation")){
			insertSQL = "INSERT DELAYED INTO "+table_name+"(ref, op_code, datetime, op_item, value) "
						+ "VALUES ( ?, ?, ?, ?, ? )";
		}else if(table_name.equals("monitored")){
			insertSQL = "INSERT DELAYED INTO "+table_name+"(m_id, m_code, datetime, m_item, value) "
						+ "VALUES ( ?, ?, ?, ?, ? )";
		}

        log.info(insertSQL);		
		if(!(executeInsert(insertSQL, ep))){log.error("Couldn't send data ");}
	}

	/**
	 * runs an insert with the fields of the given protocol entry bound as parameters
	 */
	private boolean executeInsert(String sql, EntrakProtocol ep) {
		PreparedStatement stmt = null;
		try {
			// This reuses an open connection or reopens a closed one before every insert.
			connect();
			stmt = conn.prepareStatement(sql);
			stmt.setObject(1, ep.id);
			stmt.setObject(2, ep.code);
			// Date and time are joined by a space into one datetime string.
			stmt.setString(3, ep.date+" "+ep.time);
			stmt.setObject(4, ep.item);
			stmt.setObject(5, ep.value);
			stmt.execute();
		}

		catch (SQLException e) {
			log.error("SQLException: " + e.getMessage());
			e.printStackTrace();
			return false;
		}

		catch (Exception e) {
			log.error(" exception " + e.getMessage());
			e.printStackTrace();
			return false;
		}
		finally {
			// Only the statement is closed on every path; the connection stays open for the next
			// call.
			closeStatement(stmt);
		}
		return true;
	}

	/**
	 * Connects to the database unless a connection is already open; an old
	 * closed connection is released first.
	 * 
	 * @throws SQLException
	 *             if the class cannot be found or the connection cant be made
	 */
	private void connect() throws SQLException {
		// keep an existing open connection
		try {
			if (conn != null && !conn.isClosed()) {
				return;
			}
		} catch (SQLException e) {
			// If the check throws, the code falls through and reconnects.
			System.out.println(" check existing : " + e.getMessage()+"\n");
		}

		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e1) {
				log.error(" try to close old connection : " + e1.getMessage()+"\n");
			}
		}

		String driverName = getDriverName();
		try {
			// Loading the driver class registers it with DriverManager before getConnection.
			Class.forName(driverName);
			conn = DriverManager.getConnection(getURL());
		} catch (ClassNotFoundException e) {
			log.error("Class not found [" + driverName + "] "
					+ "when (re)connecting to database :" + e);
			throw new SQLException("Class not found [" + driverName + "] "
					+ "when (re)connecting to database :" + e);
		}
	}

	/**
	 * note that there is no check here on the sql_command being a legitimate sql
	 * command. A bad one _will_ cause problems.
	 */
	public boolean executeSqlCommand(String sql) {

		Statement stmt = null;
		try {
			connect();
			stmt = conn.createStatement();
			stmt.execute(sql);
		}

		catch (SQLException e) {
			log.error("SQLException: " + e.getMessage());
			e.printStackTrace();
			return false;
		}

		catch (Exception e) {
			log.error(" exception " + e.getMessage());
			e.printStackTrace();
			return false;
		}
		finally {
			closeStatement(stmt);
		}
		return true;
	}

	private void closeStatement(Statement stmt) {
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			log.error(" tried to close statement : " + e.getMessage());
		}
	}

	protected String getDriverName() {

		return DRIVER;
	}

	protected String getURL() {

		// The system property, when set, replaces the built-in URL.
		return System.getProperty("elriVik.db.url", URL);
	}
}

/*
 * Holds one shared H2 connection for the program and runs parameterized queries and updates on it.
 * The first getInstance call loads the configured driver, opens an existing database named from
 * server properties, and reads the newest VERSION row for getServerVersion. If that read fails for
 * any reason, createDatabase builds the schema and its seed rows. executeSELECT and executeUPDATE
 * both bind their arguments through prepare and log SQL errors instead of throwing them, and every
 * statement runs on the single connection opened in the constructor.
 */
package pelnedor.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import pelnedor.Constants;
import pelnedor.PelneDorLogger;
import pelnedor.ServerProperties;

/**
 * Implements Constants so the property keys such as DB_DRIVER and the sdf formatter are used
 * unqualified.
 */
public class DbManager implements Constants {

	private PelneDorLogger	_logger;
	private static DbManager 		_instance;
	/**
	 * Set true only after the connection opens. It gates the version read, so after a failed open
	 * neither the query nor createDatabase runs, and _version and _name stay null.
	 */
	private boolean 				_BDExistante;
	private String 					_url;
	private Connection 				_connection;
	private String 					_version;
	private String 					_name;

	/**
	 * Private, so instances come only from getInstance. The driver, connection and version read
	 * each sit in their own try, so a failure is logged and the next step still runs.
	 */
	private DbManager() {

		_BDExistante = false;
		_logger = PelneDorLogger.getInstance();
		
		try {
			Class.forName(ServerProperties.getInstance().getProperty(DB_DRIVER));
		} 
		catch( ClassNotFoundException cnfe ) {
			_logger.log(getClass(), _logger.SEVERE, "Driver error, class" + ServerProperties.getInstance().getProperty(DB_DRIVER) + " n'a pas été trouvée");
		}
		_logger.log(getClass(), _logger.INFOS, "Driver H2 loaded...");

		try {
			// The source and name properties are joined with nothing between them, so a source of
			// "./data/" and a name of "pelne" give "jdbc:h2:./data/pelne;IFEXISTS=TRUE".
			// IFEXISTS=TRUE makes H2 refuse to open a database that does not exist yet, so the
			// catch runs instead of an empty file being created.
			_url = "jdbc:h2:" + ServerProperties.getInstance().getProperty(DB_SRC) + ServerProperties.getInstance().getProperty(DB_NAME) + ";IFEXISTS=TRUE";
			_connection = DriverManager.getConnection(_url, ServerProperties.getInstance().getProperty(DB_LOGIN), ServerProperties.getInstance().getProperty(DB_PASS));
			_BDExistante = true;
			_logger.log(getClass(), _logger.INFOS, "Database H2 connected...");
		} 
		catch(SQLException sqle) {
			_logger.log(getClass(), _logger.INFOS, ServerProperties.getInstance().getProperty(DB_LOGIN));
			_logger.log(getClass(), _logger.SEVERE, "Error Database Open (" + _url + "): " + sqle.getMessage());
		}

		try {			
			if( _BDExistante) {					
				// With SELECT *, column 1 is Release and column 2 is Name, following the declared
				// column order, and the descending sort puts the highest Release first.
				String requete = "SELECT * FROM VERSION ORDER BY RELEASE DESC";
				
				Statement stmt = _connection.createStatement();
				ResultSet rsltSet = stmt.executeQuery(requete);
				
				// If VERSION is missing, executeQuery throws. If it is empty, next returns false
				// and getObject throws, and a NULL column makes toString throw. Each case lands in
				// the catch below.
				rsltSet.next();
				_version = rsltSet.getObject(1).toString();
				_name = rsltSet.getObject(2).toString();					
				
				stmt.close();
				rsltSet.close();
			}
			else {
				_logger.log(getClass(), _logger.SEVERE, "Database not found");
			}
		}
		catch(Exception ex) {
			_logger.log(getClass(), _logger.SEVERE, "Erreur: " + ex.getMessage());
			
			// No readable version: build the schema with its default rows
			createDatabase();
		}
	}

	/**
	 * Builds the one instance on the first call. Later calls return it without reconnecting.
	 */
	public static DbManager getInstance() {
		if( _instance == null ) {
			_instance = new DbManager();
		}
		return _instance;
	}

	/**
	 * SQL errors are logged and swallowed, so callers cannot tell whether the update succeeded.
	 * Each value fills the next ? of the request.
	 */
	public void executeUPDATE(String request, Object... values) {
		try {
			PreparedStatement stmt = prepare(request, values);
			stmt.executeUpdate();
			stmt.close();
		}
		catch( SQLException ex ) {
			_logger.log(getClass(), _logger.SEVERE, ex.getMessage());
		}
	}
	/**
	 * Returns one String[] per row, with columns in select order. SQL NULL becomes "" and DATE
	 * columns go through sdf. A query with no rows gives an empty list, while an SQL error gives
	 * null, so callers must check for null. Each value fills the next ? of the request.
	 */
	public ArrayList<String[]> executeSELECT(String request, Object... values) {
		try {
			ArrayList<String[]> result = new ArrayList<String[]>();
			PreparedStatement stmt = prepare(request, values);
			ResultSet rsltSet = stmt.executeQuery();
			ResultSetMetaData rsltSetMeta = rsltSet.getMetaData();
			while(rsltSet.next()) {
				// The array width comes from the result metadata, so it matches the select list. A
				// query with no rows never enters the loop.
				String[] row = new String[rsltSetMeta.getColumnCount()];
				for(int i=0;i<rsltSetMeta.getColumnCount();i++) {
					// The null check comes first, so a NULL DATE becomes "" and never reaches sdf.
					if( rsltSet.getObject(i+1)!=null ) {
						// The type name match ignores case. DECIMAL, INTEGER and all other types
						// take getString.
						if(rsltSetMeta.getColumnTypeName(i+1).equalsIgnoreCase("DATE")) {
							row[i] = sdf.format(rsltSet.getDate(i+1));
						}
						else {
							row[i] = rsltSet.getString(i+1);
						}
					}
					else {
						row[i] = "";
					}
				}
				result.add(row);
			}
			rsltSet.close();
			stmt.close();
			return result;
		}
		catch( SQLException ex ) {
			_logger.log(getClass(), _logger.SEVERE, ex.getMessage());
			return null;
		}
	}
	/**
	 * Binds values by position from JDBC index 1, so values[0] fills the first ?. With no values
	 * the request runs as written, which the fixed seed inserts rely on.
	 */
	private PreparedStatement prepare(String request, Object... values) throws SQLException {
		PreparedStatement stmt = _connection.prepareStatement(request);
		for(int i=0;i<values.length;i++) {
			stmt.setObject(i+1, values[i]);
		}
		return stmt;
	}
	/**
	 * The fields are filled only by the constructor's version read. The seeded row gives
	 * "HttpServer Demo#1.0.0". A run whose read failed before either field was set gives
	 * "null#null", even after createDatabase.
	 */
	public String getServerVersion() {
		return _name + "#" + _version;
	}

	/**
	 * Each step catches its own SQLException, so one failing table does not stop the rest. GITE,
	 * SOURCE and USERS are dropped and rebuilt with seed rows. VERSION and RESA are only created,
	 * so an existing RESA keeps its rows and its create fails with a DEBUG log.
	 */
	private void createDatabase() {
		createTableVERSION();
		dropTableGITE();
		createTableGITE();
		dropTableSOURCE();
		createTableSOURCE();
		createTableRESA();
		dropTableUSERS();
		createTableUSERS();
	}
	
	private void dropTableVERSION() {
		try {
			Statement stmt = _connection.createStatement();
			String requete = "drop table VERSION";

			stmt.executeUpdate(requete);
		}
		catch( SQLException ex ) {
			_logger.log(getClass(), _logger.DEBUG, "Create database Error: " + ex.getMessage());
		}
	}
	private void createTableVERSION() {
		try {
			Statement stmt = _connection.createStatement();
			String requete = "create table VERSION ( Release varchar(100), Name varchar(100))";

			// executeUpdate returns 0 for a DDL statement, so the seed row is inserted right after
			// a successful create. If the table already exists, the create throws and no second
			// row is added.
			int codeRetour = stmt.executeUpdate(requete);
			if(  codeRetour == 0) {
				requete = "insert into VERSION (Release, Name) VALUES ( '1.0.0', 'HttpServer Demo')";
				codeRetour = stmt.executeUpdate(requete);
			}
		}
		catch( SQLException ex ) {
			_logger.log(getClass(), _logger.DEBUG, "Create database Error: " + ex.getMessage());
		}
	}

	private void dropTableRESA() {
		try {
			Statement stmt = _connection.createStatement();
			String requete = "drop table RESA";

			stmt.executeUpdate(requete);
		}
		catch( SQLException ex ) {
			_logger.log(getClass(), _logger.DEBUG, "Create database Error: " + ex.getMessage());
		}
	}
	private void createTableRESA() {
		try {
			Statement stmt = _connection.createStatement();
			// The identity column lets the database generate RESA_ID. DECIMAL(5,1) holds up to
			// 9999.9 and DECIMAL(7,2) up to 99999.99. GITE_ID and SOURCE_ID hold keys of the GITE
			// and SOURCE tables, with no foreign key declared.
			String requete = "create table RESA ( "+
					"RESA_ID identity, "+
					"STR_DATE  DATE, "+
					"END_DATE  DATE, "+
					"NBR_JOUR  DECIMAL(5,1), "+
					"COST_TOT  DECIMAL(7,2), "+
					"COST_PAY  DECIMAL(7,2), "+
					"NAME      varchar(100), "+
					"PHONE     varchar(10), "+
					"EMAIL     varchar(1000), "+
					"COMMENT   varchar(1000), "+
					"GITE_ID   INTEGER, "+
					"SOURCE_ID INTEGER,"+
					"constraint PK_RESA primary key (RESA_ID)"+
					")";

			stmt.executeUpdate(requete);
		}
		catch( SQLException ex ) {
			_logger.log(getClass(), _logger.DEBUG, "Create database Error: " + ex.getMessage());
		}
	}
	private void dropTableGITE() {
		try {
			Statement stmt = _connection.createStatement();
			String requete = "drop table GITE";

			stmt.executeUpdate(requete);
		}
		catch( SQLException ex ) {
			_logger.log(getClass(), _logger.DEBUG, "Create database Error: " + ex.getMessage());
		}
	}
	private void createTableGITE() {
		try {
			Statement stmt = _connection.createStatement();
			String requete = "create table GITE ( "+
					"GITE_ID   INTEGER, "+
					"NAME      varchar(100), "+
					"LOCATION  varchar(100),"+
					"constraint PK_GITE primary key (GITE_ID)"+
					")";

			// executeUPDATE logs and swallows its own errors, so each insert still runs if the
			// create fails. The catch below is reached only if createStatement throws. If the old
			// table survived the drop, the duplicate ids 1 to 3 are logged at SEVERE.
			executeUPDATE(requete);
			
			requete = "INSERT INTO GITE(GITE_ID,NAME,LOCATION) VALUES (" + 1 + ",'" + "1_FLO" + "','" + "Floresac" + "')";
			executeUPDATE(requete);
			requete = "INSERT INTO GITE(GITE_ID,NAME,LOCATION) VALUES (" + 2 + ",'" + "2_FLO" + "','" + "Floresac" + "')";
			executeUPDATE(requete);
			requete = "INSERT INTO GITE(GITE_ID,NAME,LOCATION) VALUES (" + 3 + ",'" + "1_ESP" + "','" + "Espagne" + "')";
			executeUPDATE(requete);
		}
		catch( SQLException ex ) {
			_logger.log(getClass(), _logger.DEBUG, "Create database Error: " + ex.getMessage());
		}
	}
	private void dropTableSOURCE() {
		try {
			Statement stmt = _connection.createStatement();
			String requete = "drop table SOURCE";

			stmt.executeUpdate(requete);
		}
		catch( SQLException ex ) {
			_logger.log(getClass(), _logger.DEBUG, "Create database Error: " + ex.getMessage());
		}
	}
	private void createTableSOURCE() {
		try {
			Statement stmt = _connection.createStatement();
			String requete = "create table SOURCE ( "+
					"SOURCE_ID   INTEGER, "+
					"NAME      varchar(100), "+
					"LOCATION  varchar(100),"+
					"constraint PK_SOURCE primary key (SOURCE_ID)"+
					")";

			// Unlike GITE, the create runs on stmt directly, so if it throws, the catch skips all
			// three seed inserts.
			stmt.executeUpdate(requete);
			requete = "INSERT INTO SOURCE(SOURCE_ID,NAME,LOCATION) VALUES (" + 1 + ",'" + "LeBonCoin" + "','" + "Internet" + "')";
			executeUPDATE(requete);
			requete = "INSERT INTO SOURCE(SOURCE_ID,NAME,LOCATION) VALUES (" + 2 + ",'" + "AirB&B" + "','" + "Internet" + "')";
			executeUPDATE(requete);
			requete = "INSERT INTO SOURCE(SOURCE_ID,NAME,LOCATION) VALUES (" + 3 + ",'" + "Perso" + "','" + "Téléphone" + "')";
			executeUPDATE(requete);
		}
		catch( SQLException ex ) {
			_logger.log(getClass(), _logger.DEBUG, "Create database Error: " + ex.getMessage());
		}
	}
	private void dropTableUSERS() {
		try {
			Statement stmt = _connection.createStatement();
			String requete = "drop table USERS";

			stmt.executeUpdate(requete);
		}
		catch( SQLException ex ) {
			_logger.log(getClass(), _logger.DEBUG, "Create database Error: " + ex.getMessage());
		}
	}
	private void createTableUSERS() {
		try {
			Statement stmt = _connection.createStatement();
			String requete = "create table USERS ( "+
					"USER_ID varchar(100), "+
					"LAST_CON  DATE, "+
					"END_DATE  DATE, "+
					"PASS      varchar(100), "+
					"LEVEL     INTEGER, "+
					"COMMENT   varchar(1000),"+
					"constraint PK_USERS primary key (USER_ID)"+
					")";

			// Uses the same zero-return check as VERSION. The two seed rows get levels 3 and 1 and
			// leave LAST_CON and END_DATE NULL, which executeSELECT returns as "".
			int codeRetour = stmt.executeUpdate(requete);
			if(  codeRetour == 0) {
				requete = "insert into USERS (USER_ID, PASS, LEVEL, COMMENT) VALUES ( 'admin', 'admin', 3, 'Temporary Admin')";
				codeRetour = stmt.executeUpdate(requete);
				requete = "insert into USERS (USER_ID, PASS, LEVEL, COMMENT) VALUES ( 'user', 'user', 1, 'Temporary User')";
				codeRetour = stmt.executeUpdate(requete);
			}
		}
		catch( SQLException ex ) {
			_logger.log(getClass(), _logger.DEBUG, "Create database Error: " + ex.getMessage());
		}
	}
}

/*
 * Wraps one JDBC connection for the indexer. configInit loads the user and password from an
 * encrypted file under TEAMS_HOME, and the database type, URL and retry count from preferences.
 * The connection is then opened on first use. The methods that prepare or run statements first go
 * through prv_checkConnection, which calls open whenever the instance is stale. Row-returning
 * calls wrap their statement and result set in the inner otResults class, which the caller must
 * close. Scalar and string methods close their own statement, and several also drop the whole
 * connection on an SQLException so the next call reconnects.
 */
package com.eldanex.indexer;

import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.EncryptDecrypt;
import com.eldanex.common.prefs.Preferences;
import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleTypes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the connection settings and at most one live Connection; configInit or the copy
 * constructor must fill the settings before any method that opens the connection is used.
 */
public class otConnect {
	private static Log _Log = LogFactory.getLog(otConnect.class);

	/**
	 * Run by open right after each PostgreSQL connection is made; a temporary table lives only as
	 * long as its session, so every reconnect must create it again, and ON COMMIT PRESERVE ROWS
	 * keeps its rows across commits within that session.
	 */
	private static final String POSTGRESQL_TEMP_TABLE_CREATION_DDL = "CREATE TEMPORARY TABLE INDEX_PRI_ASSETS_TMP(ASSET_ID VARCHAR(40), MODEL_ID NUMERIC(10), STATUS VARCHAR(20) DEFAULT 'NONE') ON COMMIT PRESERVE ROWS";

	/**
	 * Number of otResults open against this instance: raised when an otResults has read its
	 * metadata and lowered by its close.
	 */
	private int _resultsCount;
	private String _dbUser;
	private String _dbPasswd;
	private String _dbInstance;
	private String _jdbcUrl;
	private String _dbType;
	private Connection _dbConn;
	/**
	 * True until open succeeds, and set back to true by close; prv_checkConnection takes true as
	 * the signal to reconnect.
	 */
	private boolean _staleConn;
	/**
	 * Connection attempts open makes before giving up; 0 makes it retry without limit.
	 */
	private int _RetryMax;
	/**
	 * Used with matches(), so the whole column type name must begin with date: DATE or datetime2
	 * match and are formatted through otGlobals.gmtDateFormat, while TIMESTAMP does not and is
	 * read with getString.
	 */
	private static Pattern _DatePattern = Pattern.compile("date\\w*", Pattern.CASE_INSENSITIVE);

	/**
	 * Cursor-style wrapper over one Statement and its ResultSet. Once a call sets _IsError, most
	 * later reads return null or false without touching the result set, so callers should check
	 * hasError to tell an error from the end of the data.
	 */
	public class otResults {
		private Statement _Stmt;
		private ResultSet _Results;
		private ResultSetMetaData _MetaData;
		private int _NumRows;
		private int _NumColumns;
		private boolean _IsError;	
		private otConnect _jdbcParent;

		/**
		 * The statement and result set become owned by this object and are released by close. The
		 * parent counter is raised only when the metadata can be read; otherwise _IsError is set.
		 */
		public otResults(Statement sStatement, ResultSet sResults, otConnect oParent) {
			_Stmt = sStatement;
			_Results = sResults;
			_IsError = false;
			_jdbcParent = oParent;
			try {
				_MetaData = _Results.getMetaData();
				_NumColumns = _MetaData.getColumnCount();
				_NumRows = _Results.getFetchSize();
				_jdbcParent.incrResults();
			} catch (SQLException ex) {
				_Log.error("Unable to initialize SQL results.",ex);
				_IsError = true;
			}
		}

		public void close() {
			try {
				_Results.close();
				_Stmt.close();
				_jdbcParent.decrResults();
			} catch (SQLException ex) {
				_Log.error("ERROR closing Results.",ex);
			}
		}

		/**
		 * Advances to the next row itself and returns column 1 as text, so each call consumes one
		 * row; mixing it with getNextRow on the same results skips rows. Returns null at the end,
		 * on error, or for a null date value.
		 */
		public String getData() {
			String sData = null;
			if (_IsError) {
				return null;
			}

			try {
				// Once the cursor has passed the last row, repeated calls keep returning null
				// without calling next again.
				if (_Results.isAfterLast()) {
					return sData;
				}

				if (_Results.next() && !_Results.isAfterLast()) {
					String sType = getColumnType(1);
					Matcher oMatcher = _DatePattern.matcher(sType);
					if (oMatcher.matches()) {
						Timestamp oTime = _Results.getTimestamp(1);
						if (oTime!=null) {
							Date oDate = new Date(oTime.getTime());
							sData = otGlobals.gmtDateFormat.format(oDate);
						}
					} else {
						sData = _Results.getString(1);
					}
				}
			} catch (SQLException ex) {
				_Log.error("Unable to get results data.",ex);
				_IsError = true;
				return null;
			}
			return sData;
		}

		/**
		 * Consumes a row just as getData does; gives null rather than an empty buffer when getData
		 * returns null.
		 */
		public StringBuffer getDataBuffer() {
			StringBuffer sBuffer = null;
			String sData = null;
			sData = getData();
			if (sData!=null) {
				sBuffer = new StringBuffer();
				sBuffer.append(sData);
			}
			return sBuffer;
		}

		/**
		 * Like getData, it advances one row and reads column 1, here as a character stream. Unlike
		 * getData, it rethrows the SQLException after flagging the error. The Reader belongs to
		 * the current row, so read it before moving the cursor again.
		 */
		public java.io.Reader getDataStream() throws SQLException {
			java.io.Reader sDataStream = null;
			if (_IsError) {
				return null;
			}
	
			try {
				if (_Results.isAfterLast()) {
					return sDataStream;
				}
				if (_Results.next() && !_Results.isAfterLast()) {
					sDataStream = _Results.getCharacterStream(1);
				}
			} catch (SQLException ex) {
				_Log.error("Unable to read SQL data stream.",ex);
				_IsError = true;
				throw ex;
			}
			return sDataStream;
		}

		/**
		 * Advances one row for use with getColumnData; the extra isAfterLast check makes it report
		 * false past the end even if next() returned true.
		 */
		public boolean getNextRow() {
			boolean bOk = false;
			if (_IsError) {
				return false;
			}

			try {
				bOk = _Results.next();
				if (bOk && _Results.isAfterLast()) {
					bOk = false;
				}
			} catch (SQLException ex) {
				_Log.error("Unable to advance SQL results row marker.",ex);
				_IsError = true;
				bOk = false;
			}
			return bOk;
		}

		/**
		 * Returns 0 when there is no current row or on error; unlike the other reads, it still
		 * runs after _IsError is set.
		 */
		public int getCurrentRow() {
			int iCurrentRow = 0;

			try {
				iCurrentRow = _Results.getRow();
			} catch (SQLException ex) {
				_Log.error("Unable to get current row in results set.",ex);
				_IsError = true;
			}
			return iCurrentRow;
		}

		/**
		 * Column indexes are 1-based; an index outside 1.._NumColumns gives null rather than an
		 * exception.
		 */
		public String getColumnName(int iIndex) throws SQLException {
			if (_IsError) {
				return null;
			}
			
			try {
				if (iIndex<1 || iIndex>_NumColumns)  {
					return null;
				}
				
				return _MetaData.getColumnName(iIndex);
			} catch (SQLException ex) {
				_Log.error("Unable to get column name.",ex);
				_IsError=true;
				throw ex;
			}
		}
		
		/**
		 * Reads a column of the row the cursor already stands on, so getNextRow must be called
		 * first. A date-typed column holding null gives null. If the formatter throws a
		 * RuntimeException, the driver's own string form is returned instead.
		 */
		public String getColumnData(int iIndex) throws SQLException {
			String sData;
			
			if (_IsError) {
				return null;
			}
			
			try {
				if (iIndex < 1 || iIndex>_NumColumns) {
					return null;
				}

				if (_Results.isAfterLast()) {
					return null;
				}

				String sType = getColumnType(iIndex);
				Matcher oMatcher = _DatePattern.matcher(sType);
				if (oMatcher.matches()) {
					Timestamp oTime = _Results.getTimestamp(iIndex);
					sData = null;
					if (oTime!=null) {
						try {
							Date oDate = new Date(oTime.getTime());
							sData = otGlobals.gmtDateFormat.format(oDate);
						}
						catch (RuntimeException rte) {
							sData = _Results.getString(iIndex);
						}
					}
				} else {
					sData = _Results.getString(iIndex);
				}
				return sData;
			} catch (SQLException ex) {
				_Log.error("Unable to get column data.",ex);
				_IsError=true;
				throw ex;
			}
		}

		/**
		 * Gives the database-specific type name that getData and getColumnData match against
		 * _DatePattern; null for a bad index or after an error.
		 */
		public String getColumnType(int iIndex) {
			if (_IsError) {
				return null;
			}
			
			try {
				if (iIndex<1 || iIndex>_NumColumns)  {
					return null;
				}
				
				return _MetaData.getColumnTypeName(iIndex);
			} catch (SQLException ex) {
				_Log.error("Unable to get column type.",ex);
				_IsError=true;
			}
			return null;
		}

		public int getColumnCount() {
			return _NumColumns;
		}

		public boolean hasError() {
			return _IsError;
		}
	};	
	/**
	 * Starts stale with no settings; configInit must run before open, which refuses a null URL.
	 */
	public otConnect() {
		_dbUser=null;
		_dbPasswd=null;
		_dbInstance=null;
		_jdbcUrl=null;
		_dbConn=null;
		_dbType=null;
		_staleConn=true;
		_RetryMax=0;
	}

	/**
	 * Copies the settings but not the connection or the results counter, so the copy opens its own
	 * connection on first use.
	 */
	public otConnect(otConnect inConnection) {
		_dbUser=inConnection._dbUser;
		_dbPasswd=inConnection._dbPasswd;
		_dbInstance=inConnection._dbInstance;
		_dbType=inConnection._dbType;
		_jdbcUrl=inConnection._jdbcUrl;
		_dbConn = null;
		_staleConn=true;
		_RetryMax = inConnection._RetryMax;
	}

	public void incrResults() throws SQLException {
		_resultsCount++;
	}

	public void decrResults() {
		_resultsCount--;
	}

	/**
	 * Loads the settings in a fixed order: credentials from the encrypted file, then the database
	 * type, which picks the JDBC driver to register, then the URL and retry count. Returns false
	 * at the first missing or unreadable piece, leaving any fields already set in place.
	 */
	public boolean configInit() {
		String teamsHome = System.getenv("TEAMS_HOME");
			
			if (teamsHome == null) 
			{ 
				_Log.error("TEAMS_HOME environment variable is not set"); 
				return false; 
			}
			
			String dbInfoFile = teamsHome + "/servers/TEAMS_SEC_Srv.cfg";
		 
		 try {
	 		 BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(dbInfoFile)));
	 		 // Only the first line of the file is read; it holds the whole encrypted block.
	 		 String l_data = br.readLine();
	 		 br.close();
	 		 
	 		 String l_configData = EncryptDecrypt.decryptString(l_data);
	 		 
	 		// The decrypted text splits on newlines, with the password on the first line and the
	 		// user on the second, so the line order matters.
	 		StringTokenizer l_tokens = new StringTokenizer(l_configData , "\n");
	 		_dbPasswd = l_tokens.nextToken().trim();
	 		_dbUser = l_tokens.nextToken().trim();
	 	  } catch(FileNotFoundException e) {
	 		   _Log.error("Could not locate TEAMS_SEC_Srv.cfg file.", e);
	 		   return false;
	 	  }
	 	  catch(IOException e) {
	 		  _Log.error("Could not load TEAMS_SEC_Srv.cfg file.", e);
	 		  return false;
	 	  }catch (EncryptionException e) {
	 		  _Log.error("Could not decrypt TEAMS_SEC_Srv.cfg file.", e);
	 		  return false;
	 	}
	 	 
		
		try {						
			_dbType = Preferences.getPreference("COMMON","SERVER","DB_TYPE");			
			if (_dbType == null) {
				_Log.error("JDBC configuration information is not configured in tresource file.");
				return false;
			} else {
				_Log.debug("Database info: " + _dbType + ", " + _dbUser + ", " + _dbInstance);
			}

			// The comparison ignores case, so ORACLE or oracle both select the Oracle driver; any
			// value not listed makes configInit fail.
			if(_dbType.equalsIgnoreCase("oracle")) {
				DriverManager.registerDriver(new oracle.jdbc.driver.OracleDriver());
			} else if (_dbType.equalsIgnoreCase("postgresql")) {
                   DriverManager.registerDriver(new org.postgresql.Driver());
			} else if(_dbType.equalsIgnoreCase("sqlserver")) {
				   DriverManager.registerDriver(new SQLServerDriver());
			} else if (_dbType.equalsIgnoreCase("HANA")) {
				   DriverManager.registerDriver(new com.sap.db.jdbc.Driver());
			} else {
				_Log.error("Unknown Database Type.  Expected Oracle or Postgresql or SQLServer or HANA.");
				return false;
			}
			
			_jdbcUrl =  Preferences.getPreference("COMMON", "JDBC", "JDBC_URL");		
					
			if (_jdbcUrl==null) {
				_Log.error("JDBC configuration information is not configured in tresource file.");
				return false;
			} else {
				_Log.debug("JDBC info: "+_jdbcUrl);
			}
			
		} catch (SQLException ex) {
			_Log.error("Unable to retrieve configuration information from Tresource file.",ex);
			return false;
		}

		// Defaults to 0 when the preference is absent, which open reads as unlimited retries.
		_RetryMax = Preferences.getIntPreference("INDEXING", "COMMON","JDBC_CONNECT_ATTEMPTS", 0);
		
		return true;
	}

	/**
	 * Unless the URL is missing, it closes any current connection and then connects. With
	 * _RetryMax 3 it tries at once, waits 10 seconds, tries again, waits, and makes a third try
	 * before returning false. With 0 it keeps trying every 10 seconds until it connects or the
	 * thread is interrupted.
	 */
	public boolean open() {
		int iTries = 0;
		int iCycle = 10000;
		String jdbcError = "ERROR connecting to ";

		if (_jdbcUrl == null) {
			_Log.error("JDBC URL is not correctly configured.");
			return false;
		}

		_Log.debug("Database connection string: "+_jdbcUrl);

		close();

		while ((_RetryMax == 0) || (iTries < _RetryMax)) {
			try {

				if (iTries > 0) {
					Thread.sleep(iCycle);
				}
				_dbConn = DriverManager.getConnection(_jdbcUrl, _dbUser, _dbPasswd);
				if (_dbConn == null) {
					_Log.error("Cannot get JDBC connection.  Trying again.");
					iTries++;
					continue;
				}
				break;
			} catch (InterruptedException ex) {
				// This is to catch the interrupt exception of
				// Thread.sleep().
				_Log.error(jdbcError + _jdbcUrl, ex);
				return false;
			} catch (SQLException ex) {
				_Log.error(jdbcError + _jdbcUrl, ex);
				_dbConn = null;
				_staleConn = true;
			}
			// Counts an attempt that failed with an SQLException; the null-connection path counts
			// its own attempt before continue, so each attempt is counted once.
			iTries++;
		}

		if (null == _dbConn) {
			return false;
		}
		
		// A failure here closes the new connection and returns false; _staleConn is still true
		// from the close above, so the next prv_checkConnection calls open again.
		if (_dbType.equalsIgnoreCase("postgresql")) {
			try {
                 Statement stmt = _dbConn.createStatement();
                 stmt.executeUpdate(POSTGRESQL_TEMP_TABLE_CREATION_DDL);
                 closeStatement(stmt);
             } catch (SQLException ex) {
                 _Log.error("Error creating temporary table for field re-indexing", ex);
                 try {
                    _dbConn.close();
                 } catch (SQLException sqlEx) {
                    _Log.warn("Error closing discarded connection", sqlEx);
                 }
                 return false;
             }
         }

		
		_staleConn = false;
		return true;
	}

	/**
	 * Like isPostgresql and isHANA, this needs _dbType set by configInit or the copy constructor.
	 */
	public boolean isSqlServer() {
		if(_dbType.compareToIgnoreCase("sqlserver") == 0) {
			return true;
		}else {
			return false;
		}
	}

	public boolean isPostgresql()	{
		if (_dbType.compareToIgnoreCase("postgresql") == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isHANA()	{
		if (_dbType.compareToIgnoreCase("HANA") == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Also works when no connection is open; on success it clears the field and marks the instance
	 * stale so the next statement reconnects.
	 */
	public void close() {
		try {
			if (_dbConn!=null) {
				_dbConn.close();
			}
			_dbConn=null;
			_staleConn=true;
		} catch (SQLException ex) {
			_Log.error("ERROR closing JDBC Connection.",ex);
		}
	}

	public boolean isStale() {
		return _staleConn;
	}

	/**
	 * Builds a JDBC escape call with one placeholder per input plus one trailing output
	 * placeholder: two inputs give {CALL proc(?,?,?)}. A null input is bound as a VARCHAR null.
	 * The returned otResults owns the statement, so the caller must close it. On failure only the
	 * statement is closed and the connection is kept.
	 */
	public otResults callProcedure(String sProcedure, ArrayList<String> oInputs) throws SQLException {
		StringBuffer sCallQuery = null;
		otResults kResults = null;
		CallableStatement kProcStmt = null;
		ResultSet kSqlResults = null;

		if (sProcedure==null) {
			_Log.error("Stored Procedure not specified.");
			return kResults;
		}

		if (!prv_checkConnection()) {
			return kResults;
		}

		sCallQuery = new StringBuffer("{CALL "+sProcedure+"(");

		if (oInputs!=null) {
			for (int i=0;i < oInputs.size(); i++) {
				sCallQuery.append("?");
				sCallQuery.append(",");
			}
		}

    		sCallQuery.append("?)}");

    		try {
			_Log.debug("callProcedure : "+sCallQuery.toString());
    			       
    			kProcStmt = _dbConn.prepareCall(sCallQuery.toString());
	    			int iParam = 1;
	    			if (oInputs != null) 
	    			{
				for (int i=0;i < oInputs.size(); i++)
	    				{
					if (oInputs.get(i)!=null) 
					{
						_Log.trace("INPUT: "+oInputs.get(i));
						kProcStmt.setString(iParam,oInputs.get(i));
					} else {
						kProcStmt.setNull(iParam, Types.VARCHAR);
					}
	
					iParam++;
				}
    			}
    			
    			if (_dbType.compareToIgnoreCase("oracle") == 0) {
				// On Oracle the trailing parameter is registered as a cursor, and the result set
				// is read back from it. Other databases register it as VARCHAR
				// and take the rows from executeQuery instead.
				kProcStmt.registerOutParameter(iParam,OracleTypes.CURSOR);
	    			kProcStmt.executeQuery();
	    			kSqlResults = (ResultSet) kProcStmt.getObject(iParam);
    			} else {
				kProcStmt.registerOutParameter(iParam,Types.VARCHAR);
	    			kSqlResults = kProcStmt.executeQuery();
    			}
    			
			kResults = new otResults(kProcStmt,kSqlResults,this);

		} catch (SQLException ex) {
			_Log.error("Unable to execute SQL stored procedure.",ex);
			closeStatement(kProcStmt);
			throw ex;
		}

		return kResults;
	}

	/**
	 * Builds one placeholder per input, then iNumOutput VARCHAR output placeholders, with commas
	 * only between them: 2 inputs and 1 output give {CALL proc(?,?,?)}, and 2 inputs with 0
	 * outputs give {CALL proc(?,?)}. The first output is read at position iNumInputs+1. Returns
	 * null when iNumOutput is 0. An SQLException also closes the whole connection before it is
	 * rethrown.
	 */
	public ArrayList<String> callProcedure(String sProcedure, ArrayList<String> oInputs, int iNumOutput) throws SQLException {
		StringBuffer sCallQuery = null;
		int iNumInputs = 0;
		CallableStatement kProcStmt = null;
		ArrayList<String> sAnswers = null;
		boolean terminateConnection = false;

		if (sProcedure==null) {
			_Log.error("Stored Procedure not specified.");
			return null;
		}

		if (!prv_checkConnection()) {
			return null;
		}

		sCallQuery = new StringBuffer("{CALL "+sProcedure+"(");

		if (oInputs!=null)
		{
			iNumInputs = oInputs.size();
		}

		for (int i=0;i < iNumInputs; i++)   
		{
	    		sCallQuery.append("?");
			// Adds a comma after an input unless it is the last placeholder of the whole call.
			if ((iNumOutput != 0) || (i != iNumInputs - 1))
 			{
				sCallQuery.append(",");
			}
		}
		
		for (int i=0;i < iNumOutput; i++)
		{
	    		sCallQuery.append("?");
			if (i != iNumOutput - 1)
			{
				sCallQuery.append(",");
			}
		}

    		sCallQuery.append(")}");

    		try {
			_Log.debug("callProcedure : "+sCallQuery.toString());

			kProcStmt = _dbConn.prepareCall(sCallQuery.toString());

			int iParam = 0;
		
			for (int i=0;i < iNumInputs; i++)
    			{
				iParam++;
                		_Log.trace("INPUT : " + oInputs.get(i));
                    		kProcStmt.setString(iParam,oInputs.get(i));
    			}
				
			for (int i=0;i < iNumOutput; i++)
			{
				iParam++;
				kProcStmt.registerOutParameter(iParam,Types.VARCHAR);
			}

    			kProcStmt.execute();

			if (iNumOutput > 0)
			{
				sAnswers = new ArrayList<String>();
			}

			String sAnswer;
			for (int i=0;i < iNumOutput; i++)
			{
				sAnswer = kProcStmt.getString(i + iNumInputs + 1);
				sAnswers.add(sAnswer);
			}
    			
		} catch (SQLException ex) {
			_Log.error("Unable to execute SQL stored procedure.",ex);
			terminateConnection = true;
			throw ex;
		} finally {
			closeStatement(kProcStmt);
			if (terminateConnection)
				close();
		}

		return sAnswers;
	}
	
	
	/**
	 * Runs a plain SQL string and hands the open statement to the returned otResults, which the
	 * caller must close; returns null without error if no connection can be opened.
	 */
	public otResults getQueryResults(String sQuery) throws SQLException 
	{
		otResults kResults = null;
		Statement kStmt = null;
		ResultSet kSqlResults = null;

		try 
		{
			if (!prv_checkConnection()) 
			{
				return kResults;
			}
			
			kStmt = _dbConn.createStatement();
			kSqlResults = kStmt.executeQuery(sQuery);
			kResults = new otResults(kStmt,kSqlResults,this);
			
		} catch (SQLException ex) {
			_Log.error("Unable to execute SQL query.",ex);
			closeStatement(kStmt);
			throw ex;
		}
		
		return kResults;   	
	}
	
	/**
	 * Returns 0 both when no connection could be opened and when no rows changed; an SQLException
	 * closes the statement and the connection before it is rethrown.
	 */
	public int executeUpdate(String sUpdateQuery) throws SQLException
	{					
		PreparedStatement psQuery = null;
		int iRowCount = 0;
		boolean terminateConnection = false;
		
		if (!prv_checkConnection()) 
		{
			return 0;
		}


		try 
		{
			psQuery = _dbConn.prepareStatement(sUpdateQuery);
			iRowCount = psQuery.executeUpdate();
		} catch (SQLException ex) {
			_Log.error("Unable to execute Update Statement.",ex);
			terminateConnection = true;
			throw ex;
		} finally {
			closeStatement(psQuery);
			if (terminateConnection) {
				close();
			}
		}
		
		return iRowCount;
	}
	
	/**
	 * Sets auto-commit on the shared connection, so the setting holds for every later statement
	 * until resetAutoCommit or a reconnect changes it. The caller owns the returned statement and
	 * must close it; with autoCommit false, commit or rollback ends the work.
	 */
	public PreparedStatement createPreparedStatement(String sqlStatement, boolean autoCommit) throws SQLException
	{					
		PreparedStatement ps = null;
		boolean terminateConnection = false;
		
		if (!prv_checkConnection()) 
		{
			return null;
		}


		try 
		{
			_dbConn.setAutoCommit(autoCommit);
			ps = _dbConn.prepareStatement(sqlStatement);
		} catch (SQLException ex) {
			_Log.error("Unable to create Prepared Statement.",ex);
			terminateConnection = true;
			throw ex;
		} finally {
			if (terminateConnection) {
				close();
			}
		}
		
		return ps;
	}
	
	/**
	 * When the connection is stale or closed, or auto-commit is on, it only logs and returns;
	 * nothing is thrown in those cases.
	 */
	public void commit() throws SQLException {
		if (isStale() || ((_dbConn != null) && (_dbConn.isClosed()))) {
			_Log.error("Commit called on closed connection.");
			return;
		}

		if (_dbConn.getAutoCommit()) {
			_Log.error("Commit called on connection with autoCommit enabled.");
			return;
		}

		_dbConn.commit();
	}

	public void rollback() throws SQLException {
		if (isStale() || ((_dbConn != null) && (_dbConn.isClosed()))) {
			_Log.error("Rollback called on closed connection.");
			return;
		}

		if (_dbConn.getAutoCommit()) {
			_Log.error("Rollback called on connection with autoCommit enabled.");
			return;
		}

		_dbConn.rollback();
	}

	/**
	 * Turns auto-commit back on after work begun with createPreparedStatement(…, false); if that
	 * fails, the connection is closed so the next call reconnects.
	 */
	public void resetAutoCommit() {
		try {
			if (!isStale() && ((_dbConn == null) || !_dbConn.isClosed())) {
				_dbConn.setAutoCommit(true);
			}
		} catch (SQLException ex) {
			_Log.error("Error enabling autocommit.",ex);
			close();
		}
	}
	
	/**
	 * Collects the asset_id value of each row into one quoted, comma-separated string. For rows A
	 * and B the loop builds 'A' ,'B' , and the trim leaves 'A' ,'B' with a trailing space; no rows
	 * give an empty string. An SQLException closes the connection before it is rethrown.
	 */
	public String executeQuery(String executeQuery) throws SQLException
	{					
		PreparedStatement psQuery = null;
		boolean terminateConnection = false;
		ResultSet rs=null;

		if (!prv_checkConnection()) 
		{
			return null;
		}

		try 
		{
			// The query must return an asset_id column.
			psQuery = _dbConn.prepareStatement(executeQuery);
			rs=psQuery.executeQuery();
			
			StringBuffer sb=new StringBuffer("");			
			while(rs.next())
			{
				sb.append("'"+rs.getString("asset_id")+"'"+" ,");
			}
			String s=sb.toString();
			// drop the trailing comma, if any row was read
			if (s.length() > 0) {
		    s = s.substring(0, s.length()-1);
			}
			return s;
		} catch (SQLException ex) {
			_Log.error("Unable to execute Update Statement.",ex);
			terminateConnection = true;
			throw ex;
		} finally {
			if(rs != null)
				rs.close();
			closeStatement(psQuery);
			if (terminateConnection) {
				close();
			}
		}
	}		

	/**
	 * Reuses the connection while it is not stale and not closed; otherwise open reconnects. If
	 * the isClosed check throws, the connection is closed and false is returned, so callers return
	 * their empty value.
	 */
	private boolean prv_checkConnection() 
	{

		try 
		{
			if (!isStale() && ((_dbConn == null) || !_dbConn.isClosed())) 
			{
				return true;
			} 

			return open();
		} catch (SQLException ex) {
			_Log.error("JDBC Connection error.",ex);
			close();
		}
		
		return false;
	}


	/**
	 * Accepts null so finally blocks can pass a statement that was never created; close errors are
	 * logged, not thrown.
	 */
	public void closeStatement(Statement kStmt) {
		try {
			if (kStmt != null) {
				kStmt.close();
			}
		} catch (SQLException ex) {
			_Log.error("ERROR Closing SQL statement.",ex);
		}
	}

}

/*
 * Holds the indexer's process-wide settings in static fields that any class in the package reads
 * directly. The static initializer sets defaults, and configInit then overwrites them from the
 * INDEXING/COMMON preferences, resolves the local host name and logs the result, so code that
 * reads these fields before configInit sees only the defaults. The sleep method waits using the
 * configured poll interval. The private helpers check "TABLE.COLUMN" field names against the
 * searchable rows of METADATA_FIELDS through an otConnect connection, doubling single quotes in
 * the names they put into the SQL text.
 */
package com.eldanex.indexer;

import com.eldanex.common.prefs.Preferences;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//-----------------------------------------------------------------------------

class otGlobals
{
	private static Log _Log = LogFactory.getLog(otGlobals.class);

	/**
	 * Fallback for the MODEL_FILTER preference; whatever is chosen becomes sUidFilter.
	 */
	private static final String DEFAULT_MODELS = "MODEL_ID <> 13";
	private static otGlobals _myGlobals = null;

	//-----------------------------------------------------------------------------

	public	static	String		hostname;
	public	static	String		hostbasename;
	/**
	 * Text of an SQL condition on MODEL_ID.
	 */
	public	static	String		sUidFilter;
	public	static	String		sDateFormat;
	public	static	final int	MAX_TRIES = 5;
	public	static	int			numThreads;
	public	static	String		sChunkSize;
	/**
	 * Kept in step with sChunkSize, which configInit rebuilds from this value.
	 */
	public	static int			iChunkSize;
	public	static	SimpleDateFormat	gmtDateFormat;
	public static boolean		restoreLogEnabled;

	/**
	 * Poll interval in seconds, used when sleep is called with 0; it is 5 until configInit loads
	 * DEFAULT_POLL_INTERVAL, whose own default is 30.
	 */
	private static int			_defaultSleep = 5;
	private	static final String	_javaDateFormat = "yyyyMMdd";
	private	static final String	_javaDateTimeFormat = "yyyyMMdd HHmmss";

	//-------------------------------------------------------------------------

		static
		{
			//-- Defaults

			sUidFilter = "MODEL_ID<>13";
			numThreads		= 2;
			sChunkSize		= "1000";
			iChunkSize		= 1000;
			gmtDateFormat	= (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.LONG);
			restoreLogEnabled = false;
		}

	//-------------------------------------------------------------------------

	public static boolean configInit()
	{
		String                sKey;
		StringBuilder		  sTmpname;
		int					  iDotIndex;

		if ( _myGlobals == null )
			_myGlobals = new otGlobals();

		// Set here rather than in the static block, so the GMT zone applies only once configInit
		// has run.
		gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	
		//-- get local computer name

		try
		{
			InetAddress myHost = InetAddress.getLocalHost();

			hostname = myHost.getHostName();
			hostbasename = hostname;
			sTmpname = new StringBuilder();
			sTmpname.append(myHost.getHostName());
			// Only the first label is kept: a name "a.b.c" has its first dot at index 1, so "a"
			// becomes hostbasename; with no dot, or a leading dot, hostbasename stays the full
			// name.
			iDotIndex = sTmpname.toString().indexOf('.');

			if ( iDotIndex > 0 )
			{
				sTmpname.delete(iDotIndex, sTmpname.length());
				hostbasename = sTmpname.toString();
			}
		}
		catch (UnknownHostException uhex)
		{
			_Log.warn("Could not get local hostname.  Using localhost.", uhex);
			hostname		= "localhost";
			hostbasename	= "localhost";
		}

		//-- Optional model filter

		sKey = Preferences.getPreference("INDEXING", "COMMON", "MODEL_FILTER", DEFAULT_MODELS);

		// A null preference leaves the current filter unchanged.
		if ( sKey != null )
			sUidFilter = sKey;
	
		//-- Configured Preferences

		numThreads = Preferences.getIntPreference("INDEXING","COMMON", "NUM_THREADS", 2);
		_defaultSleep = Preferences.getIntPreference("INDEXING","COMMON","DEFAULT_POLL_INTERVAL", 30);
		iChunkSize = Preferences.getIntPreference("INDEXING","COMMON", "ASSET_BLOCK_SIZE", 1000);
		sChunkSize = Integer.toString(iChunkSize);

		sKey = Preferences.getPreference("INDEXING", "COMMON", "ENABLE_INDEX_RESTORE_LOG", "N");

		// Only "Y", in any case, turns the log on; nothing here sets it back to false, so a later
		// call cannot disable it.
		if ( "Y".equalsIgnoreCase(sKey) )
			restoreLogEnabled = true;

		//--------------

		prv_printArgs();
		
		// Host lookup failures fall back to "localhost", so the result is true whenever no
		// exception escapes.
		return true;
	}

	//-------------------------------------------------------------------------

	public static void sleep(int iSeconds)
	{
		// Zero selects the configured interval: with the default of 30, the thread sleeps 30 ×
		// 1000 = 30000 ms.
		if ( iSeconds == 0 )
			iSeconds = otGlobals._defaultSleep;

		try
		{
			Thread.sleep(iSeconds * 1000);
		}
		catch(InterruptedException e)
		{
			// The interrupt is logged and swallowed, and the caller carries on as if the wait had
			// finished.
			_Log.debug("Thread Sleep interrupted");
		}
	}

	//-------------------------------------------------------------------------

	private otGlobals() {}

	//-------------------------------------------------------------------------

	private static void prv_printArgs()
	{
		_Log.info("Argument Indexing Hostname: " + hostname);
		_Log.info("Argument Number of Threads: " + Integer.toString(numThreads));
		_Log.info("Argument Assets Block Size : " + sChunkSize);
		_Log.info("Argument Database Poll Interval: " + Integer.toString(_defaultSleep));
		_Log.info("Argument Asset Model Filter: " + sUidFilter);
	}
	
	//-------------------------------------------------------------------------

	private	static boolean prv_is_wildcard(String sDotField)
	{
		// Expects "TABLE.COLUMN"; "ASSET.*" splits into "ASSET" and "*", which counts as a
		// wildcard because the column part starts with '*'.
		String[] sFieldInfo = sDotField.split("\\.");

		if ( sFieldInfo[1].charAt(0) == '*' )
			return true;
		else
			return false;
	}

	//-------------------------------------------------------------------------
	// Look up the searchable columns of the table named in sDotField.
	//
	//-------------------------------------------------------------------------

	private	static void prv_expand_wildcard(otConnect jdbcConnection, String sDotField)
	{
		String[] sFieldInfo	= sDotField.split("\\.");

		StringBuffer sbQuery = new StringBuffer();

		sbQuery.append("SELECT column_name FROM METADATA_FIELDS ");
		// Doubling single quotes keeps a table name with an apostrophe inside the SQL string
		// literal.
		sbQuery.append(" WHERE IS_SEARCHABLE='Y' AND META_TABLE_ID IS NULL AND TABLE_NAME='"+sFieldInfo[0].replace("'", "''")+"'");

		otConnect.otResults oColumnList = null;

		_Log.debug("Expanding columns for table : " + sFieldInfo[0]);

		try
		{
			oColumnList = jdbcConnection.getQueryResults(sbQuery.toString());

			// A null result set and an empty first row are both reported as having no searchable
			// columns.
			if ( oColumnList == null )
			{
				_Log.info("No Searchable Columns configured for table ["+sFieldInfo[0]+"]");
				_Log.warn("Ignoring Required Metadata ["+sDotField+"]");
				return;
			}

			String sColumnName = oColumnList.getData();

			if ( sColumnName == null )
			{
				_Log.info("No Searchable Columns configured for table ["+sFieldInfo[0]+"]");
				_Log.warn("Ignoring Required Metadata Fields ["+sDotField+"]");
			}

			for (; sColumnName != null; sColumnName = oColumnList.getData())
			{
			}
		}
		catch (SQLException ex)
		{
			_Log.warn("Cannot Expand Required Metadata. Ignoring. ["+sDotField+"]");
		}
		finally
		{
			// Closed in finally, so the result set is released on the early return and after an
			// SQLException.
			if (oColumnList != null)
				oColumnList.close();
		}
	}

	//-------------------------------------------------------------------------

	private	static boolean prv_valid_field(otConnect jdbcConnection, String sDotField)
	{

		// Only a row found for this exact table and column makes the field valid; no result, an
		// empty first row or an SQLException all return false and log a warning.
		boolean bOK = false;
		StringBuffer sbQuery = new StringBuffer();
		otConnect.otResults oAnswer = null;

		try
		{
			String[] sFieldInfo = sDotField.split("\\.");

			sbQuery.append("SELECT column_name FROM METADATA_FIELDS ");
			sbQuery.append(" WHERE IS_SEARCHABLE='Y' AND META_TABLE_ID IS NULL ");
			// Both names are split from "TABLE.COLUMN" and have their quotes doubled before they
			// are inserted.
			sbQuery.append("  AND table_name='"+sFieldInfo[0].replace("'", "''")+"' AND column_name='"+sFieldInfo[1].replace("'", "''")+"'");

			oAnswer = jdbcConnection.getQueryResults(sbQuery.toString());

			if ( oAnswer != null )
			{
				String sName = oAnswer.getData();

				if ( sName != null )
					bOK = true;
			}
		}
		catch (SQLException ex)
		{
			bOK = false;
		}
		finally
		{
			if (oAnswer != null)
				oAnswer.close();
		}

		if ( bOK == false )
			_Log.warn("Ignoring Required Metadata Field ["+sDotField+"]");

		return(bOK);
	}

	//-------------------------------------------------------------------------
}

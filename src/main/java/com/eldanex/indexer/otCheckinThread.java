package com.eldanex.indexer;

import com.eldanex.common.prefs.Preferences;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Background thread that periodically calls the check-in procedure with this host name. It stops
 * crawling or restarts it depending on whether the database reports this indexer as active.
 */
class otCheckinThread extends Thread
{
	private static final String OFF = "off";
  private static final String DEFAULT_PROCEDURE = "INDEXER_MONITOR_PKG.checkin_indexer";
  private final String DEFAULT_TIMEOUT_SQL;

  /**
   * These fields are volatile so other threads see updates. bStop is only checked between sleeps.
   */
  public volatile boolean bStop      =false;
  public volatile boolean bActive    =false;
  private static Log _Log = LogFactory.getLog(otCheckinThread.class);

  private String _RegisterSql   ="indexer_monitor_pkg.checkin_indexer";
  private String _TimeoutSql   =null;
  private String _Hostname      =null;
  private ArrayList<String> _Args         =null;
  private int _TimeoutMsec;
  private otConnect _JdbcConnection=null;
  private boolean _bLogStartStatus  =false;

  otCheckinThread()
  {
    String sDbType;
    // pick the timeout query matching the configured database type
    sDbType = Preferences.getPreference("COMMON", "SERVER", "DB_TYPE");
    // Any DB_TYPE other than Postgresql or HANA, including an unset one, uses the DUAL form of the
    // query.
    if(sDbType != null && sDbType.equalsIgnoreCase("Postgresql")) {
        _TimeoutSql="SELECT INDEXER_MONITOR_PKG.get_indexer_timeout()";
    }else if(sDbType != null && sDbType.equalsIgnoreCase("HANA")){
        _TimeoutSql="SELECT get_indexer_timeout() FROM DUMMY";
    }else{
        _TimeoutSql="SELECT INDEXER_MONITOR_PKG.get_indexer_timeout FROM DUAL";
    }
    // This keeps the database-specific query as the preference default, before configInit can
    // override _TimeoutSql.
    DEFAULT_TIMEOUT_SQL = _TimeoutSql;

    _Args = null;
    _bLogStartStatus=false;
  }

  public boolean configInit()
  {
    String sUseHA= Preferences.getPreference("INDEXING", "COMMON", "HIGH_AVAILABILITY", OFF);
    if (sUseHA==null)
    {
      _Log.debug("Could not find High Availability configuration value");
      return false;
    }

    if (sUseHA.compareToIgnoreCase(OFF) == 0)
    {
      _Log.debug("HA Indexer configured OFF");
      return false;
    }
    // The INACTIVE flag file is created before the first status check, so this host starts out
    // flagged inactive.
    prv_setFileFlag(false);
    // Get the stored procedure name.
    String sRegisterSql= Preferences.getPreference("INDEXING", "COMMON", "CHECKIN_SQL", DEFAULT_PROCEDURE);
    if (sRegisterSql!=null)
    {
      _RegisterSql=sRegisterSql;
    }
    _Log.debug("Indexer Register Stored Procedure : " + _RegisterSql);

    // Get the timeout SQL.
    String sTimeoutSql=Preferences.getPreference("INDEXING", "COMMON", "CHECKIN_TIMEOUT_SQL", DEFAULT_TIMEOUT_SQL);
    if (sTimeoutSql!=null)
    {
      _TimeoutSql=sTimeoutSql;
    }
    _Log.debug("Indexer Checkin Timeout Query : " + _TimeoutSql);

    // Our hostname will be the argument for the stored procedure call
    _Hostname=otGlobals.hostname;

    if (_Hostname==null)
    {
      _Log.debug("Hostname not configured.");
      return false;
    }
    _Args=new ArrayList<String>();
    _Args.add(_Hostname);

    // Create the JDBC connection we'll use to execute the stored procedures.
    _JdbcConnection=new otConnect();
    if (!_JdbcConnection.configInit())
    {
      return false;
    }
    if (!_JdbcConnection.open())
    {
      return false;
    }

    // Get our timeout setting.
    if (!prv_setTimeout())
    {
      return false;
    }
    _Log.debug("Timeout value is " + Integer.toString(_TimeoutMsec));
    return true;
  }
  public void run()
  {
    // The loop ends only when bStop is set. An interrupt just cuts the current sleep short.
    while (!bStop)
    {
      try
      {
        // When checking in, we'll check to see if we should be active and then
        // if the status has change, start or stop crawling as appropriate.
        if (!prv_isActive())
        {
          ManagerThread.stopCrawling();
        }
        else
        {
        	if (!ManagerThread.keepCrawling())
        	{
        		ManagerThread.restartCrawling();
        	}
        }
        // Wait for our timeout;
        sleep(_TimeoutMsec);
      }
      catch (InterruptedException e) {}
    }
    System.out.println("DONE! " + getName());
  }

  private boolean prv_setTimeout()
  {
    // Execute the query to get our timeout
    otConnect.otResults oTimeResults =null;
    boolean terminateConnection = false ;

    String sIndexerTimeout  =null;
    boolean bJdbcOk         =false;
    // The query is retried, one poll interval apart, until it succeeds. After an SQLException the
    // connection is closed before the next attempt.
    while (!bJdbcOk)
    {
      try
      {
        oTimeResults =_JdbcConnection.getQueryResults(_TimeoutSql);
        if (oTimeResults==null)
        {
          return false;
        }
        sIndexerTimeout=oTimeResults.getData();
        if (sIndexerTimeout==null)
        {
          return false;
        }
        bJdbcOk=true;
        // Timeout query should have returned a float worth of minutes.
        // We'll set the time to sleep to slightly less than that.
        Float fTimeout =new Float(sIndexerTimeout);
        // The fraction is truncated before subtracting 30 seconds. For example, "5.7" gives (5*60
        // - 30)*1000 = 270000 ms.
        _TimeoutMsec=(fTimeout.intValue()*60 - 30)*1000;
        // Under one minute there is nothing left to sleep.
        if (_TimeoutMsec <= 0)
        {
          return false;
        }
      }
      catch (NumberFormatException ex)
      {
        return false;
      }
      catch (SQLException ex)
      {
       terminateConnection = true ;
       otGlobals.sleep(0);
      }
      finally
      {
    	  if (oTimeResults != null)
    		  oTimeResults.close () ;
          if (terminateConnection)
          {
        	  _JdbcConnection.close();
          }
      }//end try catch finally
    }//end while
    return true;
  }

  private boolean prv_isActive()
  {
    // Execute our stored procedure to see if we're still active.
    ArrayList<String> sAnswers=null;
    boolean bOldStatus=bActive;
    boolean bJdbcOk=false;
    // An SQLException makes the procedure call repeat after the poll interval, with no limit on
    // attempts.
    while (!bJdbcOk)
    {
      try
      {
        sAnswers=_JdbcConnection.callProcedure(_RegisterSql, _Args, 1);
        bJdbcOk=true;
      }
      catch (SQLException ex)
      {
        otGlobals.sleep(0);
        continue;
      }
      if ((sAnswers==null) || (sAnswers.size()==0))
      {
        bActive=false;
      }

      else
      {
        // Only an uppercase 'Y' as the first character marks this host active.
        if (sAnswers.get(0).charAt(0)=='Y')
        {
          bActive=true;
        }
        else
        {
          bActive=false;
        }
      }
      // The status is logged, and the flag file updated, on every change and once on the very
      // first check.
      if ((bOldStatus!=bActive) || !_bLogStartStatus)
      {
        String sMessage=_Hostname;
        if (bActive)
        {
          sMessage=_Hostname.toUpperCase() + ": HA Status:  ACTIVE Indexer";
        }
        else
        {
          sMessage=_Hostname.toUpperCase() + ": HA Status:  INACTIVE Indexer";
        }
        _Log.info(sMessage);
        _bLogStartStatus=true;
        prv_setFileFlag(bActive);
      }
    }
    return bActive;
  }

  private void prv_setFileFlag(boolean bActive)
  {
  	String teamsHome = System.getenv("TEAMS_HOME");
  	String sFlagname = teamsHome + "/indexer/INACTIVE.txt";
  	File fFlagfile = new File(sFlagname);
  	boolean bExists=false;
  	try {
  		// createNewFile leaves an existing file in place. To go active, the code gives a missing
  		// file one second to appear, then deletes it if it is there.
  		if (!bActive)
  			fFlagfile.createNewFile();
  		else {
  			bExists = fFlagfile.exists();
  			if (bExists == false){
  				_Log.info("Trying to delete file " + sFlagname);
  				otGlobals.sleep(1);
  				bExists=fFlagfile.exists();
  			}
  			fFlagfile.delete();
  		}
  	} catch (IOException e) {
  		_Log.error("Unable to set ACTIVE flag file.", e);
  	}
  }
}

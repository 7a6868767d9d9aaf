package com.eldanex.indexer;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;

import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PriIndexThread extends BaseIndexThread
{
	private static Log _Log = LogFactory.getLog(PriIndexThread.class);
	
	private String   _InitProcedure;
	private String   _DoneProcedure;
	
	/**
	 * These defaults use Oracle rownum syntax. configInit replaces them for SQL Server, PostgreSQL
	 * and HANA, and any other database keeps them.
	 */
	PriIndexThread (int iThreadId)
	{
		_AssetTable = "INDEX_PRI_ASSETS_TMP";
		_UpdateTestQuery = "SELECT count(MODEL_ID) FROM INDEX_PRI_METADATA WHERE rownum=1";
		_CountWhere = "";
		_myName = "Partial Reindex";
		_myId = iThreadId;
	}
	

	
	@Override
	public boolean configInit()
	{
		//Re-init logger to differentiate output. 
		_Log = LogFactory.getLog(PriIndexThread.class);
		// The database-specific assignments below run after super.configInit(), so they take
		// effect over whatever the base class sets.
		super.configInit();

		_InitProcedure = Preferences.getPreference("INDEXING", 
	                                               "COMMON", 
	                                               "PRI_INIT_PROCEDURE", 
	                                               "PKG_OT_INDEXER.init_reindex_fields");
		_DoneProcedure = Preferences.getPreference("INDEXING", 
			                                       "COMMON", 
			                                       "PRI_DONE_PROCEDURE", 
			                                       "PKG_OT_INDEXER.free_reindex_fields");

		//For reindex we look at the metadata table to tell us when there's work to do.
		if(_JdbcConnection.isSqlServer())
		{
			_UpdateTestQuery="SELECT 1 FROM INDEX_PRI_METADATA WHERE EXISTS(SELECT TOP(1) model_id from INDEX_PRI_METADATA)";
			// Only SQL Server works from INDEX_PRI_ASSETS. Every other database uses the _TMP
			// table.
			_AssetTable = "INDEX_PRI_ASSETS"; 
		}
		else if(_JdbcConnection.isPostgresql())
		{
			_UpdateTestQuery="SELECT 1 FROM INDEX_PRI_METADATA WHERE EXISTS(SELECT model_id from INDEX_PRI_METADATA LIMIT 1)";
			_AssetTable = "INDEX_PRI_ASSETS_TMP";
		}
		else if(_JdbcConnection.isHANA())
		{
			_UpdateTestQuery="SELECT 1 FROM INDEX_PRI_METADATA WHERE EXISTS(SELECT  TOP 1 MODEL_ID FROM INDEX_PRI_METADATA)";
			_AssetTable = "INDEX_PRI_ASSETS_TMP";
		}
		return true;
	}
	
	@Override
	public void run()
	{
		boolean bDone = false;
		
		ArrayList<String> sArgs = new ArrayList<String>(1);
		
		// Get handle to manager thread so we can set myself active when my 
		// processing cycle begins.
		ManagerThread myManager = ManagerThread.getManagerThread();
		
		int iUpdatesThisCycle = 0;
		
		//User Id filter passed to the init procedure.
		sArgs.add(otGlobals.sUidFilter);
		

		
		while (ManagerThread.keepCrawling())
		{
			if ((myManager.getMediaMgmtError()==true) 
					||
					 (IndexWriter.getInstance().hasError() == true)) 
			{
				goToSleep();
				continue;
			}
			
			//Check to see if updates exist as "quick & dirty" way to avoid DB calls.
			//Goto into sleep right away if no updates.
			while (pr_updatesExist() == false) 
			{
				// Connections are closed while idle. The parallel connection is only closed for
				// SQL Server.
				_JdbcConnection.close();
				if(_JdbcConnection.isSqlServer())
				{
					_ParallelConnection.close();
				}
				goToSleep();
				if (!ManagerThread.keepCrawling())
				{
					return;
				}
			}
			
			try
			{
				iUpdatesThisCycle = 0;
				myManager.setActive(_myId); //Set thread active.
				
				// The init procedure runs once per cycle, before the pass loop, with the user id
				// filter as its only argument.
				_JdbcConnection.callProcedure(_InitProcedure, sArgs, 0);
				
				// The pass loop only ends when assetsRemain() sees no row in _AssetTable or its
				// query fails.
				while (assetsRemain() == true )
				{
					
					resetAssetCounters();
					
					markAssetsById();
					
					// Load assets ready for update into processing table
					
					fillUpdateList();
					
					//Fetch assets will process all assets currently in the processing
					//table and return the number of assets actually processed.
					iUpdatesThisCycle = fetchAssets(true);
					
					commitUpdates();
					
					_UpdateCount += iUpdatesThisCycle;
					
					cleanAssetTable();
				}
				
				
				//Summarize the update for this pass
				if ((_UpdateCount >= 0) || (_SkipCount > 0))
				{
					_JdbcConnection.callProcedure(_DoneProcedure, null, 0);
					if (_UpdateCount == 0) {
						_Log.info("No Assets to process for Metadata Editor Update.");
					} else {
						logSummary();
					}
				}
			}
			catch(SQLException ex)
			{ 
				// A SQL error is only logged, and the outer loop retries at once without sleeping.
				_Log.error(ex);
			}
			catch (BaseTeamsException bte) {
				_Log.info("Media Managment Error [" + bte.getMessage() + "]");
				// With this flag set, later iterations sleep at the top of the loop until it is
				// cleared.
				ManagerThread.getManagerThread().setMediaMgmtError(true);
				goToSleep();
			}
			catch(Exception ex)
			{
				// Marks the writer as failed, which also makes the top of the loop sleep.
				IndexWriter.getInstance().reportError();
				goToSleep();
			}
			
		} // End while
		
	}
	
	
	
	/**
	 * Returns true only for a parseable value above 0. The EXISTS forms return 1 when a row
	 * exists, and the rownum form counts at most one row. A null result, a non-numeric value or a
	 * SQL error returns false, and a SQL error also closes the connection.
	 */
	private boolean assetsRemain() {
		boolean moreAssets = false;
		StringBuffer sAssetQuery = new StringBuffer();
		otConnect.otResults oResults = null;
		boolean terminateConnection=false;
		
		if(_JdbcConnection.isSqlServer())
		{	
			sAssetQuery.append("SELECT 1 where EXISTS (SELECT TOP(1) ASSET_ID FROM " + _AssetTable + " )");
		}
		else if(_JdbcConnection.isPostgresql())
		{
			sAssetQuery.append("SELECT 1 where EXISTS (SELECT ASSET_ID FROM " + _AssetTable + " LIMIT 1)");
		}
		else if(_JdbcConnection.isHANA())
		{
			// HANA needs a FROM clause, hence the dummy table.
			sAssetQuery.append("SELECT 1 from dummy where EXISTS (SELECT TOP 1 ASSET_ID FROM " + _AssetTable +")");
		}

		else
		{
			sAssetQuery.append("SELECT COUNT(ASSET_ID) FROM " + _AssetTable);
			sAssetQuery.append(" WHERE rownum=1");
		}
		try {
			oResults = _JdbcConnection.getQueryResults(sAssetQuery.toString());
			if (oResults != null)
			{
				String sValue = oResults.getData();
				if(sValue!=null){
					try {
						int iNumAssets = Integer.parseInt(sValue);
						if (iNumAssets > 0) {
							moreAssets = true;
						}
					} catch (NumberFormatException nfe) {
						_Log.warn("Illegal asset count returned. (" + sValue + ")", nfe);
					}
				}
			}
		} catch (SQLException ex) {
			terminateConnection = true;
			_Log.warn(ex);
		}
		finally{
			if(oResults != null){
				oResults.close();
			}
			if(terminateConnection==true){
				_JdbcConnection.close();
			}
		}
		
		
		
		return moreAssets;
	}
	
	
	
	private void logSummary()
	{
		// Example: 8 updated + 2 skipped = 10. With _ExpectedCount at 12 the warning below is
		// logged.
		int iTotal = _UpdateCount + _SkipCount;
		if (iTotal == 0) //if nothing processed just wait for next pass.
		{
			return;
		}
		
		if (iTotal < _ExpectedCount) //Warn if expected assets != total found.
		{
			_Log.warn("Total Assets < Expected count.  Check for other indexing processes in LAN.");
		}
		
		_Log.info(" Metadata Change : Re-Index Summary");
		_Log.info("\tUpdated Assets     : " + Integer.toString(_UpdateCount));
		_Log.info("\tSkipped Assets : " + Integer.toString(_SkipCount));
	}
	
}

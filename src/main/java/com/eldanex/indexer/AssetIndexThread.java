/*
 * Runs one worker of a pool that takes asset work items from the INDEX_WORKQUEUE table and applies
 * them to a search index. Each thread handles only the rows whose SEQ modulo the thread count
 * equals its id. configInit builds the pending-row count query for that partition and must run
 * before run(), because run() uses the JDBC connection, which the constructor leaves null. Each
 * pass of run() checks for pending rows, marks them, and reads back those whose STATUS equals the
 * thread's name into update and delete lists. It then deletes, fetches and commits updates, logs
 * the counts, and cleans the table; on a media-management or index-writer error it sleeps instead.
 */
package com.eldanex.indexer;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.LogFactory;

// Extends BaseIndexThread
public class AssetIndexThread extends BaseIndexThread
{
    // Matches control characters
    private Pattern _Pattern;

    /**
     * Created once and reused by prv_clean_data, which resets it to each new input string.
     */
    private Matcher _Matcher;

    // Constructor
    AssetIndexThread(int iThreadNo)
    {
        _myId = iThreadNo;
        // For example, host base name "idx" and thread 3 give "idx#3"; the queries below compare
        // this value to STATUS to select this thread's rows.
        _myName = otGlobals.hostbasename + "#" + Integer.toString(iThreadNo);

        _UpdateCount = 0;
        _DeleteCount = 0;
        _SkipCount = 0;
        _ExpectedCount = 0;

        // Both connections stay null here, and configInit reads _JdbcConnection only after
        // super.configInit().
        _JdbcConnection = null;
        _ParallelConnection = null;

        _AssetTable = "INDEX_WORKQUEUE";
        _CountWhere = " WHERE STATUS='" + _myName + "'";
        _Pattern = Pattern.compile("\\p{Cntrl}");
        // Bound to an empty string so the matcher exists before its first reset.
        _Matcher = _Pattern.matcher("");
    }

    // Perform initialization for this thread
    public boolean configInit()
    {
        StringBuffer sbTestQuery = new StringBuffer();
        _Log = LogFactory.getLog(AssetIndexThread.class);
        // Call configInit for BaseIndexThread and initalize _UpdateTestQuery
        // attribute for pr_updatesExist method to use.
        super.configInit();
        sbTestQuery.append("SELECT COUNT(ASSET_ID) FROM INDEX_WORKQUEUE WHERE ");
        // SQL Server takes the % operator and other databases take MOD(); with 4 threads and id 2
        // the filter is MOD(SEQ,4)=2, which matches SEQ 2, 6, 10 and so on.
        if (_JdbcConnection.isSqlServer())
            sbTestQuery.append(" SEQ % " + Integer.toString(otGlobals.numThreads) + "=");
        else
            sbTestQuery.append(" MOD(SEQ," + Integer.toString(otGlobals.numThreads) + ")=");
        sbTestQuery.append(Integer.toString(_myId));
        _UpdateTestQuery = sbTestQuery.toString();

        return true;
    }

    // Thread entry point
    public void run()
    {
        ManagerThread myManager = ManagerThread.getManagerThread();
        _Log.info("Thread Starting.");
        int iUpdateCount;

        // This return comes before the try block, so the finally that closes the connection does
        // not run on this path.
        if (!_JdbcConnection.open())
        {
            _Log.warn("Cannot open JDBC Connection ");

            return;
        } // if jdbc->Open failed

        try
        {
            while (ManagerThread.keepCrawling())
            {
                // Reset on every pass, so a pass that fails marking or expects nothing adds zero
                // to _UpdateCount.
                iUpdateCount = 0;
                // While either error flag is set, the pass does no queue work and only sleeps.
                if (myManager.getMediaMgmtError() || IndexWriter.getInstance().hasError())
                {
                	_Log.debug("OTMM or Solr error... sleeping");
                	goToSleep();
                } else {
	                try
	                {
	                    // Runs the _UpdateTestQuery built in configInit.
	                    if (pr_updatesExist())
	                    {
	                        myManager.setActive(_myId);
	
	                        // Mark items as being processed by us (bridge)
	                        // and read them out into a local array
	                        resetAssetCounters();
	                        if (markAssetsBySeq(otGlobals.numThreads) == false)
	                        {
	                            _Log.error("Error marking assets in " + _AssetTable);
	                        }
	                        else
	                        {
	                            fillAssetLists();
	
	                            // Deletions run before updates, and _DeleteCount is set from the
	                            // delete list only when some rows were expected.
	                            if (_ExpectedCount > 0)
	                            {
	                                // Perform deletions
	                                deleteAssets();
	                                _DeleteCount = _deleteIds.size();
	
	                                // Fetch more assets and perform update process
	                                iUpdateCount = fetchAssets(false);
	                                commitUpdates();
	                            } // if expected > 0
	
	                            // Test if we have any work to report
	                            if (iUpdateCount == 0 && _DeleteCount == 0 && _SkipCount == 0)
	                            {
	                                _Log.debug("No Updates to Process.");
	                            }
	                            else
	                            { // log crawling statistics
	                                // Updates are added to the running total, while _DeleteCount
	                                // was assigned directly above.
	                                _UpdateCount += iUpdateCount;
	                                logSummary();
	                            } // if updates > 0
	
	
	                            // Cleaning depends on the marked count, not the expected count, so
	                            // it also runs when every marked row was skipped while building
	                            // the lists.
	                            if (_MarkedAssets > 0)
	                            {
	                                cleanAssetTable();
	                            }
	
	                        } // if mark assets succeeded
	                    }
	                    else
	                    {
	                        _Log.debug("No Assets to process, (zzzz)");
	                        IndexWriter.getInstance().reportError();
	                        goToSleep();
	                    }
	
	                }
	                catch (BaseTeamsException bte)
	                {
	                    // Sets the flag tested at the top of the loop, so later passes take the
	                    // sleep branch while it stays set.
	                    myManager.setMediaMgmtError(true);
	                    goToSleep();
	                }
	                catch (Exception ex)
	                {
	                	// Any other failure is reported to the index writer instead of setting the
	                	// media-management flag.
	                	IndexWriter.getInstance().reportError();
	                    goToSleep();
	                }
                }
            } // while keepcrawling()

            // exits:  Log Results & close jdbc connection
        }
        catch (Exception ex)
        {
            // Reached when an exception escapes the per-pass handlers, for example one thrown from
            // goToSleep; the finally still closes the connection.
            _Log.error("Unable to index assets.  Thread exiting.", ex);
        }
        finally
        {
            _JdbcConnection.close();
            _Log.info(" Thread Done.");
        }
    }

    public void logSummary()
    {
        // Example: 5 updates, 2 deletes and 1 skip against 10 expected give a total of 8, which is
        // below 10 and logs the warning.
        int iTotal = _UpdateCount + _DeleteCount + _SkipCount;

        if (iTotal == 0)
        { // don't log summary for zero assets.
            return;
        }

        if (iTotal < _ExpectedCount)
        {
            _Log.warn("Total Assets < Expected count.  Check for other jdbc_grab processes in LAN.");
        }

        _Log.info(" Crawling Summary");
        _Log.info("	New|Modified Assets     : " + Integer.toString(_UpdateCount));
        _Log.info("	Deleted Assets : " + Integer.toString(_DeleteCount));
        _Log.info("	Skipped Assets : " + Integer.toString(_SkipCount));
    } // logSummary()

    protected void goToSleep()
    {
    	// The asset table is reset before each base-class sleep, on every path that sleeps.
    	resetAssetTable();
        super.goToSleep();
    }

    // Fill _updateIds, _deleteIds with list of assessts ids to process
    private void fillAssetLists()
    {
        // Clear out arraylists
        _updateIds.clear();
        // All four lists are cleared so that each pass starts from empty lists.
        _deleteIds.clear();
        _modelIds.clear();
        _nonLoggedIds.clear();

        // Build query for fetching assets
        StringBuffer sInitQuery = new StringBuffer("SELECT asset_id, action, model_id FROM " + _AssetTable);

        // Add condition based on status which equals this bridge name
        sInitQuery.append(" WHERE STATUS='" + _myName + "'");
        // The filter is inserted verbatim after AND, so it must be a complete SQL condition.
        sInitQuery.append(" AND " + otGlobals.sUidFilter);

        boolean terminateConnection = false;

        // Fetch assets using jdbc direct-connect
        otConnect.otResults oInitResults = null;

        try
        {
            _queueTimer.resume();

            // When no result set is returned, the lists stay empty and the expected count becomes
            // 0.
            oInitResults = _JdbcConnection.getQueryResults(sInitQuery.toString());

            if (oInitResults != null)
            {
                // sort each returned row into the update or delete list
                boolean bMoreRows = oInitResults.getNextRow();
                // Column indexes are 1-based, in the order of the SELECT list.
                int iIdIndex = 1;
                int iActionIndex = 2;
                int iModelIndex = 3;
                String sId;
                String sAction;
                String sModelId;

                while (bMoreRows)
                {
                    AssetIdentifier oUid = null;
                    sId = oInitResults.getColumnData(iIdIndex);
                    sAction = oInitResults.getColumnData(iActionIndex);
                    sModelId = oInitResults.getColumnData(iModelIndex);

                    // Rows with a null asset id are ignored.
                    if (sId != null)
                    {
                        try
                        {
                            // The model id is parsed before the action is checked, so a null or
                            // non-numeric model id drops the whole row, including delete rows.
                            int legacyId = Integer.parseInt(sModelId);
                            oUid = new AssetIdentifier(sId);
                            // A delete always wins: a later delete removes the id from the update
                            // list, and a later update for a deleted id is ignored. For example,
                            // rows (A, modify) then (A, delete) leave A only in the delete list.
                            if ((sAction != null && sAction.compareToIgnoreCase("delete") == 0))
                            {
                                if (!_deleteIds.contains(oUid))
                                {
                                    _deleteIds.add(oUid);

                                    // Make sure not in update list
                                    if (_updateIds.contains(oUid))
                                    {
                                        _updateIds.remove(oUid);
                                    }
                                }
                            }
                            else // Create, Modify, New, etc. (all non-delete actions force pull from OTMM)
                            {
                                if (!_updateIds.contains(oUid) && !_deleteIds.contains(oUid))
                                {
                                    _updateIds.add(oUid);

                                    // A model id of 0 is not recorded, and the contains check
                                    // keeps each model id only once.
                                    if (legacyId != 0 && !_modelIds.contains(legacyId)) {
                                    	_modelIds.add(Integer.valueOf(legacyId));
                                    }

                                    // A null action still counts as an update here, because
                                    // equalsIgnoreCase returns false for null.
                                    if ("reindex".equalsIgnoreCase(sAction) || "resync".equalsIgnoreCase(sAction))
                                    {
                                    	_nonLoggedIds.add(oUid);
                                    }
                                }
                            }
                        }
                        catch (NumberFormatException nfe)
                        {
                            _Log.info("Invalid Model ID : " + sModelId);
                        }
                    }
                    bMoreRows = oInitResults.getNextRow();
                }
            } // if results returned

            _queueTimer.suspend();

            // Counts distinct ids, since the two lists never share one; rows A modify, A delete
            // and B new give 2.
            _ExpectedCount = _updateIds.size() + _deleteIds.size();

            _Log.info("Expected Assets : " + Integer.toString(_ExpectedCount));
        }
        catch (SQLException ex)
        { // trap SQL data access errors
            _queueTimer.suspend();
            // After a SQL failure the connection is closed in finally, and the timer was already
            // suspended above.
            terminateConnection = true;
            _Log.error("Error Initializing Asset IDs from " + _AssetTable, ex);
        } // catch sql errors
        finally
        {
            if (oInitResults != null)
            {
                oInitResults.close();
            } // if oInitResults

            if (terminateConnection)
            {
                _JdbcConnection.close();
            } // if terminate connection
        } // finally
    } // fillAssetLists

    // Delete assets in deleteIds array from index
    private void deleteAssets() throws Exception
    {
        // Keys are asset id strings and every value is null.
        Map<String, Integer> indexerLogMap = new HashMap<String, Integer>();
    	for (AssetIdentifier thisId: _deleteIds)
        {
            IndexWriter.getInstance().deleteAsset(_myId, thisId);
            indexerLogMap.put(thisId.asString(), null); // Ready for SQL
        }
    	// Runs once, after every index delete; if deleteAsset throws partway through, none of the
    	// ids are written to the log.
    	this.updateIndexerLog(indexerLogMap, true); // They're all deleted.
    }

    // Replace control characters with spaces
    private String prv_clean_data(String sData)
    {
        _Matcher.reset(sData);

        // Each control character becomes one space, so "a\tb\n" becomes "a b ".
        String result = _Matcher.replaceAll(" ");
        return result;
    }

}

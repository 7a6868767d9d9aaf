/*
 * Runs one indexer worker that claims rows in a work-queue table by writing its own name into the
 * STATUS column, reads the claimed asset ids back, loads those assets through the media services
 * and hands them to IndexWriter. Claimed ids and the distinct model ids travel from fillUpdateList
 * into fetchAssets through the shared lists, and fetchAssets records each indexed asset in a
 * restore log table in batches. Afterwards the claimed rows are either deleted or set back to
 * 'NONE'. configInit must run before any other method, because it creates the connections, lists
 * and stopwatches that the rest of the code uses. The four stopwatches collect time per phase
 * through resume/suspend pairs and are reported by reportTiming.
 */
package com.eldanex.indexer;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.metadata.services.MetadataBasedOnAssetPropertyRequest;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.AssetServices;
import com.eldanex.asset.services.InheritedMetadataLoadRequest;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.security.SecuritySession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;

public class BaseIndexThread extends Thread
{
	/**
	 * Static, so every worker thread writes to the same logger.
	 */
	protected static Log _Log;

	// Connections
	protected otConnect _JdbcConnection;
	/**
	 * Opened only when the primary connection reports SQL Server; otherwise it stays null.
	 */
	protected otConnect _ParallelConnection;
	/**
	 * Written into STATUS to claim rows and matched in later WHERE clauses, so two threads with
	 * the same name would select, delete or reset each other's rows.
	 */
	protected String _myName;
	/**
	 * Used as the remainder in sequence partitioning and as this thread's key with IndexWriter and
	 * ManagerThread.
	 */
	protected int _myId;
	protected static int MAX_UPDATE_ERRORS = 5;

	// DocId/Logical Lists
	protected ArrayList<AssetIdentifier> _updateIds;
	protected ArrayList<AssetIdentifier> _deleteIds;
	/**
	 * Distinct non-zero model ids. fillUpdateList adds to this list but never clears it, so it
	 * grows across batches.
	 */
	protected ArrayList<Integer> _modelIds;
	/**
	 * Assets whose id is in this set are still indexed but are left out of the restore log map.
	 */
	protected HashSet<AssetIdentifier> _nonLoggedIds;
	protected int _UpdateCount;
	protected int _DeleteCount;
	protected int _SkipCount;
	protected int _AssetCount = 0;
	/**
	 * Set to the number of distinct ids kept by fillUpdateList, not the number of rows it read.
	 */
	protected int _ExpectedCount = 0;
	/**
	 * Row count reported by the most recent mark update.
	 */
	protected int _MarkedAssets = 0;

	// Table Names
	protected String _AssetTable;
	protected String _FieldTable;

	// Queries
	protected String _UpdateTestQuery;
	/**
	 * pr_updatesExist expects this query to return a single value that parses as an int.
	 */
	protected String _CountWhere;

	// Performance Monitoring
	protected StopWatch _pollTimer;
	/**
	 * Each watch is kept suspended between measured sections, because StopWatch.resume throws
	 * unless the watch is suspended.
	 */
	protected StopWatch _queueTimer;
	protected StopWatch _sdkFetchTimer;
	protected StopWatch _writerTimer;

	// Index Logging SQL
	private static final String BULK_UPDATE_SQL = "UPDATE OTMM_INDEX_RESTORE_LOG SET ACTION = ?, ACTION_DATE = ? WHERE ASSET_ID = ? AND ACTION != 'DELETE'";
	/**
	 * The ACTION != 'DELETE' condition stops a later UPDATE from overwriting a row that already
	 * records a deletion.
	 */
	private static final String BULK_INSERT_SQL = "INSERT INTO OTMM_INDEX_RESTORE_LOG (ASSET_ID, ACTION, MODEL_ID, ACTION_DATE) VALUES (?, ?, ?, ?)";

	/**
	 * Leaves every list and timer null; configInit fills them in.
	 */
	BaseIndexThread()
	{
		_JdbcConnection = null;
		_ParallelConnection = null;
	}


	/**
	 * Returns false if either connection fails to initialize, and in that case the lists and
	 * timers are not created.
	 */
	public boolean configInit()
	{
		_Log.info("Initializing Thread");
		_JdbcConnection = new otConnect();
		if (!_JdbcConnection.configInit())
		{
			_Log.error("Failed to initialize JDBC connection");
			return false;
		}

		if (_JdbcConnection.isSqlServer())
		{
			_ParallelConnection = new otConnect();
			if(!_ParallelConnection.configInit())
				return false;
		}

		_updateIds = new ArrayList<AssetIdentifier>();
		_deleteIds = new ArrayList<AssetIdentifier>();
		_modelIds = new ArrayList<Integer>();
		_nonLoggedIds = new HashSet<AssetIdentifier>();
		_UpdateCount = 0;
		_DeleteCount = 0;
		_SkipCount = 0;

		_pollTimer = new StopWatch();
		resetTimer(_pollTimer);
		_queueTimer = new StopWatch();
		resetTimer(_queueTimer);
		_sdkFetchTimer = new StopWatch();
		resetTimer(_sdkFetchTimer);
		_writerTimer = new StopWatch();
		resetTimer(_writerTimer);

		return true;
	}


	/**
	 * Rebuilds _updateIds from the queue rows whose STATUS equals this thread's name, so a mark
	 * method must have claimed the rows first.
	 */
	public void fillUpdateList()
	{
		_updateIds.clear();

		StringBuffer sInitQuery = new StringBuffer("SELECT asset_id, model_id FROM " +
			_AssetTable);
		sInitQuery.append(" WHERE STATUS='" + _myName + "'");
		// The global filter is appended as raw SQL, so it must be a complete predicate.
		sInitQuery.append(" AND " + otGlobals.sUidFilter);
		otConnect.otResults oInitResults = null;
		boolean terminateConnection = false;

		try
		{
			_queueTimer.resume();
			oInitResults = _JdbcConnection.getQueryResults(sInitQuery.toString());
			if (oInitResults != null)
			{
				AssetIdentifier oUid;
				boolean bMoreRows = oInitResults.getNextRow();
				int iIdIndex = 1;
				int iModelIndex = 2;

				while(bMoreRows)
				{
					// First fetch the ID column and build an AssetIdentifier from it.
					oUid = null;
					String sId = oInitResults.getColumnData(iIdIndex);
					String sModelId = oInitResults.getColumnData(iModelIndex);
					if (sId != null)
					{
						try {
							// The model id is parsed before the asset id is queued, so a row whose
							// model id is null or not numeric is logged and dropped. A model id of
							// 0 is not recorded, but its asset is still queued.
							int legacyId = Integer.parseInt(sModelId);
							if (legacyId != 0 && !_modelIds.contains(legacyId))
							{
								_modelIds.add(legacyId);
							}
							oUid = new AssetIdentifier(sId);
							// Duplicate rows are dropped by a linear contains check that relies on
							// AssetIdentifier equality.
							if (!_updateIds.contains(oUid))
							{
								_updateIds.add(oUid);
							}
						} catch (NumberFormatException nfe) {
							_Log.info("Invalid Model ID : " + sModelId);
						}
					}
					bMoreRows = oInitResults.getNextRow();
				} // while(bMoreRows)

				_ExpectedCount = _updateIds.size();
				_Log.info("Expected Assets : " + Integer.toString(_ExpectedCount));
			}
			_queueTimer.suspend();
		} // try
		catch(SQLException ex)
		{
			_queueTimer.suspend();
			// After a query failure the connection is closed in finally, and _updateIds keeps
			// whatever rows were read before the failure.
			terminateConnection = true;
			_Log.error("Error Initializing Asset IDs from " + _AssetTable, ex);
		} // catch(SQLException ex)
		finally
		{
			if (oInitResults != null)
				oInitResults.close();
			if (terminateConnection)
				_JdbcConnection.close();
		} // finally
	} // fillUpdateList()


	/**
	 * Returns the number of non-null assets received. Example: 10 assets with 2 nulls and 1 of
	 * model 13 returns 8, adds 2 to _SkipCount, and sends 7 assets to the writer, because model-13
	 * assets are counted but not written.
	 */
	public int fetchAssets(boolean bUpdateMode) throws Exception
	{
		boolean bSuccess = false;
		int iUpdateCount = 0;
		int iSkipCount = 0;
		Asset[] assets = null;

		// Returns 0 before any service call when the manager stops crawling or nothing is queued.
		if(!ManagerThread.keepCrawling())
		{
			return 0;
		}
		if(_updateIds.size() == 0)
		{
			return 0;
		}

		try
		{
			// Checks the metadata configuration against every model id gathered so far.
			MetadataConfiguration.getInstance().verifyMetadataConfiguration(_modelIds);

			_sdkFetchTimer.resume();
			SecuritySession currSession = MediaMgmtSession.getSession();
			AssetDataLoadRequest request = newRequest();
			RetrieveAssetsCriteria cr = newCriteria();

			_Log.info("Calling Media Management");
			assets = AssetServices.getInstance().retrieveAssets(cr, request, currSession);
			_sdkFetchTimer.suspend();

			// The catch rethrows, so the loop body runs at most once.
			while (!bSuccess)
			{
				try
				{
					_Log.info("Updating Search Index");
					if (iUpdateCount == 0)
					{
						Map<String, Integer> indexerLogMap = new HashMap<String, Integer>();

						for(Asset asset: assets)
						{
							if (asset == null)
							{
								_Log.error("Skipping NULL Asset returned in list.");
								iSkipCount++;
							}
							else
							{
								int iLegacyModelId = asset.getLegacyModelId();
								if (iLegacyModelId != 13)
								{
									if (!_nonLoggedIds.contains(asset.getAssetId())) {
										// Keyed by the id string, so a repeated asset keeps only
										// the last model id for the log.
										indexerLogMap.put(asset.getAssetId().asString(), asset.getLegacyModelId());
									}

									_writerTimer.resume();
									IndexWriter.getInstance().updateAsset(_myId, asset);
									_writerTimer.suspend();
								}
								else
									_Log.info("Skipping asset with MODEL_ID = 13 (" +
										asset.getAssetId().asString() +")");
							} // else
						} // for(Asset asset: assets)
						// The log is written after every asset has reached the writer. An
						// SQLException here fails the whole call even though the assets were
						// already written.
						updateIndexerLog(indexerLogMap, false);
						iUpdateCount = assets.length - iSkipCount;
					}

					bSuccess = true;
					_SkipCount += iSkipCount;
				} // try
				catch(Exception e)
				{
					// The writer watch may already be suspended here, which would make a plain
					// suspend throw.
					suspendIfRunning(_writerTimer);
					_Log.warn("Trouble Indexing assets.");
					throw e;
				} // catch(Exception e)
			} // while (!bSuccess)
		} // try
		catch (BaseTeamsException mmx)
		{
			_Log.error("Unable to contact Media Management Server. [" +
						mmx.getMessage() + "]");
			// The fetch watch is still running only if retrieveAssets threw, so the suspend must
			// tolerate both states.
			suspendIfRunning(_sdkFetchTimer);
			throw mmx;
		}
		catch (Exception ex)
		{
			_Log.error("Error Indexing assets: " + ex.getMessage());
			suspendIfRunning(_sdkFetchTimer);
			throw ex;
		}

		return iUpdateCount;
	} // fetchAssets(boolean bUpdateMode)


	/**
	 * Stops, logs and resets three watches. The writer watch is neither stopped nor reset, so its
	 * figure keeps accumulating across reports.
	 */
	public void reportTiming()
	{
		_pollTimer.stop();
		_queueTimer.stop();
		_sdkFetchTimer.stop();
		_Log.trace(_myName + "  THREAD PERFORMANCE SUMMARY: ------");
		_Log.trace("\t Polling Time: " + _pollTimer.toString());
		_Log.trace("\t Workqueue Table Time: " + _queueTimer.toString());
		_Log.trace("\t SDK Fetch Assets Time: " + _sdkFetchTimer.toString());
		_Log.trace("\t Indexing Output Time: " + _writerTimer.toString());

		resetTimer(_pollTimer);
		resetTimer(_queueTimer);
		resetTimer(_sdkFetchTimer);
	}


	protected void goToSleep()
	{
		// Reports this thread as idle to the manager before pausing.
		ManagerThread.getManagerThread().setIdle(_myId);
		otGlobals.sleep(0);
	}


	/**
	 * Returns true only when the test query's value parses to a positive number. No result, a null
	 * value or an SQLException all give false, and the SQLException also closes the connection.
	 */
	protected boolean pr_updatesExist()
	{
		otConnect.otResults myResults = null;
		boolean terminateConnection = false;

		try
		{
			_pollTimer.resume();
			myResults = _JdbcConnection.getQueryResults(_UpdateTestQuery);

			if(myResults != null)
			{
				String sValue = myResults.getData();
				if(sValue != null)
				{
					int iNumAssets = Integer.parseInt(sValue);
					if(iNumAssets > 0)
					{
						_pollTimer.suspend();
						return true;
					}
				}
			}
			_pollTimer.suspend();
		} // try
		catch (SQLException ex)
		{
			_pollTimer.suspend();
			terminateConnection = true;
			_Log.error("Error polling for updates.", ex);
		} // catch (SQLException ex)
		finally
		{
			if(myResults != null)
				myResults.close();
			if (terminateConnection)
				_JdbcConnection.close();
		} // finally

		return false;
	} // pr_updatesExist()


	protected void resetAssetCounters()
	{
		_UpdateCount = 0;
		_DeleteCount = 0;
		_SkipCount = 0;
	} // resetAssetCounters()


	/**
	 * Builds the load options for retrieveAssets: metadata with inherited fields, security
	 * policies, paths and content text are requested, while storage attributes, vocabulary terms
	 * and container thumbnails are not.
	 */
	protected AssetDataLoadRequest newRequest()
	{
		AssetDataLoadRequest myRequest = new AssetDataLoadRequest();
		myRequest.setLoadMetadata(true);
		myRequest.setLoadInheritedMetadata(true);
		InheritedMetadataLoadRequest metadataRequest = new InheritedMetadataLoadRequest();
		metadataRequest.setIgnorePrivateInheritedMetadata(true);
		myRequest.setInheritedMetadataRequest(metadataRequest);
		myRequest.setLoadSecurityPolicies(true);
		myRequest.setLoadVocabularyTerms(false);
		myRequest.setLoadPath(true);
		myRequest.setLoadAssetContentWithText(true);
		myRequest.setResolveThumbnailsForContainers(false);
		myRequest.setLoadMultilingualFieldValues(true);
		myRequest.setUseIndexerRules(true);

		// Disable loading of storage attributes
		ContentDataRequest contentDataRequest = new ContentDataRequest();
		contentDataRequest.setLoadStorageAttributes(false);
		myRequest.setContentDataRequest(contentDataRequest);

		MetadataBasedOnAssetPropertyRequest metaInfo = new MetadataBasedOnAssetPropertyRequest();
		try
		{
			metaInfo.setAssetPropertyName("metadataModelId");

			// Walks the field sets from index 0 until the first null, mapping each model id to its
			// metadata fields. Sets after a gap are never reached.
			for (int i = 0;;i++)
			{
				ModelFieldSet modelSet = MetadataConfiguration.getInstance().getFieldSetByIndex(i);
				if(null == modelSet) break;
				metaInfo.setMetadataFieldsForPropertyValue(modelSet.getId(), modelSet.getMetadataFields());
			}

			// Set only after the loop completes, so if the configuration throws, the request is
			// returned without a metadata retrieval request.
			myRequest.setMetadataRetrievalRequest(metaInfo);
		}
		catch(Exception e)
		{
			_Log.error("Unable to create new AssetDataLoadRequest.", e);
		}
		return myRequest;

	} // newRequest()


	protected RetrieveAssetsCriteria newCriteria()
	{
		// Snapshots the current _updateIds into the criteria; later changes to the list do not
		// affect the criteria.
		AssetIdentifier[] updateArray = new AssetIdentifier[_updateIds.size()];
		RetrieveAssetsCriteria myCriteria = new RetrieveAssetsCriteria(_updateIds.toArray(updateArray));
		return myCriteria;
	} // newCriteria()


	/**
	 * Claims up to sChunkSize queue rows by asset id, using each database's row-limit syntax: TOP
	 * for SQL Server and HANA, LIMIT for PostgreSQL, and rownum otherwise. Returns false if any
	 * step raised an SQLException.
	 */
	protected boolean markAssetsById()
	{
		boolean bOK = true;
		StringBuffer sMarkQuery = new StringBuffer("UPDATE " + _AssetTable +
			" SET STATUS='" + _myName +"'");

		if(_JdbcConnection.isSqlServer())
		{
			sMarkQuery.append(" FROM (SELECT TOP " + otGlobals.sChunkSize + " ASSET_ID FROM " + _AssetTable);
			sMarkQuery.append(" ) as iq WHERE iq.asset_id=" + _AssetTable + ".asset_id ");
		}
		else if(_JdbcConnection.isPostgresql())
		{
			sMarkQuery.append(" WHERE ASSET_ID IN (select asset_id from " + _AssetTable + " limit " + otGlobals.sChunkSize + ")");
		}

		else if(_JdbcConnection.isHANA())
		{
			String subQuery = "SELECT TOP " + otGlobals.sChunkSize + " asset_id from " + _AssetTable;
			String assetIds = null;
			try {
				// For HANA the ids are fetched first, and the returned string is placed verbatim
				// inside the IN list.
				assetIds = _JdbcConnection.executeQuery(subQuery);
			} catch (SQLException ex) {
				_Log.error("Error marking assets in " + _AssetTable, ex);
				bOK = false;
			}
			sMarkQuery.append(" WHERE ASSET_ID IN (" + assetIds + ")");
			_Log.debug("Query is " + sMarkQuery);
		}
		else	// Assume Oracle
		{
			sMarkQuery.append(" WHERE ASSET_ID IN (select asset_id from " + _AssetTable +
				" WHERE rownum <=" + otGlobals.sChunkSize + ")");
		}

		try
		{
			_MarkedAssets = _JdbcConnection.executeUpdate(sMarkQuery.toString());
			_Log.debug("Marked Assets = " + Integer.toString(_MarkedAssets));
		}
		catch (SQLException ex)
		{
			_Log.error("Error marking assets in " + _AssetTable, ex);
			bOK = false;
		}

		return bOK;
	} // markAssetsById()


	/**
	 * When iNumThreads > 1, claims only rows where SEQ mod otGlobals.numThreads equals _myId.
	 * Example: with 4 threads, the thread with id 2 claims SEQ 2, 6, 10 and so on.
	 */
	protected boolean markAssetsBySeq(int iNumThreads)
	{
		boolean bOK = true;
		StringBuffer sMarkQuery = new StringBuffer("UPDATE " + _AssetTable +
			" SET STATUS='" + _myName +"'");

		if(_JdbcConnection.isSqlServer())
		{
			sMarkQuery.append(" FROM (SELECT TOP " + otGlobals.sChunkSize + " SEQ FROM " + _AssetTable);
			if (iNumThreads > 1)
			{
				sMarkQuery.append("        WHERE SEQ % " + Integer.toString(otGlobals.numThreads) + "=");
				sMarkQuery.append(Integer.toString(_myId));
			}
			// For SQL Server the thread filter sits inside the TOP subquery, so the whole chunk
			// consists of this thread's rows.
			sMarkQuery.append(" ) as iq WHERE iq.seq=" + _AssetTable + ".seq ");
		}
		else if(_JdbcConnection.isPostgresql())
		{
			if (iNumThreads > 1)
			{
				sMarkQuery.append(" WHERE MOD(SEQ," + Integer.toString(otGlobals.numThreads) + ")=");
				sMarkQuery.append(Integer.toString(_myId));
			}
			// The LIMIT subquery picks the first sChunkSize SEQs across all threads before the mod
			// filter applies. With a chunk of 100 and 4 threads, a thread may therefore claim
			// about 25 rows.
			sMarkQuery.append((iNumThreads > 1 ? " AND" : " WHERE") + " SEQ IN (SELECT SEQ FROM " + _AssetTable + " ORDER BY SEQ limit "+ otGlobals.sChunkSize + ")");
		}
		else if(_JdbcConnection.isHANA())
		{
			if (iNumThreads > 1)
			{
				sMarkQuery.append(" WHERE MOD(SEQ," + Integer.toString(otGlobals.numThreads) + ")=");
				sMarkQuery.append(Integer.toString(_myId));
			}
			// As with PostgreSQL, TOP limits the rows before the mod filter, so fewer than
			// sChunkSize rows may be claimed.
			sMarkQuery.append((iNumThreads > 1 ? " AND" : " WHERE") + " SEQ IN (SELECT TOP " + otGlobals.sChunkSize + " SEQ FROM " + _AssetTable + ")");
		}
		else	// Assume Oracle
		{
			if (iNumThreads > 1)
			{
				sMarkQuery.append(" WHERE MOD(SEQ," + Integer.toString(otGlobals.numThreads) + ")=");
				sMarkQuery.append(Integer.toString(_myId));
				// For Oracle, rownum and the mod filter share one WHERE clause, so up to
				// sChunkSize of this thread's own rows are claimed.
				sMarkQuery.append("     AND rownum <=" + otGlobals.sChunkSize);
			}
			else
				sMarkQuery.append(" WHERE rownum <=" + otGlobals.sChunkSize);
		}

		try
		{
			_MarkedAssets = _JdbcConnection.executeUpdate(sMarkQuery.toString());
			_Log.debug("Marked Assets = " + Integer.toString(_MarkedAssets));
		}
		catch (SQLException ex)
		{
			_Log.error("Error marking assets in " + _AssetTable, ex);
			bOK = false;
		}

		return bOK;
	} // markAssetsBySeq()


	/**
	 * Deletes this thread's claimed rows. Errors are only logged, so the rows may stay claimed.
	 */
	protected void cleanAssetTable()
	{
		StringBuffer sDeleteQuery = new StringBuffer("DELETE FROM " + _AssetTable);
		sDeleteQuery.append(" WHERE STATUS='" + _myName + "'");

		try
		{
			_queueTimer.resume();
			_JdbcConnection.executeUpdate(sDeleteQuery.toString());
			_queueTimer.suspend();
		}
		catch (SQLException ex)
		{
			_queueTimer.suspend();
			_Log.error(ex);
		}
	} // cleanAssetTable()


	/**
	 * Sets this thread's claimed rows back to 'NONE' so a later mark can claim them again.
	 */
	protected void resetAssetTable()
	{
		StringBuffer sResetQuery = new StringBuffer("UPDATE " + _AssetTable);
		sResetQuery.append(" SET STATUS='NONE' WHERE STATUS='" + _myName + "'");

		try
		{
			_queueTimer.resume();
			_JdbcConnection.executeUpdate(sResetQuery.toString());
			_queueTimer.suspend();
		}
		catch (SQLException ex)
		{
			_queueTimer.suspend();
			_Log.error(ex);
		}
	} // resetAssetTable()


	protected String pr_getLogicalUid(String sUid)
	{
		boolean bDone = false;

		String sLogicalId = null;
		String sLogicalQuery = "SELECT LOGICAL_UOI_ID FROM UOIS WHERE UOI_ID='" + sUid + "'";
		otConnect.otResults oResults = null;
		boolean terminateConnection = false;

		// Repeats the query, one poll interval apart, until it completes without an SQLException. The
		// result is null when no row matches.
		while (!bDone)
		{
			try
			{
				oResults = _JdbcConnection.getQueryResults(sLogicalQuery);
				if (oResults != null)
					sLogicalId = oResults.getData();
				bDone = true;
			} // try
			catch (SQLException ex)
			{
				_Log.error(ex);
				// Once set, this flag stays true, so every later pass, including a successful one,
				// closes the connection in finally.
				terminateConnection = true;
				otGlobals.sleep(0);
			} // catch (SQLException ex)
			finally
			{
				if (oResults != null)
					oResults.close();
				if (terminateConnection)
					_JdbcConnection.close();
			} // finally
		} // while(!bDone)

		return sLogicalId;
	} // pr_getLogicalUid(String sUid)


	/**
	 * Leaves the watch at zero in the suspended state, which is the state resume requires.
	 */
	protected void resetTimer(StopWatch thisWatch)
	{
		thisWatch.reset();
		thisWatch.start();
		thisWatch.suspend();
	}


	/**
	 * For error paths, which may find the watch already suspended: suspending it again would throw
	 * IllegalStateException and hide the error being handled.
	 */
	private void suspendIfRunning(StopWatch thisWatch)
	{
		try
		{
			thisWatch.suspend();
		}
		catch (IllegalStateException alreadySuspended)
		{
		}
	}


	/**
	 * Returns at once when logging is disabled or the map is empty. Otherwise it looks up existing
	 * log rows 100 ids at a time: for 250 ids the slices are 0–100, 100–200 and 200–250. Existing
	 * rows whose action is not DELETE go to the update list, every found id is removed from the
	 * insert set, and the remaining ids are inserted. Ids whose row already says DELETE are
	 * therefore neither updated nor inserted.
	 */
	protected void updateIndexerLog(Map<String, Integer> indexerLogMap, boolean processingDeletes) throws SQLException
	{
		if (!otGlobals.restoreLogEnabled || indexerLogMap.isEmpty()) {
			return;
		}
		List<String> assetIdList = new ArrayList<String>(indexerLogMap.keySet());
		Date now = new Date();
		List<String> updateIds = new ArrayList<String>();
		List<String> insertIds = new ArrayList<String>();
		int endingOffset;
		int startingOffset = 0;
		while(startingOffset < assetIdList.size()) {
			endingOffset = Math.min(startingOffset + 100, assetIdList.size());
			Set<String> subListSet = new HashSet<String>(assetIdList.subList(startingOffset, endingOffset));
			String inClause = constructInClause(subListSet);

			StringBuffer logEntryExistsQuery = new StringBuffer("SELECT asset_id, action FROM OTMM_INDEX_RESTORE_LOG");
			logEntryExistsQuery.append(" WHERE ASSET_ID IN (" + inClause + ")");
			otConnect.otResults oInitResults = null;
			boolean terminateConnection = false;

			try
			{
				oInitResults = _JdbcConnection.getQueryResults(logEntryExistsQuery.toString());
				if (oInitResults != null)
				{
					boolean bMoreRows = oInitResults.getNextRow();
					int iIdIndex = 1;
					int iActionIndex = 2;

					while(bMoreRows)
					{
						String sId = oInitResults.getColumnData(iIdIndex);
						String sAction = oInitResults.getColumnData(iActionIndex);
						if (!sAction.equals("DELETE")) {
							updateIds.add(sId);
						}
						subListSet.remove(sId);
						bMoreRows = oInitResults.getNextRow();
					} // while(bMoreRows)
				}
			} // try
			catch(SQLException ex)
			{
				terminateConnection = true;
				_Log.error("Error retrieving Asset IDs from OTMM_INDEX_RESTORE_LOG", ex);
				// The connection is closed in finally before the exception leaves, so no update or
				// insert is attempted after a failed lookup.
				throw ex;
			} // catch(SQLException ex)
			finally
			{
				if (oInitResults != null)
					oInitResults.close();
				if (terminateConnection)
					_JdbcConnection.close();
			} // finally
			insertIds.addAll(subListSet);
			startingOffset = endingOffset;
		}
		String action;
		if(processingDeletes) {
			action = "DELETE";
		} else {
			action = "UPDATE";
		}
		if (!updateIds.isEmpty()) {
			addIndexLogBulkUpdates(updateIds, now, action);
		}
		if (!insertIds.isEmpty()) {
			addIndexLogBulkInserts(insertIds, now, action, indexerLogMap);
		}
	}


	/**
	 * Quotes each id and joins the ids with commas. An empty set would make deleteCharAt(-1)
	 * throw, but updateIndexerLog always passes a slice of at least one id.
	 */
	protected String constructInClause(Set<String> subListSet) {
		StringBuilder inClauseBuff = new StringBuilder();
		for (String assetId : subListSet) {
			inClauseBuff.append("'");
			inClauseBuff.append(assetId);
			inClauseBuff.append("',");
		}
		inClauseBuff.deleteCharAt(inClauseBuff.length()-1);
		return inClauseBuff.toString();
	}


	/**
	 * Sends every update as one batch, with the same action and timestamp on each row. The
	 * processor is closed even if the batch fails.
	 */
	protected void addIndexLogBulkUpdates(List<String> updateIds, Date now, String action) throws SQLException {
		BulkUpdateProcessor bulkUpdater = null;
		try {
			bulkUpdater = new BulkUpdateProcessor(BULK_UPDATE_SQL, _JdbcConnection);
			for (String assetId : updateIds) {
					bulkUpdater.setStringParam(1, action);
					bulkUpdater.setDateParam(2, now);
					bulkUpdater.setStringParam(3, assetId);
					bulkUpdater.addBatch();
			}
			bulkUpdater.executeBatch();
		} finally {
			if (bulkUpdater != null) {
				bulkUpdater.close();
			}
		}
	}


	protected void addIndexLogBulkInserts(List<String> insertIds, Date now, String action, Map<String, Integer> indexerLogMap) throws SQLException {
		BulkUpdateProcessor bulkInserter = null;
		try {
			bulkInserter = new BulkUpdateProcessor(BULK_INSERT_SQL, _JdbcConnection);
			for (String assetId : insertIds) {
				bulkInserter.setStringParam(1, assetId);
				bulkInserter.setStringParam(2, action);
				// Every insert id comes from the map's keys, so this lookup finds the model id
				// recorded in fetchAssets.
				bulkInserter.setIntegerParam(3, indexerLogMap.get(assetId));
				bulkInserter.setDateParam(4, now);
				bulkInserter.addBatch();
			}
			bulkInserter.executeBatch();
		} finally {
			if (bulkInserter != null) {
				bulkInserter.close();
			}
		}
	}


	/**
	 * Asks the writer to commit this thread's pending updates. The watch is suspended on both
	 * paths before any exception is rethrown.
	 */
	protected void commitUpdates() throws Exception
	{
		try
		{
			_writerTimer.resume();
			IndexWriter.getInstance().commitUpdates(_myId, false);
			_writerTimer.suspend();
		}
		catch(Exception e)
		{
			_writerTimer.suspend();
			_Log.warn("Trouble Indexing assets.");
			throw e;
		}
	}

} // class BaseIndexThread

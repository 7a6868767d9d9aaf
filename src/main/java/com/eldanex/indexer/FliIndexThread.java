package com.eldanex.indexer;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.services.ContainerServices;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Re-indexes assets for two work tables: changed folders in OTMM_INDEX_FOLDER, and rows with
 * ACTION='FLI_UPDATE' in INDEX_FLI_UPDATES.
 */
public class FliIndexThread extends BaseIndexThread
{

	private String _folderTable;
	private String _fliUpdatesTable;

	private String _IndexFolderTestQuery;
	private String _IndexFliUpdatesTestQuery;

	private AssetIdMap<String> _folderIdMap;
	private Set<AssetIdentifier> _fliAssetIdSet;

	FliIndexThread(int iThreadId)
	{

		_folderTable = "OTMM_INDEX_FOLDER";
		_fliUpdatesTable = "INDEX_FLI_UPDATES";

		_IndexFolderTestQuery = "SELECT COUNT(ASSET_ID) FROM " + _folderTable;
		_IndexFliUpdatesTestQuery = "SELECT COUNT(ASSET_ID) FROM " + _fliUpdatesTable + " WHERE ACTION='FLI_UPDATE'";

		// Set the values of overridden attributes
		_AssetTable = _fliUpdatesTable;
		// Counts against the base asset table are limited to the same action as the field-level
		// test query.
		_CountWhere = " WHERE ACTION='FLI_UPDATE'";

		// Initialize this threads attributes
		_myName = "Field Level Update";
		_myId = iThreadId;
	}

	public boolean configInit()
	{
		super.configInit();
		_fliAssetIdSet = new HashSet<AssetIdentifier>();
		_folderIdMap = new AssetIdMap<String>();
		return true;
	}

	public void run()
	{
		ManagerThread myManager = ManagerThread.getManagerThread();
		try
		{

			// Main Loop
			// Go until there are no more jobs to process.
			while (ManagerThread.keepCrawling())
			{
				// No work is taken while media management or the index writer reports an error.
				if (myManager.getMediaMgmtError() || IndexWriter.getInstance().hasError())
				{
					// Search/data reader has gone down. Wait for it to come
					// back.
					goToSleep();
					continue;
				}
				int iUpdateCount = 0;

				try
				{
					// Process folder updates first, then field level updates.

					if (fli_indexFolderUpdatesExist())
					{
						myManager.setActive(_myId);

						fli_processFolders();
					}

					if (fli_indexFliUpdatesExist())
					{
						iUpdateCount = 0;

						myManager.setActive(_myId);

						// Mark assets in the INDEX_FLI_UPDATES table
						if (!markAssetsById())
						{
							_Log.error("Error marking assets in " + _AssetTable);
							// This skips cleanAssetTable and the sleep, and starts the next pass
							// at once.
							continue;
						}

						// Initialize the updates structure
						fillUpdateList();

						// Index the work queue
						iUpdateCount = fli_indexChunk();

						if ((iUpdateCount == 0) && (_SkipCount == 0))
						{
							_Log.debug("No Updates to Process.");
							continue;
						}

						// Clean up the assets in the working table that were
						// indexed.
						cleanAssetTable();
					}
					else
					{
						goToSleep();
					}
				}
				catch (BaseTeamsException bte)
				{
					// A media management failure sets the manager's error flag, so later passes
					// wait at the top of the loop. Any other exception flags the index writer
					// instead.
					myManager.setMediaMgmtError(true);
					goToSleep();
				}
				catch (Exception ex)
				{
					IndexWriter.getInstance().reportError();
					goToSleep();
				}
			}
		}
		catch (Exception ex)
		{
			_Log.error("Unable to index assets.  Thread exiting.", ex);
		}
		finally
		{
			// Close the connection
			_JdbcConnection.close();

			_Log.info(" Thread Done.");
		}

	}

	/**
	 * Indexes whatever the caller has already placed in _updateIds, commits it, and adds the count
	 * to the running _UpdateCount.
	 */
	private int fli_indexChunk() throws BaseTeamsException, Exception
	{
		// Reset asset counters
		resetAssetCounters();

		// Fetch the assets
		int iUpdateCount = fetchAssets(false);

		// Commit the updates
		commitUpdates();

		if (iUpdateCount > 0)
		{
			_UpdateCount = _UpdateCount + iUpdateCount;
			// Log summary information
			fli_logSummary();
		}

		return iUpdateCount;
	}

	private void fli_indexFolderChunk(boolean forceIndex) throws BaseTeamsException, Exception
	{

		// Unless forced, nothing is indexed until at least one full chunk of IDs has been
		// collected.
		if (!forceIndex && (_fliAssetIdSet.size() < otGlobals.iChunkSize))
		{
			// This is not the last call and there are still not enough IDs
			// collected to make a full chunk yet
			return;
		}

		List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();
		// IDs are copied into a list before removal, because removing from the set while iterating
		// it would throw. For example, 250 IDs with a chunk size of 100 are indexed as 100, 100
		// and 50.
		while (_fliAssetIdSet.size() > 0)
		{
			for (AssetIdentifier assetId : _fliAssetIdSet)
			{
				assetIdList.add(assetId);
				if (assetIdList.size() >= otGlobals.iChunkSize)
					break;
			}
			_updateIds.addAll(assetIdList);
			fli_indexChunk();

			// _updateIds is emptied so the next chunk holds only its own IDs.
			_updateIds.clear();
			_fliAssetIdSet.removeAll(assetIdList);
			assetIdList.clear();
		}

	}

	private void fli_processFolders() throws BaseTeamsException, Exception
	{

		// Folder rows are deleted only when marking succeeded. Rows that were never marked stay
		// for a later pass.
		if (fli_markFolders())
		{
			fli_fetchFolderIds();
			fli_updateAssetIds();
			// force index of remaining assets
			fli_indexFolderChunk(true);
			fli_clearFolders();
		}
	}

	private boolean fli_markFolders()
	{
		boolean bOK = true;
		// Marked rows carry this thread's name in STATUS, which the later select and delete filter
		// on. Each pass marks at most sChunkSize rows, using the row-limit syntax of each
		// database.
		StringBuffer sMarkQuery = new StringBuffer("UPDATE " + _folderTable + " SET STATUS='" + _myName + "'");

		if (_JdbcConnection.isSqlServer())
		{
			// Mark this many folders from the folder table.
			sMarkQuery.append(" FROM (SELECT TOP " + otGlobals.sChunkSize + " ASSET_ID FROM " + _folderTable);
			sMarkQuery.append(" ) as iq WHERE iq.asset_id=" + _folderTable + ".asset_id ");
		}
		else if (_JdbcConnection.isPostgresql())
		{
			sMarkQuery
					.append(" WHERE ASSET_ID IN (select asset_id from " + _folderTable + " LIMIT " + otGlobals.sChunkSize + ")");
		}
		else if (_JdbcConnection.isHANA())
		{
			String subQuery = "SELECT TOP " + otGlobals.sChunkSize + " asset_id from " + _folderTable;
			String assetIds = null;
			try
			{
				// On HANA the IDs are read first and the returned string is placed inside the IN
				// list.
				assetIds = _JdbcConnection.executeQuery(subQuery);

			}
			catch (SQLException ex)
			{
				_Log.error("Error marking assets in " + _folderTable, ex);
				bOK = false;
			}
			sMarkQuery.append(" WHERE ASSET_ID IN (" + assetIds + ")");
		}
		else
		{
			sMarkQuery.append(" WHERE ASSET_ID IN (select asset_id from " + _folderTable + " WHERE rownum <=" + otGlobals.sChunkSize + ")");
		}

		try
		{
			_MarkedAssets = _JdbcConnection.executeUpdate(sMarkQuery.toString());
			_Log.debug("Marked Assets = " + Integer.toString(_MarkedAssets));
		}
		catch (SQLException ex)
		{
			_Log.error("Error marking assets in " + _folderTable, ex);
			bOK = false;
		}
		return bOK;
	}

	/**
	 * Removes the marked folder records from the folder table.
	 */
	private void fli_clearFolders()
	{
		// Build and execute the delete query
		StringBuffer sClearQuery = new StringBuffer("DELETE FROM " + _folderTable);

		// Add the where clause
		sClearQuery.append(" WHERE STATUS='" + _myName + "'");

		try
		{
			// Every marked row is deleted, including rows whose folder was skipped as purged.
			_MarkedAssets = _JdbcConnection.executeUpdate(sClearQuery.toString());
		}
		catch (SQLException ex)
		{
			_Log.error("Error clearing status in " + _folderTable, ex);
		}

	}

	/**
	 * Reads the marked folder IDs and their inheritance type into the folder map. An "all" inheritance type replaces an existing entry for the
	 * same folder.
	 */
	private void fli_fetchFolderIds()
	{
		_Log.debug("<<< fli_fetchFolderIds");
		// Cleared first so the map holds only the folders marked in this pass.
		_folderIdMap.clear();

		// Build the folder query
		StringBuffer sFolderQuery = new StringBuffer("SELECT asset_id, inheritance_type FROM " + _folderTable);

		// Add the where claause
		sFolderQuery.append(" WHERE STATUS='" + _myName + "'");

		// Get the assets with the mark to process
		otConnect.otResults oFolderResults = null;
		boolean terminateConnection = false;
		try
		{
			oFolderResults = _JdbcConnection.getQueryResults(sFolderQuery.toString());
			if (oFolderResults != null)
			{

				// Values from the result set
				boolean bMoreRows = oFolderResults.getNextRow();
				int iIdIndex = 1;
				int iTypeIndex = 2;

				while (bMoreRows)
				{
					AssetIdentifier oUid = null;
					String sId, sInheritanceLevel;
					sId = oFolderResults.getColumnData(iIdIndex);
					sInheritanceLevel = oFolderResults.getColumnData(iTypeIndex);

					oUid = new AssetIdentifier(sId);

					// Don't override preexisting keys
					String sAllOrOne = _folderIdMap.getAssociatedObjectForAssetId(oUid);

					// The first row for a folder decides its level, but a later "all" row
					// overrides it. Once a folder is "all", it never goes back.
					if (sAllOrOne == null)
					{
						// Put the parent in the map
						_folderIdMap.putAssetIdAndAssociatedObject(oUid, sInheritanceLevel);
					}
					else
					{
						if (sInheritanceLevel.compareToIgnoreCase("all") == 0)
						{
							// Inheritance push down on the top level folder
							_folderIdMap.putAssetIdAndAssociatedObject(oUid, sInheritanceLevel);
						}
					}
					bMoreRows = oFolderResults.getNextRow();
				}
			}
		}
		catch (SQLException ex)
		{
			// Catastrophic failure
			terminateConnection = true;
			_Log.error("Error Initializing Folder IDs from " + _folderTable, ex);
		}
		finally
		{
			if (oFolderResults != null)
			{
				oFolderResults.close();
			}
			if (terminateConnection)
			{
				_JdbcConnection.close();
			}
			_Log.debug(">>> fli_fetchFolderIds");
		}
	}

	/**
	 * Collects the folders and their child asset IDs and indexes them in chunks.
	 */
	private void fli_updateAssetIds() throws BaseTeamsException, Exception
	{
		SecuritySession currSession = MediaMgmtSession.getSession();

		fli_newRequest();

		List<AssetIdentifier> folderIdList = new ArrayList<AssetIdentifier>();
		folderIdList.addAll(_folderIdMap.getAssetIdSet());

		// For all of the ids from the full list
		for (AssetIdentifier folderId : folderIdList)
		{
			// determine if we are doing inheritance push down or not for the
			// current folder id
			String inheritanceLevel = _folderIdMap.getAssociatedObjectForAssetId(folderId);

			// The comparison ignores case. "all" loads every descendant; any other value loads
			// only the direct children.
			boolean allLevel = inheritanceLevel.compareToIgnoreCase("all") == 0;

			List<TeamsIdentifier> childIdList = null;

			// fetch and add all of their child ids
			if (allLevel)
			{
				childIdList = ContainerServices.getInstance().getAllDescendantIdsAllVersions(folderId, currSession);
			}
			else
			{
				childIdList = ContainerServices.getInstance().getChildrenIdsAllVersions(folderId, 0, -1, currSession);
			}

			// A null list means the folder was purged, so neither the folder nor its children are
			// added.
			if (childIdList == null)
			{
				// folder has been purged from the repository
				// log it and continue to next
				_Log.info("OTMM_INDEX_FOLDER record for " + folderId.asString() + " skipped. Folder has been purged.");
				continue;
			}
			// the folder itself has been updated, so reindex it too
			_fliAssetIdSet.add(folderId);
			// add all child assets to list to reindex
			for (TeamsIdentifier id : childIdList)
			{
				AssetIdentifier assetId = new AssetIdentifier(id.toString());

				_fliAssetIdSet.add(assetId);
			}

			// index any accumulated chunk of assets
			fli_indexFolderChunk(false);
		}

	}

	private AssetDataLoadRequest fli_newRequest()
	{
		AssetDataLoadRequest myRequest = new AssetDataLoadRequest();

		return myRequest;
	}

	private void fli_logSummary()
	{
		// _UpdateCount keeps growing across chunks, so the totals are cumulative.
		int iTotal = _UpdateCount + _SkipCount;

		if (iTotal == 0)
			return;

		if (iTotal < _ExpectedCount)
		{
			_Log.warn("Total Assets < Expected count.  Check " + "for other indexing processes in LAN.");
		}

		_Log.info(" Inherited Metadata Change : Re-Index Summary");
		_Log.info("\tUpdated Assets     : " + Integer.toString(_UpdateCount));
		_Log.info("\tSkipped Assets : " + Integer.toString(_SkipCount));

	}

	private boolean fli_indexFolderUpdatesExist()
	{
		// Both checks share pr_updatesExist and differ only in the test query they install first.
		_UpdateTestQuery = _IndexFolderTestQuery;
		return pr_updatesExist();
	}

	private boolean fli_indexFliUpdatesExist()
	{
		_UpdateTestQuery = _IndexFliUpdatesTestQuery;
		return pr_updatesExist();
	}

}

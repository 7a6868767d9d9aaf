package com.eldanex.indexer;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.indexer.interfaces.IndexerOutputInterface;
import com.eldanex.solr.SolrConstants;
import com.eldanex.solr.SolrServerWrapper;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrInputDocument;

/**
 * Queues asset updates and deletes and sends them together as one request when commitUpdates is
 * called.
 */
public class SolrOutput implements IndexerOutputInterface
{
	private static Log _Log	= LogFactory.getLog(SolrOutput.class);
	
	//maximum number of times we retry for any single doc update request
	private static int MAX_RETRIES = 5;
	//size of our batches
	private int		   _batchSize;
	//commit-within time in milliseconds applied to update requests; commits are only issued when this is greater than 0
	private int		   _defaultCommitTime;
	
	//list of all current SOLR doc objects queued up for updating.  these are "ready to go" solrj objects that are easy to send off to be indexed
	private ArrayList<SolrInputDocument>	_updateDocList = null;
	/**
	 * Asset id strings, sent through deleteById.
	 */
	private ArrayList<String> 				_deleteIdList = null;
	
	//the index we have on our SOLR server pool to be utilizing
	private int		 _solrClientIndex = -1;

	//holds whether the SOLR connection to the update server is open
	private boolean	 _isOpen = false;	
	
	
	/**
	 * initializes the values used to configure our component's basic settings - batch size, commit time etc.
	 */
	@Override
	public void initialize()
	{
		// Creates both queues, so it must run before updateAsset or deleteAsset. A failure is only
		// logged.
		try
		{
			//get the preference values for SOLR
			_batchSize = Preferences.getIntPreference("INDEXING", "SOLR",
					"BATCH_SIZE", 100);
			
			// The preference is in seconds, for example 300 gives 300000 ms. Zero or a negative
			// value is kept as is, which turns off both commitWithin and the forced commit.
			int commitTimeSeconds = Preferences.getIntPreference("INDEXING", "SOLR",
																		"DEFAULT_COMMIT_TIME",
																		300);
			
			if (commitTimeSeconds>0) {
				_defaultCommitTime = commitTimeSeconds*1000;
			} else {
				_defaultCommitTime = commitTimeSeconds;
			}
			
			
			_deleteIdList = new ArrayList<String>();
			
			
			_updateDocList = new ArrayList<SolrInputDocument>();
		}
		catch (Exception ex)
		{
			_Log.error("Error configuring SolrOutput", ex);
		}
	}
	
	
	/*
	 * returns a string-format summary of where this output object is putting its information
	 * 
	 * @see com.eldanex.indexer.interfaces.IndexerOutputInterface#getLocation()
	 */
	@Override
	public String getLocation()
	{
		return SolrServerWrapper.getSolrUrl();
	}
	
	
	/**
	 * attempt to open up a handle to the SOLR update server in preparation for indexing
	 * 
	 * @throws Exception
	 */
	@Override
	public void openOutput() throws Exception
	{
		//obtain a handle from the indexing server pool to go on our SOLR update server.
		
			_solrClientIndex = SolrServerWrapper.connectToUpdateServer(SolrConstants.INDEXING_SVR);
			_Log.info("Connected to Solr server: " + SolrServerWrapper.getSolrUrl());

			_isOpen = true;
		
		
		_Log.trace("SolrWrapper() constructor<<");
	}
	
	
	/**
	 * tells the solr wrapper what kind of block update size we want for our update request batches.
	 * 
	 * @param iBlockSize
	 */
	@Override
	public void setBlockSize(int iBlockSize)
	{
		// Only takes effect when the BATCH_SIZE preference was 0. Otherwise the preference wins.
		if (_batchSize == 0) {
			_batchSize = iBlockSize;
		}
	}
	
	
	/**
	 * performs a full de-index on the entirety of the SOLR server, then commits and optimizes.
	 * 
	 * @throws Exception
	 */
	@Override
	public void clearIndexes() throws Exception
	{
       // Removes every document in the index with *:*, then hard-commits and optimizes. openOutput
       // must have set _solrClientIndex first.
       SolrClient server = SolrServerWrapper.getSolrUpdateServer(_solrClientIndex);
       server.deleteByQuery("*:*");
       server.commit();
       server.optimize();
	}
	
	
	/**
	 * performs a full optimization on the entirety of the SOLR server, followed by a commit
	 * 
	 * @throws Exception
	 */
	@Override
	public void optimizeIndexes() throws Exception
	{
		 SolrClient server = SolrServerWrapper.getSolrUpdateServer(_solrClientIndex);
		 UpdateRequest opt = new UpdateRequest();
		 UpdateRequest cmt = new UpdateRequest();
		 
		 // Optimizes down to a single segment.
		 opt.setAction(AbstractUpdateRequest.ACTION.OPTIMIZE, true, true, 1, true);
		 server.request(opt);

		 cmt.setAction(AbstractUpdateRequest.ACTION.COMMIT, true, true, 1, true);
		 server.request(cmt);
	}
	
	
	/**
	 * determines whether the SOLR server is up and available for indexing.  Sends a low-impact ping to SOLR to see if it responds.
	 * 
	 * @return
	 */
	@Override
	public boolean isAlive()
	{
		// -1 is the initial value and is also set by closeOutput, so no ping is sent when not
		// connected.
		if (_solrClientIndex == -1) {
			return false;
		}
		
		try {
			SolrClient server = SolrServerWrapper.getSolrUpdateServer(_solrClientIndex);
			
			server.ping();
			
			return true;
		} catch (Exception solrx) {
			_Log.error("SOLR Server is not responding." + solrx.getMessage());
		}
		
		return false;
	}
	
	
	
	/**
	 * converts the asset into a SOLR doc and queues it for updating.  Does not actually send the 
	 * update - the queue is sent to SOLR by commitUpdates
	 * 
	 * @param thisAsset
	 * @throws Exception
	 */
	@Override
	public void updateAsset (Asset thisAsset) throws Exception 
	{
		try
		{	
			SolrInputDocument solrDoc = AssetToSolrDocConverter.convertAsset(thisAsset);
			
			_Log.info("Converted Asset " + thisAsset.getAssetId().asString());
			
			//queue the doc for the next batch sent to SOLR
			updateRequest(solrDoc);
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	
	
	/**
	 * queues the index of the given asset for deletion - the queue is sent to SOLR by commitUpdates
	 * 
	 * @param assetId
	 * @throws Exception
	 */
	@Override
	public void deleteAsset(AssetIdentifier assetId) throws Exception 
	{
		_Log.info("Deleting Asset " + assetId.asString());
		_deleteIdList.add(assetId.asString());
	}
	
	
	/**
	 * Sends all queued up update and remove requests to SOLR.  If the force flag is set and _defaultCommitTime > 0, 
	 * we also issue a commit call after sending updates to SOLR
	 * 
	 * @param bForceCommit
	 * @throws Exception
	 */
	@Override
	public void commitUpdates(boolean bForceCommit) throws Exception
	{
		// Queues are sent only when non-empty. They are cleared only after the send and any commit
		// succeed, so on an exception the queued items stay and go out again on the next call.
		int iQueueTotal = 0;
		if (_updateDocList != null) {
			iQueueTotal += _updateDocList.size();
		}
		
		if (_deleteIdList != null) {
			iQueueTotal += _deleteIdList.size();
		}
		
		try
		{
            //do we send off the update and removal queues?
			if (iQueueTotal > 0)
			{
				prv_sendQueuesToSolr();
			}
			
			//do we do the commit?
			if (bForceCommit && (_defaultCommitTime>0))
			{
				prv_commit();
			}
			
			//once all batches are sent, clear out all our queues to receive more data
			prv_clearQueues();

		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	
	/**
	 * attempts to close the connection to the solr update server down.  if output is still open, we make an attempt to commit 
	 * our last set of updates before closing off (force commit)
	 * 
	 * @return
	 */
	@Override
	public boolean closeOutput()
	{
		// The final commit is attempted only when open. The finally block always releases the pool
		// entry and marks the output closed, even when that commit fails.
		boolean bOk = true;
		
		try
		{
			if (_isOpen == true)
			{
				commitUpdates(true);
			}
		}
		
		catch(Exception ex)
		{
			_Log.error("SOLR ERROR" + ex.getMessage());
			bOk=false;
		}
		finally
		{
			SolrServerWrapper.releaseUpdateServer(_solrClientIndex);
			_solrClientIndex = -1;
			_isOpen = false;
		}
		return bOk;
	}

	
	/**
	 * adds the solr input doc we've reconstructed from the DAMC structure to the update queue - all updates within 
	 * are sent off to SOLR at the same time
	 * 
	 * @param solrDoc
	 */
	private void updateRequest(SolrInputDocument solrDoc) 
	{
		_updateDocList.add(solrDoc);
	}
		
	
	/*
	 * sends all queued up update and remove requests to SOLR.  If there aren't any updates or removals for either operation, that part
	 * of the request is skipped and not sent.
	 */
	private void prv_sendQueuesToSolr() throws Exception
	{
        // update request wrapper that will eventually fill up and handle sending updates to SOLR server.
    	UpdateRequest request = new UpdateRequest();
        
        ///////////////////////////////////////////////
    	// handle our update doc queue
        prv_sendUpdatesToSolr(request);

    	///////////////////////////////////////////////
        // handle our delete doc queue
        prv_sendDeletesToSolr(request);
        
        // Without a positive commit time, no commitWithin is set on the request.
        if (_defaultCommitTime > 0) {
        	request.setCommitWithin(_defaultCommitTime); 
        }
        
        //process the request all at once with whatever updates/deletes were available
        request.process(SolrServerWrapper.getSolrUpdateServer(_solrClientIndex));
	}
	
	/*
	 * adds all existing update (insert) requests to the given solr request 
	 */
	private void prv_sendUpdatesToSolr(UpdateRequest solrRequest) throws Exception
	{
		//if we don't have any updates in our queue, don't bother sending
        if ((_updateDocList == null)  || (_updateDocList.size() == 0)) 
        {
        	return;
        }
        else
        {
        	//add the queued up updates to out SOLR request if we've got 'em
        	solrRequest.add(_updateDocList);
        	_Log.info("Updated " + Integer.toString(_updateDocList.size()) + " Assets");
        }
	}
	
	
	/*
	 * adds all existing delete requests to the given solr request
	 */
	private void prv_sendDeletesToSolr(UpdateRequest solrRequest) throws Exception
	{
		//if we don't have any deletes in our queue, don't bother sending
        if ((_deleteIdList == null)  || (_deleteIdList.size() == 0)) 
        {
        	return;
        }
        else
        {
        	//add the queued up deletes to out SOLR request if we've got 'em
        	solrRequest.deleteById(_deleteIdList);
        	_Log.info("Deleted " + Integer.toString(_deleteIdList.size()) + " Assets");
        }
	}
	
	
	/*
	 * empties the update and delete queues... clean for new data!
	 */
	private void prv_clearQueues()
	{
		_updateDocList.clear();
		_deleteIdList.clear();
	}
	
	private void prv_commit() throws Exception
	{
		  try {
			  	SolrClient solrSvr = SolrServerWrapper.getSolrUpdateServer(_solrClientIndex);
			  	
				solrSvr.commit(); 
				  
				_Log.info("solr commit request has been processed");

			  } catch (Exception e) {
				_Log.error("Unable to complete SOLR commit",e);
				throw e;
			  }
	}
	
}

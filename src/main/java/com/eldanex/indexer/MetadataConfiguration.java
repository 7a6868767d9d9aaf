package com.eldanex.indexer;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.services.MetadataServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.solr.SolrConstants;

import java.util.ArrayList;
import java.util.TreeSet;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Process-wide holder of one ModelFieldSet per metadata model. initialize() must run before
 * refreshMetadataConfiguration(), and a refresh must succeed before any lookup.
 */
public class MetadataConfiguration 
{
	private static Log			_Log				= LogFactory.getLog(MetadataConfiguration.class);
	
	private static MetadataConfiguration _myConfiguration = null;
	/**
	 * Null until the first successful refresh. numModels(), the getFieldSet lookups and
	 * verifyMetadataConfiguration dereference it without a check.
	 */
	private ArrayList<ModelFieldSet>		_modelFields = null;
	/**
	 * Built by a refresh and only published through prv_setModelSets, so readers see either the
	 * previous list or a complete new one, never a half-built list.
	 */
	private ArrayList<ModelFieldSet>		_tempFields = null;
	private TreeSet<TeamsIdentifier> _reqdFieldSet;
	private StopWatch 						_initTimer = new StopWatch();
	private StopWatch						_verifyTimer;
	
	
	
	//************************************************************************
	//------------------------------------------------------------------------
	// Class Methods
	
	public static MetadataConfiguration getInstance()
	{
		if(_myConfiguration == null){
			_myConfiguration = new MetadataConfiguration();
		}
		return _myConfiguration;
	}
	
	
	
	//************************************************************************
	//------------------------------------------------------------------------
	// Public Methods
	
	public void initialize() throws BaseTeamsException
	{
		// Fills _reqdFieldSet. prv_initializeModelSets passes that set to addFields, which
		// iterates it, so this must run before any refresh.
		prv_initializeRequiredFields();
	}
	
	
	// The application should call this method if any assets indexed during
	// the most recent cycle have a Model ID that is not current (ie. not 
	// in our local store).
	public void verifyMetadataConfiguration(ArrayList<Integer> legacyIdList) throws BaseTeamsException
	{
		// Check to see if we have any models which are newer than those in our store
		// Unless we do, we won't bother updating.
		int numExisting = 0;
		_verifyTimer.resume();
		for (ModelFieldSet modelSet : _modelFields)
		{
			int legacyId = modelSet.getLegacyId();
			
			if (legacyIdList.contains(legacyId))
			{
				numExisting++;
			}
		}
		_verifyTimer.suspend();

		// A legacy id with no stored model leaves numExisting short. Each stored model is counted
		// once, so duplicate ids also trigger this: with the list [5, 5] and model 5 stored, 1 <
		// 2.
		if (numExisting < legacyIdList.size())
		{
			_Log.info("INFO : Assets in list have new Model ID");
			
			//Refresh MMC Session so Model updates.
			try {
				// This only refreshes the session. _modelFields stays as it is until
				// refreshMetadataConfiguration runs.
				MediaMgmtSession.refreshLogin();
			} catch (Throwable e) {
				_Log.error(e);
				// Every Throwable, including Errors, reaches the caller as a BaseTeamsException.
				throw new BaseTeamsException("message.error.default", "unknown error", e);
			} 
		}
	}
	
	
	// Get the current Model configurations from MMC.
	public synchronized void refreshMetadataConfiguration() throws BaseTeamsException
	{
		_Log.info("Refreshing Metadata Configuration.");
		
		prv_initializeModelSets();
	}
	
	
	public int numModels()
	{
		return _modelFields.size();
	}
	
	
	//Returns the model requested by index, or null if the index is out of range.
	public synchronized ModelFieldSet getFieldSetByIndex(int iIndex)
	{
		ModelFieldSet thisSet = null;
		
		if ((iIndex >= 0) && (iIndex < _modelFields.size()))
		{
			thisSet = _modelFields.get(iIndex);
		} 
		return thisSet;
	}
	
	// Verify that this returns the correct value, else use TeamsIndentifier;
	public synchronized ModelFieldSet getFieldSet(int iLegacyId)
	{
		for (ModelFieldSet aModelSet : _modelFields) {
			if (iLegacyId == aModelSet.getLegacyId()) {
				return aModelSet;
			}
		}
		return null;
	}
	
	public synchronized ModelFieldSet getFieldSet(TeamsIdentifier modelId)
	{
		for (ModelFieldSet aModelSet : _modelFields) {
			// modelId must be non-null.
			if (modelId.equalsId(aModelSet.getId())) {
				return aModelSet;
			}
		}
		return null;
	}
	
	
	public void reportTiming()
	{
		// stop() is accepted from the suspended state that resetTimer and the resume/suspend pairs
		// leave behind.
		_initTimer.stop();
		_verifyTimer.stop();
		
		_Log.trace("METADATA Initialization Time: " + _initTimer.toString());
		_Log.trace("METADATA Verifying Time: " + _verifyTimer.toString());
		
		resetTimer(_initTimer);
		resetTimer(_verifyTimer);
	}
	
	
	//************************************************************************
	//------------------------------------------------------------------------
	// Private Methods
	
	private MetadataConfiguration()
	{
		resetTimer(_initTimer);
		_verifyTimer = new StopWatch();
		resetTimer(_verifyTimer);
	}
	
	/**
	 * StopWatch.resume() only works on a suspended watch, so each timer is parked at zero in the
	 * started-then-suspended state. The resume/suspend pairs then add up only the timed sections.
	 */
	private void resetTimer(StopWatch thisTimer)
	{
		thisTimer.reset();
		thisTimer.start();
		thisTimer.suspend();
	}
	
	private synchronized void prv_setModelSets()
	{
		_modelFields = _tempFields;
		_tempFields = null;
	}
	
	private void prv_initializeRequiredFields() throws BaseTeamsException
	{
		// Ordering and duplicate removal follow TeamsIdentifierComparator, not equals().
		_reqdFieldSet = new TreeSet<TeamsIdentifier>(new TeamsIdentifierComparator());
		for (int i=0; i<SolrConstants.REQUIRED_FIELDS.length; i++)
		{
			_reqdFieldSet.add(new TeamsIdentifier(SolrConstants.REQUIRED_FIELDS[i]));
		}
	}
	
	
	private void prv_initializeModelSets() throws BaseTeamsException
	{
		
		ModelFieldSet thisSet;
		int legacyId;
		
		SecuritySession currSession = MediaMgmtSession.getSession();
		
		try
		{
			// Always a new list, so nothing left by a refresh that failed part-way is published.
			_tempFields = new ArrayList<ModelFieldSet>();
			
			
			_initTimer.resume();
			MetadataModel models[] = MetadataServices.getInstance().retrieveAllModels(currSession);
			
			// Retrieve each model
			for (int modelIdx = 0; modelIdx < models.length; modelIdx++)
			{	
				legacyId = models[modelIdx].getLegacyId();
				
				if (legacyId != 13) //Ignore system model - id 13
				{
					thisSet = new ModelFieldSet(models[modelIdx]);
					thisSet.populate();
					// Required fields are merged after the model's own fields, and the set drops
					// any already present.
					thisSet.addFields(_reqdFieldSet);
					_tempFields.add(thisSet);
				}
			}
			
			_initTimer.suspend();
			
			
			// Reached only when every model was built. On an exception the previously published
			// list stays in use.
			prv_setModelSets();
		}
		catch(BaseTeamsException mmx)
		{
			// Returns the timer to the suspended state so the next resume() is accepted.
			_initTimer.suspend();
			_Log.error("ERROR Initializing Model Sets. [" + mmx.getMessage() + "]");
			throw mmx;
		}
		
	}
	

	
}

/*
 * Command-line tool that sets up the Solr cloud index: it reads shard, replica and collection
 * flags from the arguments, uploads a configset from the TEAMS_HOME directory to ZooKeeper, and
 * then either reloads or creates the collection. main parses the flags into strings, checks them
 * through convertParamtoInt, connects through the static SolrServerWrapper, and then calls
 * uploadConfigSet before reloadCollection or createCollection. The connection must be opened
 * before any client is fetched and released before exit. Any failure ends the process with status
 * 1.
 */
package com.eldanex.indexer;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.solr.SolrConstants;
import com.eldanex.solr.SolrServerWrapper;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.response.CollectionAdminResponse;
import org.apache.solr.common.cloud.ZkConfigManager;

public class SolrCloudAdmin
{

	private static Log _Log = LogFactory.getLog(SolrCloudAdmin.class);
	/**
	 * The collection name can be overridden with -collectionName. The configset name is fixed, and
	 * createCollection binds the collection to it.
	 */
	private static final String OTMM_COLLECTION_NAME = "otmm";
	private static final String OTMM_CONFIGSET_NAME = "otmm";
	/**
	 * Inclusive upper bounds that main passes to convertParamtoInt; 1 is the lower bound.
	 */
	private static final Integer MAX_SHARDS = 20;
	private static final Integer MAX_REPLICAS = 20;
	
	private static final Integer MAX_SHARDS_PER_NODE = 20;
	/**
	 * Resolved relative to TEAMS_HOME in uploadConfigSet.
	 */
	private static final String CONFIGSET_DIR="solrcloud7_otmm_configset";
	

	public static void main(String[] args)
	{
		String collectionName  = null;
		String numShards  = null;
		String numReplicas  = null;
		String maxShardsPerNode = null;
		Integer numShardsInt = null;
		Integer numReplicasInt= null; 
		Integer maxShardsPerNodeInt= null;
		boolean uploadConfigOnly = false;
		
		_Log.info("**************** STARTING SOLR Cloud Admin **************");

		// Flags match case-insensitively, and each value flag consumes the next argument by
		// advancing i. A repeated flag keeps its last value, unknown arguments are skipped, and a
		// value flag given last with no value leaves its string null so the default applies.
		for (int i = 0; i < args.length; i++)
		{
			_Log.debug("args[" + i + "]=" + args[i]);
			if (args[i].compareToIgnoreCase("-numShards") == 0)
			{
				i++;
				if (i < args.length)
				{
					numShards = args[i];
					_Log.info("Number of Shards: " + numShards);
				}
				else
				{
					_Log.debug("No value specified for -numshards parameter, using default");
				}
				
				

			}
			else if (args[i].compareToIgnoreCase("-numReplicas") == 0)
			{
				i++;
				if (i < args.length)
				{
					numReplicas = args[i];
					_Log.info("Number of Replicas per Shard: " + numReplicas);
				}
				else
				{
					_Log.debug("No value specified for -numReplicas parameter, using default");
				}
			}
			else if (args[i].compareToIgnoreCase("-maxShardsPerNode") == 0)
			{
				i++;
				if (i < args.length)
				{
					maxShardsPerNode = args[i];
					_Log.info("Max Shards Per Node: " + maxShardsPerNode);
				}
				else
				{
					_Log.debug("No value specified for -maxShardsPerNode parameter, using default");
				}
			}
			else if (args[i].compareToIgnoreCase("-collectionName") == 0)
			{
				i++;
				if (i < args.length)
				{
					collectionName = args[i];
					_Log.info("Collection Name: " + collectionName);
				}
			}
			else if (args[i].compareToIgnoreCase("-uploadConfigOnly") == 0)			
			{
				uploadConfigOnly = true;
			}
			
		}
		
		if (collectionName == null)
		{
			collectionName = OTMM_COLLECTION_NAME;
		}
		
		// An absent flag defaults to 1. A given value must parse and lie in range: for example,
		// "-numShards 25" yields null because 25 > 20, and main then exits below.
		if(numShards == null)
		{
			numShardsInt = 1;
		}
		else
		{
			numShardsInt = convertParamtoInt(numShards, "-numShards", MAX_SHARDS);
		}
		
		if(numReplicas == null)
		{
			numReplicasInt = 1;
		}
		else
		{
			numReplicasInt = convertParamtoInt(numReplicas, "-numReplicas", MAX_REPLICAS);
		}
		
		if(maxShardsPerNode == null)
		{
			maxShardsPerNodeInt = 1;
		}
		else
		{
			maxShardsPerNodeInt = convertParamtoInt(maxShardsPerNode, "-maxShardsPerNode", MAX_SHARDS_PER_NODE);
		}
		
		
		// Numeric flags are still validated in upload-only mode even though only createCollection
		// uses them.
		if(_Log.isDebugEnabled() && !uploadConfigOnly)
		{
			_Log.debug("Using Collection name: " + collectionName);
			_Log.debug("Using Num Shards: " + numShardsInt);
			_Log.debug("Using Num Replicas: " + numReplicasInt);
			_Log.debug("Using Max Shards Per Node: " + maxShardsPerNodeInt);
		}
		
		// A null here can only come from convertParamtoInt rejecting a value, which has already
		// logged why. All three values are checked first, so every bad flag is reported before the
		// exit.
		if(numShardsInt == null || numReplicasInt == null || maxShardsPerNodeInt == null)
		{
			logExit();
			System.exit(1);
		}
		
		//initialize the connection to the server, we'll need it
		try
		{
			SolrServerWrapper.connectToServer(SolrConstants.CLOUD_ADMIN_SVR);
		} catch (BaseTeamsException bte)
		{
			_Log.error("Unable to connect to Solr", bte);
			logExit();
			System.exit(1);
		}
		
		// The cloud-mode check needs the connection made above, so it must stay after
		// connectToServer.
		if(!SolrServerWrapper.isCloudMode())
		{
			_Log.error("Media Managment not configured to connect to Solr in Cloud Mode. Check SOLR_CLOUD_MODE_ENABLED system config setting.");
			logExit();
			System.exit(1);
		}		
		
		try
		{
			// The configset is uploaded first in both modes, so a reload picks up the new files
			// and a new collection can refer to the configset by name.
			uploadConfigSet();
			if(uploadConfigOnly)
			{
				reloadCollection(collectionName);
			}
			else
			{
				createCollection(collectionName, numShardsInt, numReplicasInt, maxShardsPerNodeInt);
			}
		} catch (BaseTeamsException bte)
		{
			SolrServerWrapper.releaseServer();
			logExit();
			System.exit(1);
		}
		
		SolrServerWrapper.releaseServer();
		logExit();

	}
	
	private static void uploadConfigSet() throws BaseTeamsException
	{
		CloudSolrClient cloudClient = SolrServerWrapper.getCloudSolrSearchClient();
		// A null client makes the whole run fail through the exception, because main catches it
		// and exits with status 1.
		if(cloudClient == null)
		{
			_Log.error("Unable to retrieve SolrCloud enabled client. Check System Configuration settings.");
			throw new BaseTeamsException("Unable to retrieve SolrCloud enabled client.", "Unable to retrieve SolrCloud enabled client.");
		}
		
		
		String teamsHome = System.getenv("TEAMS_HOME");
		if(teamsHome == null)
		{
			_Log.error("TEAMS_HOME environment variable is not set");
			throw new BaseTeamsException("TEAMS_HOME environment variable is not set", "TEAMS_HOME environment variable is not set");
		}
		
		String configSetDirName = teamsHome + "/" + CONFIGSET_DIR;
		File configSetDir = new File(configSetDirName);
		
		// Both a missing path and a regular file with that name are rejected.
		if(!configSetDir.exists() || !configSetDir.isDirectory())
		{
			_Log.error("Directory " + configSetDir + " not found");
			throw new BaseTeamsException("Configset directory not found", "Configset directory not found");
		}
		
		try
		{
			// The path is resolved from the configset directory and uploaded through the ZooKeeper
			// client of the connected cloud client, under the fixed configset name.
			Path confPath = ZkConfigManager.getConfigsetPath(configSetDirName, "");
			ZkConfigManager zkConfigManager = new ZkConfigManager(cloudClient.getZkStateReader().getZkClient());
			zkConfigManager.uploadConfigDir(confPath, OTMM_CONFIGSET_NAME);
		}
		catch(Exception e)
		{
			_Log.error("Error uploading configset to Zookeeper", e);
			throw new BaseTeamsException("Error uploading configset to Zookeeper", "Error uploading configset to Zookeeper", e);
		}
		
		_Log.info("Successfully uploaded OTMM configset");
		
	}
	
	private static void createCollection(String collectionName, int numShards, int numReplicas, int maxShardsPerNode) throws BaseTeamsException
	{
		CollectionAdminResponse adminResponse = null;
		try
		{
			// Shard and replica counts multiply: 2 shards with 2 replicas each make 4 replicas.
			// maxShardsPerNode caps how many of them a single node may hold.
			CollectionAdminRequest.Create adminRequest = CollectionAdminRequest.Create.createCollection(collectionName, OTMM_CONFIGSET_NAME, numShards, numReplicas);
			adminRequest.setMaxShardsPerNode(maxShardsPerNode);
			adminResponse = adminRequest.process(SolrServerWrapper.getCloudSolrSearchClient());
		}
		catch(Exception e)
		{
			_Log.error("Error creating OTMM collection", e);
			throw new BaseTeamsException("Unable to create OTMM collection", "Unable to create OTMM collection");
		}
		
		// A request can complete without throwing yet still report failure, so the response status
		// is checked separately.
		if(!adminResponse.isSuccess())
		{
			_Log.error("Error creating OTMM collection: " + adminResponse.getErrorMessages());
			throw new BaseTeamsException("Unable to create OTMM collection", "Unable to create OTMM collection");
		}
		
		_Log.info("Successfully created OTMM collection: " + adminResponse.toString());
	}
	
	private static void reloadCollection(String collectionName) throws BaseTeamsException
	{
		CollectionAdminResponse adminResponse = null;
		try
		{
			// The collection must already exist; no create is attempted in upload-only mode.
			CollectionAdminRequest.Reload adminRequest = CollectionAdminRequest.Reload.reloadCollection(collectionName);
			adminResponse = adminRequest.process(SolrServerWrapper.getCloudSolrSearchClient());
		}
		catch(Exception e)
		{
			_Log.error("Error reloading OTMM collection", e);
			throw new BaseTeamsException("Unable to reload OTMM collection", "Unable to reload OTMM collection");
		}
		
		if(!adminResponse.isSuccess())
		{
			_Log.error("Error reloading OTMM collection: " + adminResponse.getErrorMessages());
			throw new BaseTeamsException("Unable to reload OTMM collection",  "Unable to reload OTMM collection");
		}
		
		_Log.info("Successfully reloaded OTMM collection: " + adminResponse.toString());
	}

	/**
	 * Called on every exit path, including each System.exit, so the log always closes the run.
	 */
	private static void logExit()
	{
			_Log.info("**************** EXITING SOLR Cloud Admin **************");		
	}

	/**
	 * Converts a string value to an integer.
	 * @param input numeric value in a String.
	 * @param parameterName name of the parameter being processed, used for error messages.
	 * @param  maxValue maximum value allowed for the parameter.
	 * @return Integer value of the input. Will be null if the input is not numeric or outside 
	 * the range 1 to the MAX value.
	 */
	private static Integer convertParamtoInt(String input, String parameterName, Integer maxValue)
	{
		Integer output = null;
		
		// main only calls this with a non-null string, so the null branch returning 1 is reached
		// only by other callers.
		if(input == null)
		{
			output = 1;
		}
		else
		{
			try
			{
				// A non-numeric string such as "abc" throws, which leaves output null for the
				// check below.
				output = Integer.valueOf(input);
			}
			catch(Exception e)
			{
				//suppress exception, we'll check for null values later on.
			}
			if(output == null)
			{
				_Log.error("Invalid " + parameterName + " parameter specified. Not numeric.");
				
			}
			else  if(output < 1 || output > maxValue)
			{
				_Log.error("Invalid " + parameterName + " parameter specified. Must be between 1 and " + maxValue + ".");
				output = null;
			}
		}
		return output;
	}

}

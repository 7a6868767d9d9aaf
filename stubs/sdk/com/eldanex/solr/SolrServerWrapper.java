package com.eldanex.solr;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;

/**
 * Stand-in for the platform's Solr connections, built from the Tresource: COMMON.SOLR.SOLR_URL,
 * COMMON.SOLR.SOLR_COLLECTION (default otmm), COMMON.SOLR.SOLR_CLOUD_MODE_ENABLED and
 * COMMON.SOLR.ZK_HOST. Update clients are kept in a pool and answer a ping when handed out.
 */
public class SolrServerWrapper
{
	private static final List<SolrClient> _updateServers = new ArrayList<SolrClient>();
	private static SolrClient _server = null;

	public static String getSolrUrl()
	{
		return Preferences.getPreference("COMMON", "SOLR", "SOLR_URL", "http://localhost:8983/solr");
	}

	public static String getCollectionName()
	{
		return Preferences.getPreference("COMMON", "SOLR", "SOLR_COLLECTION", "otmm");
	}

	public static boolean isCloudMode()
	{
		return "true".equalsIgnoreCase(Preferences.getPreference("COMMON", "SOLR", "SOLR_CLOUD_MODE_ENABLED", "false"));
	}

	/** Opens a client on the collection and answers its index in the pool; throws while Solr does not answer. */
	public static synchronized int connectToUpdateServer(int serverKind) throws Exception
	{
		SolrClient client = new HttpSolrClient.Builder(SolrUtils.addCoreNameToSolrUrl(getSolrUrl())).build();
		try
		{
			client.ping();
		}
		catch (Exception ex)
		{
			client.close();
			throw ex;
		}
		int free = _updateServers.indexOf(null);
		if (free < 0)
		{
			_updateServers.add(client);
			return _updateServers.size() - 1;
		}
		_updateServers.set(free, client);
		return free;
	}

	public static synchronized SolrClient getSolrUpdateServer(int index)
	{
		return _updateServers.get(index);
	}

	public static synchronized void releaseUpdateServer(int index)
	{
		if (index < 0 || index >= _updateServers.size() || _updateServers.get(index) == null)
			return;
		prv_close(_updateServers.set(index, null));
	}

	/** Connects the cloud admin client (a CloudSolrClient, in cloud mode) or the search client on the collection's URL. */
	public static synchronized void connectToServer(int serverKind) throws BaseTeamsException
	{
		releaseServer();
		try
		{
			if (serverKind == SolrConstants.CLOUD_ADMIN_SVR && isCloudMode())
			{
				CloudSolrClient cloud = new CloudSolrClient.Builder(
						Collections.singletonList(Preferences.getPreference("COMMON", "SOLR", "ZK_HOST", "localhost:9983")),
						Optional.empty()).build();
				_server = cloud;
				cloud.setDefaultCollection(getCollectionName());
				cloud.setZkConnectTimeout(10000);
				cloud.connect();
			}
			else
			{
				_server = new HttpSolrClient.Builder(SolrUtils.addCoreNameToSolrUrl(getSolrUrl())).build();
				_server.ping();
			}
		}
		catch (Exception ex)
		{
			releaseServer();
			throw new BaseTeamsException("message.error.solr.connect", "Unable to connect to Solr", ex);
		}
	}

	public static synchronized SolrClient getSolrServer()
	{
		return _server;
	}

	/** The connected cloud client, or null when not in cloud mode. */
	public static synchronized CloudSolrClient getCloudSolrSearchClient()
	{
		return _server instanceof CloudSolrClient ? (CloudSolrClient) _server : null;
	}

	public static synchronized void releaseServer()
	{
		prv_close(_server);
		_server = null;
	}

	private static void prv_close(SolrClient client)
	{
		try
		{
			if (client != null)
				client.close();
		}
		catch (IOException ex)
		{
			// A client that cannot close cleanly is dropped all the same.
		}
	}
}

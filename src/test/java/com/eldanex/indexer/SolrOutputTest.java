/*
 * Tests SolrOutput against the single Solr node and otmm collection that harness(true) starts in
 * this JVM. An asset is queued, committed and found in Solr. Solr is then cleared and a second
 * commit is expected to send nothing. With the node stopped, a commit must throw, and after a
 * restart the next commit is expected to deliver the asset queued during the outage.
 */
package com.eldanex.indexer;

import static com.eldanex.indexer.TestHarness.*;
import static org.junit.Assert.*;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;

import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.junit.Test;
import org.junit.ClassRule;
import org.junit.rules.ExternalResource;

/**
 * SolrOutput's queues: sent once, and kept for the next commit when a send fails.
 */
public class SolrOutputTest
{
	@ClassRule
	public static final ExternalResource HARNESS = harness(true);

	private static Asset asset(String id)
	{
		// The asset has model 1 and no metadata fields, and every part that was not loaded is
		// null.
		return new Asset(new AssetIdentifier(id), 1, new MetadataCollection(new MetadataField[0]), null, null, null, null, null);
	}

	@Test
	public void queuesAreSentOnceAndKeptAfterAFailedSend() throws Exception
	{
		SolrOutput output = new SolrOutput();
		output.initialize();
		output.openOutput();
		output.updateAsset(asset("Q1"));
		output.commitUpdates(true);
		assertNotNull(solrDoc("Q1"));
		clearSolr();
		output.commitUpdates(true);
		assertNull("nothing is sent twice", solrDoc("Q1"));

		// stopJettySolrRunner returns the stopped runner so the same node can be started again.
		// waitForActiveCollection then holds the retry until otmm is active once more.
		JettySolrRunner solr = cluster.stopJettySolrRunner(jetty());
		output.updateAsset(asset("Q2"));
		try
		{
			output.commitUpdates(true);
			fail("Solr is down");
		}
		catch (Exception expected)
		{
		}
		solr.start();
		cluster.waitForActiveCollection("otmm", 1, 1);
		output.commitUpdates(true);
		assertNotNull(solrDoc("Q2"));
	}
}

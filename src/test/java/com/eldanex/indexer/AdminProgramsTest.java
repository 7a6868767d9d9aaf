/*
 * Runs the admin command-line programs in child JVMs through the shared harness and checks their
 * exit codes and their effect on the database work queue and the Solr collection. Before each test
 * the database is reset, Solr is emptied, high availability is switched off and suggestions are
 * enabled. One committed document holding "elephant herd" is then added, so every test starts from
 * exactly one indexed document.
 */
package com.eldanex.indexer;

import static com.eldanex.indexer.TestHarness.*;
import static org.junit.Assert.*;

import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.common.SolrInputDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.ClassRule;
import org.junit.rules.ExternalResource;

/**
 * The admin programs, run in child JVMs and judged by exit code and effect.
 */
public class AdminProgramsTest
{
	@ClassRule
	public static final ExternalResource HARNESS = harness(true);

	@Before
	public void reset() throws Exception
	{
		resetDatabase();
		clearSolr();
		setting("COMMON.SOLR.SOLR_HIGH_AVAILABILITY", "off");
		setting("SEARCH.SERVER.DISABLE_SEARCH_SUGGESTIONS", "FALSE");
		// This one document is what optimize must keep, what reindex must remove and what the
		// suggester builds "elephant" from.
		SolrInputDocument doc = new SolrInputDocument("uoi_id", "OLD", "text_content", "elephant herd");
		cluster.getSolrClient().add(doc);
		// Committed here so the child programs can see the document as soon as they start.
		cluster.getSolrClient().commit();
	}

	@Test
	public void reindexEmptiesTheIndexAndQueuesEveryAsset() throws Exception
	{
		assertEquals(0, runProgram("IndexDatabaseAdmin", "reindex"));
		assertEquals(0, solr("*:*").getNumFound());
		// Every seeded asset must be queued with action reindex; the rows are read back in asset
		// id order.
		assertEquals(List.of("A1,reindex", "A2,reindex", "A3,reindex", "F1,reindex", "F2,reindex"),
				rows("SELECT asset_id, action FROM index_workqueue ORDER BY asset_id"));
	}

	@Test
	public void optimizeEnds() throws Exception
	{
		assertEquals(0, runProgram("IndexDatabaseAdmin", "optimize"));
		assertEquals(1, solr("*:*").getNumFound());
	}

	@Test
	public void cloudAdminCreatesAndReloadsCollections() throws Exception
	{
		assertEquals(0, runProgram("SolrCloudAdmin", "-collectionName", "c2", "-numShards", "2", "-maxShardsPerNode", "2"));
		cluster.waitForActiveCollection("c2", 2, 2);
		// A second run with only -uploadConfigOnly must also exit 0, without naming a collection.
		assertEquals(0, runProgram("SolrCloudAdmin", "-uploadConfigOnly"));
		// Zero shards is rejected: the program exits 1 and leaves no collection c3 behind.
		assertEquals(1, runProgram("SolrCloudAdmin", "-collectionName", "c3", "-numShards", "0"));
		assertFalse(CollectionAdminRequest.listCollections(cluster.getSolrClient()).contains("c3"));
	}

	@Test
	public void suggesterRebuildsTheDictionary() throws Exception
	{
		assertEquals(0, runProgram("SolrSuggesterAdmin"));
		SolrQuery query = new SolrQuery().setRequestHandler("/suggester");
		// The /suggester handler, asked for the prefix "ele", must return exactly one alternative,
		// taken from the seeded document.
		query.set("spellcheck.q", "ele");
		assertEquals(List.of("elephant"), cluster.getSolrClient().query(query)
				.getSpellCheckResponse().getSuggestion("ele").getAlternatives());
	}

	@Test
	public void suggesterWithHighAvailabilityCountsFailedServers() throws Exception
	{
		setting("COMMON.SOLR.SOLR_HIGH_AVAILABILITY", "on");
		// Two monitor rows: 'good' points at the running Solr node, 'gone' at localhost port 1,
		// and the program is expected to exit 1.
		sql("INSERT INTO solr_monitor_table VALUES ('good', ?, 'S'), ('gone', 'http://localhost:1/solr', 'B')",
				jetty().getBaseUrl().toString());
		assertEquals(1, runProgram("SolrSuggesterAdmin"));
	}

	@Test
	public void disabledSuggestionsExitOne() throws Exception
	{
		setting("SEARCH.SERVER.DISABLE_SEARCH_SUGGESTIONS", "TRUE");
		// With suggestions disabled the program exits 1 rather than 0.
		assertEquals(1, runProgram("SolrSuggesterAdmin"));
	}
}

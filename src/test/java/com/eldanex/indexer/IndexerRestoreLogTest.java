/*
 * Two runs of IndexAssets in child JVMs with the restore log on. The first run works through the
 * queue and logs updates and deletes. After Solr is emptied, the second run's start-up must queue
 * the logged assets again.
 */
package com.eldanex.indexer;

import static com.eldanex.indexer.TestHarness.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.ClassRule;
import org.junit.rules.ExternalResource;

/**
 * With ENABLE_INDEX_RESTORE_LOG=Y the indexer records what it indexed and deleted, and its start-up
 * queues the logged assets again.
 */
public class IndexerRestoreLogTest
{
	@ClassRule
	public static final ExternalResource HARNESS = harness(true);

	@BeforeClass
	public static void startAll() throws Exception
	{
		setting("INDEXING.COMMON.ENABLE_INDEX_RESTORE_LOG", "Y");
	}

	@Test
	public void logRowsAndStartupRequeue() throws Exception
	{
		sql("INSERT INTO index_workqueue (asset_id, action, model_id) VALUES"
				+ " ('A1','create',1), ('A2','reindex',1), ('A3','delete',1)");
		Process indexer = startProgram("IndexAssets");
		assertTrue(waitFor(60, () -> rows("SELECT * FROM index_workqueue").isEmpty() && solrDoc("A2") != null));
		// create becomes UPDATE with model 1 and delete becomes DELETE with a null model; A2's
		// reindex row leaves no log row.
		assertEquals(List.of("A1,UPDATE,1", "A3,DELETE,null"),
				rows("SELECT asset_id, action, model_id FROM otmm_index_restore_log ORDER BY asset_id"));
		indexer.destroy();
		// Waits for the first indexer to exit so two never run at once.
		assertTrue(indexer.waitFor(30, TimeUnit.SECONDS));

		clearSolr();
		// A3 is also removed from uois, and it must stay out of Solr after the restart.
		sql("DELETE FROM uois WHERE uoi_id = 'A3'");
		indexer = startProgram("IndexAssets");
		try
		{
			assertTrue("A1 queued again at start-up", waitFor(60, () -> solrDoc("A1") != null));
			assertTrue(waitFor(30, () -> rows("SELECT * FROM index_workqueue").isEmpty()));
			assertNull(solrDoc("A3"));
		}
		finally
		{
			indexer.destroy();
		}
	}
}

/*
 * Runs IndexAssets in child JVMs under its start-up rules. Each test resets the database, sets
 * indexing not disabled and high availability on, and queues A1. Whether that row stays or A1
 * reaches Solr shows whether this host indexed.
 */
package com.eldanex.indexer;

import static com.eldanex.indexer.TestHarness.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.ClassRule;
import org.junit.rules.ExternalResource;

/**
 * Start-up rules of the indexer service: DISABLE_INDEXING, and high availability, where only the
 * active host indexes.
 */
public class IndexerHaTest
{
	@ClassRule
	public static final ExternalResource HARNESS = harness(true);

	private static final Path INACTIVE = HOME.resolve("indexer/INACTIVE.txt");

	@Before
	public void reset() throws Exception
	{
		resetDatabase();
		setting("INDEXING.COMMON.DISABLE_INDEXING", "no");
		setting("INDEXING.COMMON.HIGH_AVAILABILITY", "on");
		sql("INSERT INTO index_workqueue (asset_id, action, model_id) VALUES ('A1','create',1)");
	}

	@Test
	public void disabledIndexingExitsAtOnce() throws Exception
	{
		setting("INDEXING.COMMON.DISABLE_INDEXING", "YES");
		assertEquals(0, runProgram("IndexAssets"));
		// No pid file and the queue row untouched: the program ended before doing any work.
		assertFalse(Files.exists(HOME.resolve("indexer/pid")));
		assertEquals(1, rows("SELECT * FROM index_workqueue").size());
	}

	@Test
	public void staysInactiveWhileAnotherHostIsActive() throws Exception
	{
		// Another host is already registered as active.
		sql("INSERT INTO indexer_monitor VALUES ('otherhost', now(), 'Y')");
		Process indexer = startProgram("IndexAssets");
		try
		{
			// The child has checked in once a second monitor row appears.
			assertTrue(waitFor(30, () -> rows("SELECT hostname FROM indexer_monitor").size() == 2));
			// Ten seconds in which an active host would have taken the queued row.
			Thread.sleep(10000);
			assertTrue(Files.exists(INACTIVE));
			assertEquals(1, rows("SELECT * FROM index_workqueue").size());
		}
		finally
		{
			indexer.destroy();
		}
	}

	@Test
	public void becomesActiveAloneAndIndexes() throws Exception
	{
		Process indexer = startProgram("IndexAssets");
		try
		{
			// With no other host the indexer marks itself active, indexes A1 within two minutes
			// and leaves no INACTIVE.txt.
			assertTrue(waitFor(30, () -> !rows("SELECT * FROM indexer_monitor WHERE is_active = 'Y'").isEmpty()));
			assertTrue(waitFor(120, () -> solrDoc("A1") != null));
			assertFalse(Files.exists(INACTIVE));
		}
		finally
		{
			indexer.destroy();
		}
	}
}

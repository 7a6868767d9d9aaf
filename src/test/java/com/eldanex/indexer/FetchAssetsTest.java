/*
 * Sets up one AssetIndexThread in this JVM and checks that fetchAssets lets SQL and repository
 * failures escape to its caller. Setup needs this order: the output plugin setting, the globals,
 * the manager thread and the session login come first, then IndexWriter is initialised with one
 * thread before the thread's own configInit. The recording output keeps the test away from Solr.
 */
package com.eldanex.indexer;

import static com.eldanex.indexer.TestHarness.*;
import static org.junit.Assert.*;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.ClassRule;
import org.junit.rules.ExternalResource;

/**
 * An indexing thread's fetch of queued assets: its failures reach the thread's loop as they are.
 */
public class FetchAssetsTest
{
	@ClassRule
	public static final ExternalResource HARNESS = harness(false);

	private static AssetIndexThread thread;

	@BeforeClass
	public static void configure() throws Exception
	{
		setting("INDEXING.COMMON.OUTPUT_PLUGIN", IndexWriterTest.RecordingOutput.class.getName());
		assertTrue(otGlobals.configInit());
		assertTrue(ManagerThread.initializeManagerThread());
		assertTrue(MediaMgmtSession.login());
		IndexWriter.getInstance().initialize(1);
		thread = new AssetIndexThread(0);
		assertTrue(thread.configInit());
	}

	@Test
	public void failuresReachTheCallerUnchanged() throws Exception
	{
		// A1 is queued under model 1 with the restore log on; the log table is then renamed, so
		// writing to it fails with SQLException.
		thread._updateIds.add(new AssetIdentifier("A1"));
		thread._modelIds.add(1);
		otGlobals.restoreLogEnabled = true;
		sql("ALTER TABLE otmm_index_restore_log RENAME TO restore_log_away");
		try
		{
			thread.fetchAssets(false);
			fail("the restore log cannot be written");
		}
		catch (SQLException expected)
		{
		}
		finally
		{
			// Renamed back in finally, so later tests find the table.
			sql("ALTER TABLE restore_log_away RENAME TO otmm_index_restore_log");
		}

		// With model 99 added and the repository server file moved away, the fetch is expected to
		// fail with BaseTeamsException.
		thread._modelIds.add(99);
		Path repository = HOME.resolve("servers/repository.json");
		Path away = HOME.resolve("servers/repository.away");
		Files.move(repository, away);
		try
		{
			thread.fetchAssets(false);
			fail("a new model while Media Management is down");
		}
		catch (BaseTeamsException expected)
		{
		}
		finally
		{
			// Moved back in finally, so later tests find the file.
			Files.move(away, repository);
		}
	}
}

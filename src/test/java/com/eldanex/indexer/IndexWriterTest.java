/*
 * Tests the IndexWriter singleton with RecordingOutput as its plugin and MAX_DOWNTIME 0, so any
 * recorded error already counts as down. The one test steps through initialize, a failing commit,
 * reportError, reInitialize and a second initialize in that order, because the singleton keeps its
 * state between the steps.
 */
package com.eldanex.indexer;

import static com.eldanex.indexer.TestHarness.*;
import static org.junit.Assert.*;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.indexer.interfaces.IndexerOutputInterface;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.ClassRule;
import org.junit.rules.ExternalResource;

/**
 * IndexWriter: the output plugin named by OUTPUT_PLUGIN, the error time and the down time.
 */
public class IndexWriterTest
{
	@ClassRule
	public static final ExternalResource HARNESS = harness(false);

	/** An output that records what it is given and answers alive as told. */
	public static class RecordingOutput implements IndexerOutputInterface
	{
		/**
		 * Every instance in creation order. It is static so the test can reach outputs the writer
		 * built from the class name; it is never cleared and is shared with other tests that use
		 * this plugin.
		 */
		static final List<RecordingOutput> created = new ArrayList<RecordingOutput>();
		/**
		 * Shared by all instances; while false, isAlive reports down and commitUpdates throws.
		 */
		static boolean alive = true;
		final List<String> updated = new ArrayList<String>();

		public RecordingOutput() { created.add(this); }
		public void initialize() { }
		public String getLocation() { return "recording"; }
		public void openOutput() { }
		public void setBlockSize(int iBlockSize) { }
		public boolean isAlive() { return alive; }
		public void clearIndexes() { }
		public void optimizeIndexes() { }
		public void updateAsset(Asset asset) { updated.add(asset.getAssetId().asString()); }
		public void deleteAsset(AssetIdentifier assetId) { }
		public void commitUpdates(boolean force) throws Exception { if (!alive) throw new Exception("down"); }
		public boolean closeOutput() { return true; }
	}

	@BeforeClass
	public static void configure() throws Exception
	{
		setting("INDEXING.COMMON.OUTPUT_PLUGIN", RecordingOutput.class.getName());
		setting("INDEXING.COMMON.MAX_DOWNTIME", "0");
	}

	@Test
	public void outputsComeFromThePluginAndErrorsAreTimedFromTheFirstFailure() throws Exception
	{
		IndexWriter writer = IndexWriter.getInstance();
		// Before initialize there is no output, and hasError reports that as an error.
		assertTrue("no output yet", writer.hasError());
		writer.initialize(2);
		assertFalse(writer.hasError());
		// initialize(2) creates three outputs: the main one and one for each thread.
		assertEquals("the main output and one per thread", 3, RecordingOutput.created.size());
		writer.updateAsset(1, new Asset(new AssetIdentifier("A1"), 1, null, null, null, null, null, null));
		// Thread 1's updates go to the third output created.
		assertEquals(List.of("A1"), RecordingOutput.created.get(2).updated);

		RecordingOutput.alive = false;
		try
		{
			writer.commitUpdates(0, false);
			fail("commit fails while the output is down");
		}
		catch (Exception expected)
		{
		}
		assertTrue(writer.hasError());
		// The error time is taken at the first failure, and a later reportError must not move it.
		long firstFailure = writer.getErrorTime();
		// Sleeps past one second so that a reset error time would differ.
		Thread.sleep(1100);
		writer.reportError();
		assertEquals(firstFailure, writer.getErrorTime());
		assertTrue("past MAX_DOWNTIME", writer.isDown());

		RecordingOutput.alive = true;
		// reInitialize clears the error and sets the error time back to 0.
		writer.reInitialize();
		assertFalse(writer.hasError());
		assertEquals(0, writer.getErrorTime());

		writer.initialize(0);
		RecordingOutput.alive = false;
		// With zero threads only the main output exists, and it is down.
		assertFalse("no extra outputs, and the main one is down", writer.outputOK());
		// Reset because the static flag is shared with other tests that use this plugin.
		RecordingOutput.alive = true;
	}
}

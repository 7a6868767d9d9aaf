/*
 * Starts the IndexAssets service once in a child JVM for the whole class. Tests feed it through
 * the queue tables index_workqueue, otmm_index_folder, index_fli_updates and index_pri_metadata.
 * Each waits up to a minute for documents to appear in or vanish from Solr and for the queue rows
 * to be removed. Every test resets the database and empties Solr while the service keeps running.
 * SIGTERM must end the service within 30 seconds.
 */
package com.eldanex.indexer;

import static com.eldanex.indexer.TestHarness.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.solr.common.SolrDocument;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.ClassRule;
import org.junit.rules.ExternalResource;

/**
 * The indexer service's jobs, with IndexAssets running in a child JVM.
 */
public class IndexAssetsTest
{
	@ClassRule
	public static final ExternalResource HARNESS = harness(true);

	private static Process indexer;

	@BeforeClass
	public static void startIndexer() throws Exception
	{
		indexer = startProgram("IndexAssets");
		// The pid file is taken as the sign that the service has started.
		assertTrue("pid file", waitFor(30, () -> Files.exists(HOME.resolve("indexer/pid"))));
	}

	@AfterClass
	public static void stopIndexer() throws Exception
	{
		indexer.destroy();
		assertTrue("SIGTERM ends the indexer", indexer.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
	}

	@Before
	public void clear() throws Exception
	{
		resetDatabase();
		clearSolr();
	}

	private static boolean indexed(String... ids) throws Exception
	{
		// True only if every id has a document; with no ids it returns true.
		for (String id : ids)
		{
			if (solrDoc(id) == null)
				return false;
		}
		return true;
	}

	@Test
	public void workQueueRowsAreIndexedDeletedAndRemoved() throws Exception
	{
		sql("INSERT INTO index_workqueue (asset_id, action, model_id) VALUES"
				+ " ('A1','create',1), ('A2','modify',1), ('F2','create',2), ('S1','create',13)");
		// S1 is not part of the wait because no document is expected for it, yet the queue must
		// still become empty.
		assertTrue(waitFor(60, () -> indexed("A1", "A2", "F2") && rows("SELECT * FROM index_workqueue").isEmpty()));
		SolrDocument a1 = solrDoc("A1");
		assertEquals(List.of("Sunset over the savanna"), a1.get("SYSTEM_FIELD_NAME_3_t"));
		assertEquals(List.of("elephant savanna sunset photograph"), a1.get("text_content"));
		// Multi-valued fields come back as lists, even with a single value.
		assertEquals(List.of("1", "2"), a1.get("SYSTEM_FIELD_SECURITY_POLICIES_1_t"));
		assertEquals(List.of("1", "3", "7"), a1.get("vocab_hierarchy"));
		assertEquals(List.of("F2", "F1", "+PUBLIC_TREE+"), a1.get("container_hierarchy"));
		assertEquals(List.of("Spring Campaign"), a1.get("FIELD_PROJECT_x_t"));
		assertEquals(List.of("TEAM_TREE"), solrDoc("F2").get("container_tree"));
		assertNull("model 13 is not indexed", solrDoc("S1"));

		// A delete row removes the document and is itself removed from the queue.
		sql("INSERT INTO index_workqueue (asset_id, action, model_id) VALUES ('A2','delete',1)");
		assertTrue(waitFor(60, () -> solrDoc("A2") == null));
		assertTrue(rows("SELECT * FROM index_workqueue").isEmpty());
	}

	@Test
	public void folderRowsReindexChildrenOrAllDescendants() throws Exception
	{
		// 'one' reindexes the folder and its direct children, 'all' every descendant; the row for
		// the unknown folder GONE must still leave the queue.
		sql("INSERT INTO otmm_index_folder (asset_id, inheritance_type) VALUES ('F2','one'), ('GONE','all')");
		assertTrue(waitFor(60, () -> indexed("F2", "A1") && rows("SELECT * FROM otmm_index_folder").isEmpty()));
		// A2 is not a direct child of F2, so the 'one' row does not index it.
		assertNull("not a child of F2", solrDoc("A2"));

		sql("INSERT INTO otmm_index_folder (asset_id, inheritance_type) VALUES ('F1','all')");
		assertTrue(waitFor(60, () -> indexed("F1", "A2")));
		assertNull("detached, not below F1", solrDoc("A3"));
	}

	@Test
	public void fieldLevelUpdatesAreReindexed() throws Exception
	{
		sql("INSERT INTO index_fli_updates (asset_id, action, model_id) VALUES ('A2','FLI_UPDATE',1)");
		assertTrue(waitFor(60, () -> indexed("A2") && rows("SELECT * FROM index_fli_updates").isEmpty()));
	}

	@Test
	public void changedModelReindexesItsAssets() throws Exception
	{
		// A model row reindexes every asset of model 2, the folders F1 and F2, but not A1.
		sql("INSERT INTO index_pri_metadata (model_id) VALUES (2)");
		assertTrue(waitFor(60, () -> indexed("F1", "F2") && rows("SELECT * FROM index_pri_metadata").isEmpty()));
		assertNull(solrDoc("A1"));
	}

	@Test
	public void lostMediaManagementServerAndWrongPasswordAreWaitedOut() throws Exception
	{
		// First the repository file is deleted, then it is rewritten with a changed password. In
		// both phases the queue row must stay and nothing is indexed. Restoring the original text
		// lets indexing resume within a minute.
		Path repository = HOME.resolve("servers/repository.json");
		String original = Files.readString(repository);
		Files.delete(repository);
		sql("INSERT INTO index_workqueue (asset_id, action, model_id) VALUES ('A1','create',1)");
		Thread.sleep(5000);
		Files.writeString(repository, original.replace("\"secret\"", "\"changed\""));
		Thread.sleep(5000);
		assertNull(solrDoc("A1"));
		assertEquals(1, rows("SELECT * FROM index_workqueue").size());

		Files.writeString(repository, original);
		assertTrue(waitFor(60, () -> indexed("A1")));
	}
}

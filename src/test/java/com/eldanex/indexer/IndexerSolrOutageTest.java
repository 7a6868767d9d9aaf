/*
 * Runs IndexAssets in a child JVM with a local GreenMail SMTP server and MAX_DOWNTIME 1. The Solr
 * node is stopped mid-run, and the test checks the outage e-mail and the recovery. The SMTP server
 * is started once per class, and its port is written to the settings before the indexer starts.
 */
package com.eldanex.indexer;

import static com.eldanex.indexer.TestHarness.*;
import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.ClassRule;
import org.junit.rules.ExternalResource;

/**
 * A Solr outage while the indexer runs: past MAX_DOWNTIME one e-mail reaches the admin, and with
 * Solr back indexing resumes.
 */
public class IndexerSolrOutageTest
{
	@ClassRule
	public static final ExternalResource HARNESS = harness(true);

	private static GreenMail smtp;

	@BeforeClass
	public static void startAll() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back on the next lines.
		smtp = new GreenMail(new ServerSetup(0, "localhost", "smtp"));
		smtp.start();
		setting("COMMON.EMAIL.SMTP_PORT", Integer.toString(smtp.getSmtp().getPort()));
		setting("INDEXING.COMMON.MAX_DOWNTIME", "1");
	}

	@AfterClass
	public static void stopAll() throws Exception
	{
		smtp.stop();
	}

	@Test
	public void outageSendsOneEmailAndIndexingResumes() throws Exception
	{
		Process indexer = startProgram("IndexAssets");
		try
		{
			sql("INSERT INTO index_workqueue (asset_id, action, model_id) VALUES ('A1','create',1)");
			// Shows that indexing works before the outage.
			assertTrue(waitFor(60, () -> solrDoc("A1") != null));

			// The stopped runner is kept so the same node can be started again.
			JettySolrRunner solr = cluster.stopJettySolrRunner(jetty());
			sql("INSERT INTO index_workqueue (asset_id, action, model_id) VALUES ('A2','create',1)");
			assertTrue("e-mail past MAX_DOWNTIME", waitFor(150, () -> smtp.getReceivedMessages().length > 0));
			// Fifteen more seconds of outage must not produce a second e-mail.
			Thread.sleep(15000);
			assertEquals(1, smtp.getReceivedMessages().length);
			assertEquals("Search Engine (SOLR) Server Down", smtp.getReceivedMessages()[0].getSubject());
			assertEquals("sent to the admin address", 1, smtp.getReceivedMessagesForDomain("localhost").length);
			// A2's row stays queued while Solr is down.
			assertEquals(1, rows("SELECT * FROM index_workqueue").size());

			solr.start();
			// Waits for collection otmm to be active with one shard and one replica before
			// expecting A2.
			cluster.waitForActiveCollection("otmm", 1, 1);
			assertTrue("indexing resumes", waitFor(90, () -> solrDoc("A2") != null));
		}
		finally
		{
			indexer.destroy();
		}
	}
}

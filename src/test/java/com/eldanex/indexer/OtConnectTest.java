/*
 * Runs otConnect against the harness's PostgreSQL database, resetting the sample data and opening
 * a new configured connection before each test. The tests cover procedure calls with an input list
 * and an output count, reading results by column or value by value, and reopening after a close or
 * a failed statement. The checks use TestHarness.sql and rows, which open their own JDBC
 * connections. So a change is seen there only once otConnect's session has committed it.
 */
package com.eldanex.indexer;

import static com.eldanex.indexer.TestHarness.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.ClassRule;
import org.junit.rules.ExternalResource;

/**
 * otConnect against the platform database: stored procedure calls, reading results, reconnecting.
 */
public class OtConnectTest
{
	@ClassRule
	public static final ExternalResource HARNESS = harness(false);

	private otConnect connection;

	@Before
	public void connect() throws Exception
	{
		resetDatabase();
		connection = new otConnect();
		assertTrue(connection.configInit());
	}

	@Test
	public void procedureCallsCarryInputsAndOutputs() throws Exception
	{
		// The third argument is the number of outputs: with 1 the call returns a one-element list,
		// and with 0 the test expects null. resetDatabase truncated indexer_monitor, so host1 is
		// the first to check in.
		assertEquals(List.of("Y"), connection.callProcedure("INDEXER_MONITOR_PKG.checkin_indexer",
				new ArrayList<String>(List.of("host1")), 1));
		assertEquals("another host is active", List.of("N"), connection.callProcedure(
				"INDEXER_MONITOR_PKG.checkin_indexer", new ArrayList<String>(List.of("host2")), 1));
		sql("INSERT INTO index_pri_metadata (model_id, status) VALUES (1, 'TAKEN')");
		assertNull(connection.callProcedure("PKG_OT_INDEXER.free_reindex_fields", null, 0));
		assertTrue(rows("SELECT * FROM index_pri_metadata").isEmpty());
		// The sample uois hold six assets and only S1 has model 13. The condition MODEL_ID <> 13
		// therefore leaves 5 assets to queue for reindex.
		assertNull(connection.callProcedure("PKG_OT_INDEXER.init_full_refresh",
				new ArrayList<String>(List.of("MODEL_ID <> 13", "1")), 0));
		assertEquals(5, rows("SELECT * FROM index_workqueue WHERE action = 'reindex'").size());
	}

	@Test
	public void resultsAreReadByRowAndColumn() throws Exception
	{
		// Rows with model_id > 1 in uoi_id order are F1, F2 and S1, each with model 2 or 13.
		// Values come back as strings, and an absent column gives null.
		otConnect.otResults results = connection.getQueryResults("SELECT uoi_id, model_id FROM uois WHERE model_id > 1 ORDER BY uoi_id");
		assertTrue(results.getNextRow());
		assertEquals("F1", results.getColumnData(1));
		assertEquals("2", results.getColumnData(2));
		assertNull(results.getColumnData(3));
		// After the columns of F1, each getData call is expected to give the first column of the
		// next row. The calls give F2, then S1, then null once the rows run out.
		assertEquals("F2", results.getData());
		assertEquals("S1", results.getData());
		assertNull(results.getData());
		assertFalse(results.getNextRow());
		results.close();
	}

	@Test
	public void reopensAfterTheConnectionIsClosed() throws Exception
	{
		assertEquals(1, connection.executeUpdate("INSERT INTO INDEX_PRI_ASSETS_TMP (ASSET_ID, MODEL_ID) VALUES ('A1', 1)"));
		connection.close();
		assertTrue(connection.isStale());
		otConnect.otResults results = connection.getQueryResults("SELECT COUNT(*) FROM INDEX_PRI_ASSETS_TMP");
		// The insert was made in the session that close ended, so the query runs in a new session
		// whose temporary table is empty. That is why the count is 0.
		assertEquals("a new session has its own empty work table", "0", results.getData());
		results.close();
		assertFalse(connection.isStale());

		try
		{
			connection.executeUpdate("UPDATE no_such_table SET x = 1");
			fail("no such table");
		}
		catch (java.sql.SQLException expected)
		{
		}
		// executeQuery is expected to return each value quoted and followed by a space, so the one
		// row gives 'A1' plus a space.
		assertEquals("a failed statement closes the connection; the next query opens it again", "'A1' ",
				connection.executeQuery("SELECT uoi_id AS asset_id FROM uois WHERE uoi_id = 'A1'"));
	}
}

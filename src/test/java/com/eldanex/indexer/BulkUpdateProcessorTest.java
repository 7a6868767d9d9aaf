/*
 * Drives BulkUpdateProcessor against the restore-log table through its own otConnect. A count read
 * on that connection is compared with rows read through the harness, which sees only committed
 * data. Each test resets the database and opens a fresh connection, because the error test leaves
 * its connection closed.
 */
package com.eldanex.indexer;

import static com.eldanex.indexer.TestHarness.*;
import static org.junit.Assert.*;

import java.sql.SQLException;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.ClassRule;
import org.junit.rules.ExternalResource;

/**
 * BulkUpdateProcessor: batches flushed at 100 rows, commit on close, rollback and close after an error.
 */
public class BulkUpdateProcessorTest
{
	@ClassRule
	public static final ExternalResource HARNESS = harness(false);

	/**
	 * Four parameters, set in order by addRow; two rows with the same asset id make the batch fail
	 * in the error test.
	 */
	private static final String INSERT = "INSERT INTO OTMM_INDEX_RESTORE_LOG (ASSET_ID, ACTION, MODEL_ID, ACTION_DATE) VALUES (?, ?, ?, ?)";
	private otConnect connection;

	@Before
	public void connect() throws Exception
	{
		resetDatabase();
		connection = new otConnect();
		assertTrue(connection.configInit());
	}

	private static void addRow(BulkUpdateProcessor processor, String assetId) throws SQLException
	{
		processor.setStringParam(1, assetId);
		processor.setStringParam(2, "UPDATE");
		// A null integer parameter is expected to be accepted.
		processor.setIntegerParam(3, null);
		processor.setDateParam(4, new Date());
		processor.addBatch();
	}

	private String ownCount() throws SQLException
	{
		// Read on the processor's own connection, so it also counts rows that were flushed but not
		// yet committed; the count comes back as a string.
		otConnect.otResults results = connection.getQueryResults("SELECT COUNT(*) FROM OTMM_INDEX_RESTORE_LOG");
		String count = results.getData();
		results.close();
		return count;
	}

	@Test
	public void flushesEveryHundredRowsAndCommitsOnClose() throws Exception
	{
		BulkUpdateProcessor processor = new BulkUpdateProcessor(INSERT, connection);
		for (int i = 0; i < 150; i++)
			addRow(processor, "B" + i);
		// Of 150 rows, the first 100 are flushed on their own and the last 50 wait in the batch.
		assertEquals("flushed in this transaction", "100", ownCount());
		assertEquals("not yet committed", 0, rows("SELECT * FROM otmm_index_restore_log").size());
		// The last 50 are sent explicitly; close then commits and returns false because no error
		// occurred.
		processor.executeBatch();
		assertFalse(processor.close());
		assertEquals(150, rows("SELECT * FROM otmm_index_restore_log").size());
		assertFalse(connection.isStale());
	}

	@Test
	public void errorRollsBackAndClosesTheConnection() throws Exception
	{
		BulkUpdateProcessor processor = new BulkUpdateProcessor(INSERT, connection);
		addRow(processor, "B1");
		addRow(processor, "B1");
		try
		{
			processor.executeBatch();
			fail("duplicate key");
		}
		catch (SQLException expected)
		{
		}
		// After the error, setters return true instead of throwing.
		assertTrue("later calls only report the error", processor.setStringParam(1, "B2"));
		assertTrue(processor.close());
		// Close reports the error, rolls back and leaves the connection stale, so it must not be
		// reused.
		assertTrue(connection.isStale());
		assertEquals(0, rows("SELECT * FROM otmm_index_restore_log").size());
	}
}

/*
 * Exercises otCheckinThread in this JVM with high availability on, taking the check-in and timeout
 * SQL from settings. configInit must succeed before start. The thread is stopped by setting bStop,
 * and interrupted so it wakes from any sleep. otGlobals is configured once per class, and the
 * settings are reset before each test.
 */
package com.eldanex.indexer;

import static com.eldanex.indexer.TestHarness.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.ClassRule;
import org.junit.rules.ExternalResource;

/**
 * The high-availability check-in thread: its timeout, failed check-ins and the INACTIVE flag file.
 */
public class CheckinThreadTest
{
	@ClassRule
	public static final ExternalResource HARNESS = harness(false);

	@BeforeClass
	public static void configure() throws Exception
	{
		assertTrue(otGlobals.configInit());
	}

	@Before
	public void reset() throws Exception
	{
		resetDatabase();
		setting("INDEXING.COMMON.HIGH_AVAILABILITY", "on");
		setting("INDEXING.COMMON.CHECKIN_SQL", "INDEXER_MONITOR_PKG.checkin_indexer");
		setting("INDEXING.COMMON.CHECKIN_TIMEOUT_SQL", "SELECT INDEXER_MONITOR_PKG.get_indexer_timeout()");
	}

	@Test
	public void timeoutThatCannotBeUsedLeavesHighAvailabilityOff() throws Exception
	{
		assertTrue(new otCheckinThread().configInit());
		// A query with no row, one with a fraction and one with a non-number must each make
		// configInit return false.
		for (String query : List.of("SELECT 1 WHERE false", "SELECT 0.5", "SELECT 'five'"))
		{
			setting("INDEXING.COMMON.CHECKIN_TIMEOUT_SQL", query);
			assertFalse(query, new otCheckinThread().configInit());
		}
	}

	@Test
	public void failedCheckinsAreRetriedAfterAPause() throws Exception
	{
		sql("DROP SEQUENCE IF EXISTS checkin_calls");
		sql("CREATE SEQUENCE checkin_calls");
		// The function counts each call in a sequence and then raises, so every check-in fails and
		// the count shows how often one was tried.
		sql("CREATE OR REPLACE FUNCTION failing_checkin(p_host VARCHAR, OUT p_active VARCHAR) LANGUAGE plpgsql AS"
				+ " $$ BEGIN PERFORM nextval('checkin_calls'); RAISE EXCEPTION 'check-in failed'; END $$");
		setting("INDEXING.COMMON.CHECKIN_SQL", "failing_checkin");
		otCheckinThread checkin = new otCheckinThread();
		assertTrue(checkin.configInit());
		checkin.setDaemon(true);
		checkin.start();
		// Three seconds of failing check-ins; at most 5 calls are allowed, so a thread that
		// retries without a pause fails the test.
		Thread.sleep(3000);
		checkin.bStop = true;
		// The sequence's last_value equals the number of calls made.
		long calls = Long.parseLong(rows("SELECT last_value FROM checkin_calls").get(0));
		assertTrue(calls + " calls in 3 s with a poll interval of 1 s", calls <= 5);
	}

	@Test
	public void goesActiveWhenTheFlagFileIsGone() throws Exception
	{
		otCheckinThread checkin = new otCheckinThread();
		assertTrue(checkin.configInit());
		// Removing the flag file is what lets the thread turn active.
		Files.delete(HOME.resolve("indexer/INACTIVE.txt"));
		checkin.setDaemon(true);
		checkin.start();
		assertTrue(waitFor(30, () -> checkin.bActive));
		checkin.bStop = true;
		// Interrupting on each poll wakes the thread, so it sees bStop and ends within ten
		// seconds.
		assertTrue("the check-in thread ends", waitFor(10, () -> {
			checkin.interrupt();
			return !checkin.isAlive();
		}));
	}
}

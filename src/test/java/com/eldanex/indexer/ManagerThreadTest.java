/*
 * Tests the manager's bookkeeping of idle threads through a single static manager that every test
 * shares. After each setIdle or setActive call, the test reads the private _doCommit field by
 * reflection and then lowers it. configure runs once, before any test: it initializes the globals,
 * then the manager, then the manager's private prv_configureThreads. The last test starts the
 * thread held in the private _PriCrawler field and checks that it ends after stopCrawling. It then
 * calls restartCrawling and clears the flag whatever the outcome, so no state is left for the
 * other tests.
 */
package com.eldanex.indexer;

import static com.eldanex.indexer.TestHarness.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.ClassRule;
import org.junit.rules.ExternalResource;

/**
 * The manager's bookkeeping of idle threads, which raises the commit flag.
 */
public class ManagerThreadTest
{
	/**
	 * harness(false) runs the database script and lays out a fresh TEAMS_HOME before the class,
	 * but starts no Solr.
	 */
	@ClassRule
	public static final ExternalResource HARNESS = harness(false);

	private static ManagerThread manager;

	@BeforeClass
	public static void configure() throws Exception
	{
		otGlobals.configInit();
		assertTrue(ManagerThread.initializeManagerThread());
		manager = ManagerThread.getManagerThread();
		// prv_configureThreads is private, so it is reached by reflection with setAccessible. The
		// third test calls start on the _PriCrawler thread, which throws
		// IllegalThreadStateException if that thread has already been started.
		Method configureThreads = ManagerThread.class.getDeclaredMethod("prv_configureThreads");
		configureThreads.setAccessible(true);
		configureThreads.invoke(manager);
	}

	private static Field flag() throws Exception
	{
		Field flag = ManagerThread.class.getDeclaredField("_doCommit");
		flag.setAccessible(true);
		return flag;
	}

	/**
	 * Reading and then lowering the flag means each assertion sees only what the calls since the
	 * last read raised. For example, the second setIdle(1) gives false because the first read
	 * already cleared the flag.
	 */
	private static boolean commitFlag() throws Exception
	{
		boolean raised = flag().getBoolean(manager);
		flag().setBoolean(manager, false);
		return raised;
	}

	@Test
	public void crawlingThreadsCommitWhenAllAreIdle() throws Exception
	{
		manager.setIdle(0);
		assertFalse("thread 1 still works", commitFlag());
		manager.setIdle(1);
		assertTrue(commitFlag());
		manager.setIdle(1);
		assertFalse("already idle", commitFlag());
		manager.setActive(1);
		manager.setIdle(1);
		assertTrue(commitFlag());
	}

	@Test
	public void partialThreadCommitsOncePerIdlePeriod() throws Exception
	{
		// The index equal to otGlobals.numThreads is reported on its own, and the test expects one
		// flag per idle period: raised, not raised again while still idle, raised after setActive.
		int fli = otGlobals.numThreads;
		manager.setIdle(fli);
		assertTrue(commitFlag());
		manager.setIdle(fli);
		assertFalse(commitFlag());
		manager.setActive(fli);
		manager.setIdle(fli);
		assertTrue(commitFlag());
	}

	@Test
	public void idlePriThreadEndsWhenCrawlingStops() throws Exception
	{
		Field pri = ManagerThread.class.getDeclaredField("_PriCrawler");
		pri.setAccessible(true);
		Thread thread = (Thread) pri.get(manager);
		manager.setMediaMgmtError(false);
		// IndexWriter is reached through getInstance, so an error left by an earlier test in this
		// JVM would still be set here.
		IndexWriter.getInstance().clearError();
		thread.start();
		Thread.sleep(3000);
		ManagerThread.stopCrawling();
		try
		{
			// join returns silently after the 10 second timeout, so a thread that has not ended is
			// caught by the isAlive assertion.
			thread.join(10000);
			assertFalse(thread.isAlive());
		}
		finally
		{
			ManagerThread.restartCrawling();
			commitFlag();
		}
	}
}

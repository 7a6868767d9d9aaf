package com.eldanex.indexer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.junit.rules.ExternalResource;

/**
 * The tests' one harness: PostgreSQL from stubs/db, Solr and ZooKeeper in this JVM, and a TEAMS_HOME
 * (the TEAMS_HOME variable that surefire sets) copied from stubs/teams_home. Programs run in child
 * JVMs as their users run them.
 */
public class TestHarness
{
	public static final Path HOME = Paths.get(System.getenv("TEAMS_HOME"));
	public static MiniSolrCloudCluster cluster;

	/** The harness for a test class: started before it, Solr shut down after it. */
	public static ExternalResource harness(boolean solr)
	{
		return new ExternalResource()
		{
			@Override
			protected void before() throws Exception
			{
				start(solr);
			}

			@Override
			protected void after()
			{
				try
				{
					if (cluster != null)
						cluster.shutdown();
				}
				catch (Exception ex)
				{
					throw new IllegalStateException(ex);
				}
			}
		};
	}

	/** Starts the database and, with solr, a Solr node with the otmm collection; lays out TEAMS_HOME. */
	private static void start(boolean solr) throws Exception
	{
		if (new ProcessBuilder("bash", "stubs/db/start.sh").inheritIO().start().waitFor() != 0)
			throw new IllegalStateException("stubs/db/start.sh failed");
		if (Files.exists(HOME))
		{
			try (Stream<Path> old = Files.walk(HOME))
			{
				old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		Path sample = Paths.get("stubs/teams_home");
		try (Stream<Path> files = Files.walk(sample))
		{
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, HOME.resolve(sample.relativize(file).toString()));
		}
		Files.createDirectories(HOME.resolve("indexer"));
		setting("INDEXING.COMMON.DEFAULT_POLL_INTERVAL", "1");
		setting("INDEXING.SOLR.DEFAULT_COMMIT_TIME", "1");
		if (solr)
		{
			cluster = new MiniSolrCloudCluster(1, Files.createTempDirectory("solr"), JettyConfig.builder().build());
			cluster.uploadConfigSet(HOME.resolve("solrcloud7_otmm_configset/conf"), "otmm");
			CollectionAdminRequest.createCollection("otmm", "otmm", 1, 1).process(cluster.getSolrClient());
			cluster.waitForActiveCollection("otmm", 1, 1);
			cluster.getSolrClient().setDefaultCollection("otmm");
			setting("COMMON.SOLR.SOLR_URL", jetty().getBaseUrl().toString());
			setting("COMMON.SOLR.ZK_HOST", cluster.getZkServer().getZkAddress());
		}
		resetDatabase();
	}

	public static JettySolrRunner jetty()
	{
		return cluster.getJettySolrRunner(0);
	}

	/** Sets one Tresource key; the programs read the file on every lookup. */
	public static void setting(String key, String value) throws IOException
	{
		Properties tresource = new Properties();
		try (Reader in = Files.newBufferedReader(HOME.resolve("Tresource")))
		{
			tresource.load(in);
		}
		tresource.setProperty(key, value);
		try (Writer out = Files.newBufferedWriter(HOME.resolve("Tresource")))
		{
			tresource.store(out, null);
		}
	}

	/** Empties the work tables and puts back the sample assets of UOIS. */
	public static void resetDatabase() throws Exception
	{
		sql("TRUNCATE index_workqueue, index_fli_updates, otmm_index_folder, index_pri_metadata,"
				+ " otmm_index_restore_log, solr_monitor_table, indexer_monitor, uois");
		sql("INSERT INTO uois VALUES ('F1','F1',2), ('F2','F2',2), ('A1','A1',1), ('A2','A2',1), ('A3','A3',1), ('S1','S1',13)");
		sql("UPDATE indexer_monitor_config SET timeout_minutes = 5");
	}

	public static Connection connect() throws Exception
	{
		return DriverManager.getConnection("jdbc:postgresql://localhost:55432/otmm", "otmm", "otmm");
	}

	public static int sql(String statement, Object... params) throws Exception
	{
		try (Connection connection = connect(); PreparedStatement ps = connection.prepareStatement(statement))
		{
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		}
	}

	/** The rows of a query, each row's columns joined by ",". */
	public static List<String> rows(String query) throws Exception
	{
		List<String> rows = new ArrayList<String>();
		try (Connection connection = connect(); ResultSet rs = connection.createStatement().executeQuery(query))
		{
			while (rs.next())
			{
				StringBuilder row = new StringBuilder(String.valueOf(rs.getObject(1)));
				for (int c = 2; c <= rs.getMetaData().getColumnCount(); c++)
					row.append(",").append(rs.getObject(c));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	public static SolrDocumentList solr(String query) throws Exception
	{
		return cluster.getSolrClient().query(new SolrQuery(query).setRows(100)).getResults();
	}

	public static SolrDocument solrDoc(String id) throws Exception
	{
		SolrDocumentList docs = solr("uoi_id:" + id);
		return docs.isEmpty() ? null : docs.get(0);
	}

	public static void clearSolr() throws Exception
	{
		cluster.getSolrClient().deleteByQuery("*:*");
		cluster.getSolrClient().commit();
	}

	/** Starts a program as its users do: java -cp ... NAME args, with TEAMS_HOME, output to target/NAME.log. */
	public static Process startProgram(String name, String... args) throws IOException
	{
		List<String> command = new ArrayList<String>(List.of("java", "-cp", System.getProperty("java.class.path"),
				"-Dorg.slf4j.simpleLogger.defaultLogLevel=info", "com.eldanex.indexer." + name));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/" + name + ".log"))).start();
	}

	/** Runs a program to its end and answers its exit code. */
	public static int runProgram(String name, String... args) throws Exception
	{
		Process process = startProgram(name, args);
		if (!process.waitFor(120, TimeUnit.SECONDS))
		{
			process.destroyForcibly();
			throw new AssertionError(name + " did not end by itself");
		}
		return process.exitValue();
	}

	/** Waits up to the given seconds for the condition; answers whether it came true. */
	public static boolean waitFor(int seconds, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end)
		{
			if (condition.call())
				return true;
			Thread.sleep(500);
		}
		return condition.call();
	}
}

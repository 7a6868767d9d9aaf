package solrstub;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.cloud.ZkTestServer;

/**
 * Stand-in search server for runs by hand: one Solr 8 node and its ZooKeeper in this JVM
 * (MiniSolrCloudCluster), on local ports -Dsolr.port (8983) and -Dzk.port (9983), until stopped.
 * ZooKeeper's root for Solr is /solr, so the Tresource's ZK_HOST is localhost:9983/solr.
 */
public class SolrStandIn
{
	public static void main(String[] args) throws Exception
	{
		int solrPort = Integer.parseInt(System.getProperty("solr.port", "8983"));
		int zkPort = Integer.parseInt(System.getProperty("zk.port", "9983"));
		Path baseDir = Files.createTempDirectory("solr-standin");

		ZkTestServer zkServer = new ZkTestServer(baseDir.resolve("zookeeper/server1/data"), zkPort);
		zkServer.run();
		MiniSolrCloudCluster cluster = new MiniSolrCloudCluster(1, baseDir, MiniSolrCloudCluster.DEFAULT_CLOUD_SOLR_XML,
				JettyConfig.builder().setPort(solrPort).setContext("/solr").build(), zkServer);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try
			{
				cluster.shutdown();
				zkServer.shutdown();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}));
		System.out.println("Solr is at " + cluster.getJettySolrRunner(0).getBaseUrl() + ", ZooKeeper at "
				+ zkServer.getZkAddress() + ". Stop with Ctrl-C.");
		Thread.currentThread().join();
	}
}

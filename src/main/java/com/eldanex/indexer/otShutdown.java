/*
 * Thread whose run logs, stops ManagerThread crawling, and then calls IndexAssets.shutdown, in
 * that order.
 */
package com.eldanex.indexer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class otShutdown extends Thread
{
	private static Log _Log = LogFactory.getLog(otShutdown.class);

	public void run()
	{
		_Log.info("MyShutdown hook called");
		
		_Log.info("Shutting Down");
		
		ManagerThread.stopCrawling();

		IndexAssets.shutdown();
	}
}

package com.eldanex.indexer;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.indexer.interfaces.IndexerOutputInterface;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the writing of records to the Indexing form. 
 *         Responsible for initializing, configuring and sending data to 
 *         SOLR Server. 
 */
public class IndexWriter {
    private static final Log             _Log = LogFactory.getLog(IndexWriter.class );

    /**
     * Created eagerly. All state below is static, so every caller shares one main writer and one
     * per-thread writer list.
     */
    static private IndexWriter _writerInstance = new IndexWriter();
    
    // Default plugin classname to use for Indexing;
    static private final String       _defaultOutputName  = "com.eldanex.indexer.SolrOutput";
    static private IndexerOutputInterface   _writer    = null;

    // Additional output connections, one per indexing thread
    private static ArrayList<IndexerOutputInterface> _writerList = null;

    // Error Related Content
    private static final Object _errorLock = new Object();
    // Flag's and time stamps to note when the Indexing Service
    // first refused our connection.
    private static boolean _error          = true;
    /**
     * The error flag above starts true, so hasError() reports a fault until initialize() opens
     * every connection. An error time of 0 means no outage has been recorded.
     */
    private static long    _errorTime      = 0;
    /**
     * This is in seconds. It stays at 5 minutes (300) until initialize() reads MAX_DOWNTIME.
     */
    private static long    _MaxDownTime    = 5*60;
    
    public static IndexWriter getInstance() {
        return _writerInstance;
    }
    
    /**
     * Opens the main writer plus numThreads extra writers. The extra writers are indexed
     * 0..numThreads-1 by the ix-based methods below. Any failure is logged, the writers opened so
     * far are closed, the failure is rethrown, and the error flag is left as it was.
     */
    public void initialize( int numThreads ) throws Exception{
        try {
            // Establish time the Indexer can remain OFFLINE
            int downTimeMinutes = Preferences.getIntPreference(
                    "INDEXING",
                    "COMMON",
                    "MAX_DOWNTIME",
                    5);
            // For example, a preference of 5 gives 300 seconds.
            _MaxDownTime = downTimeMinutes * 60; // Set to seconds

            // Configure plugin to use for indexer
            _writer = retrievePlugin(null);
            // Open the Writer plugin
            _writer.openOutput();
            // Create additional connections for invididual threads
            _writerList = new ArrayList<IndexerOutputInterface>();
            for (int i = 0; i < numThreads; i++) {
                IndexerOutputInterface writer = retrievePlugin(null);
                writer.openOutput();
                _writerList.add(writer);
            }
            // The flag is cleared only after every connection is open, so hasError() stays true
            // after a partial failure.
            _error = false;
        } catch(Exception ex) {
            _Log.error("Cannot initialize Indexing output writer.");
            if (_writerList != null) {
                close();
            }
            throw ex;
        }
    }
    
	/**
	 * Return the location of the Solr Indexing server
	*/
	public String getLocation() {
		return _writer.getLocation();
	}
	
	/**
	 * Passes only when the main writer and every extra writer report alive. Any exception yields
	 * false, including a null writer before initialize().
	 */
	public boolean outputOK()
	{
		try
		{
			boolean bAllOk = false;
			int iOkCount = 0;
			if (_writer.isAlive())
			{
				// Main connection is OK, check extra connections
				for (IndexerOutputInterface writer : _writerList) {
					if (writer.isAlive()) {
						iOkCount++;
					}
				}
				
				if (iOkCount == _writerList.size()) {
					bAllOk = true;
				}
			}
			return bAllOk;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	
	public boolean isDown()
	{
        // Calculate time our connection to the indexing server has been down.
        long now      = System.currentTimeMillis();
        // For example, an error recorded 360000 ms ago gives 360 s, which exceeds the default 300,
        // so the output counts as down.
        long downTime = (now-getErrorTime()) / 1000;
        
        // If exceed max down time allowed, return true
        if ( downTime > _MaxDownTime ) {
            return true;
        }

        return false;
	}
	
	public long getErrorTime()
	{
		synchronized( _errorLock )
		{
			return _errorTime;
		}
	}
	
	public boolean hasError()
	{
		synchronized( _errorLock )
		{
			return _error;
		}
	}
	
	/**
	 * Acts only when outputOK() fails. Only the first report of an outage stamps the time, so
	 * isDown() measures from the first refusal, not the latest.
	 */
	public void reportError()
	{
	    if (!outputOK()) {
		synchronized( _errorLock )
	        {
	            if ( !_error )
	            {
		            _error     = true;
		            _errorTime = System.currentTimeMillis();
	            }
	        }
	    }
	}
	
	/**
	 * Resets the time to 0 along with the flag, so the next outage starts a fresh down-time count.
	 */
	public void clearError()
	{
		synchronized( _errorLock )
		{
			_error = false;
			_errorTime = 0;
		}
	}
	
	/**
	 * Closes everything first, then reopens the same plugin instances. On failure the error stays
	 * set and is only logged, so the caller's loop retries.
	 */
	public void reInitialize()
	{
        try {
            // Close old connection.
            _writer.closeOutput();
            for (IndexerOutputInterface writer : _writerList) {
                writer.closeOutput();
            }
			
            // open new connection to index server
            _writer.openOutput();
            for (IndexerOutputInterface writer : _writerList) {
                writer.openOutput();
            }
            
            // Inform we now are connected!
            clearError();
        } catch( Exception ex ) {
            _Log.error( "Unable to reconnect to Search Indexer.", ex );
        }
	}
    
    public void clearIndexes() throws Exception {
        try {
            _writer.clearIndexes();
        } catch( Exception ex ) {
            _Log.error( "Unable to Clear Indexes. Exception Raised.");
            throw ex;
        }
    }

    public void optimizeIndexes() throws Exception {
        try {
            _writer.optimizeIndexes();
        } catch( Exception ex ) {
            _Log.error( "Unable to optimize Indexes. Exception Raised.");
            throw ex;
        }
    }
    
    /**
     * ix must be in 0..numThreads-1 of the extra writer list, or get() throws
     * IndexOutOfBoundsException. Update and delete failures never mark the error state; only
     * commit failures do.
     */
    public void updateAsset(int ix,  Asset asset) throws Exception {
        try {
            IndexerOutputInterface writer = _writerList.get(ix);
            writer.updateAsset( asset );
        } catch( Exception ex ) {
            throw ex;
        }
    }
    
    public void deleteAsset(int ix, AssetIdentifier assetId) throws Exception {
        try {
            IndexerOutputInterface writer = _writerList.get(ix);
            writer.deleteAsset( assetId );
        } catch( Exception ex ) {
            throw ex;
        }
    }

    public void commitUpdates(int ix, boolean forceSync) throws Exception {
        try {
            IndexerOutputInterface writer = _writerList.get(ix);
            writer.commitUpdates( forceSync );
        } catch( Exception ex ) {
            // This marks the error only if the output check also fails. The original exception is
            // still rethrown.
            this.reportError();
            throw ex;
        }
    }
    
    public void commitUpdates( boolean forceSync ) throws Exception {
        try {
            // Commit updates queued in writer
            _writer.commitUpdates( forceSync );
        } catch( Exception ex ) {
            this.reportError();
            throw ex;
        }
    }
    
    public void close() {
        _writer.closeOutput();
        for (IndexerOutputInterface writer : _writerList) {
            writer.closeOutput();
        }
    }
    
    /**
     * Each call builds a separate plugin instance, so every connection is its own object. The
     * class name comes from OUTPUT_PLUGIN and defaults to SolrOutput.
     */
    private IndexerOutputInterface retrievePlugin(TeamsIdentifier pluginId) throws Exception
    {
        //Implementation Plugin        
        _Log.trace( ">>retrievePlugin()" );

        // Use preference (.PROPERTIES FILE) to configure output of search indexes.
        // Obtain name of class to instantiate.  Use the Solr output if no class is defined.
        String outputName = Preferences.getPreference("INDEXING",
                                                      "COMMON",
                                                      "OUTPUT_PLUGIN",
                                                      _defaultOutputName);
         
        // Instantiate class to process the output
        IndexerOutputInterface plugin = instantiatePlugin(outputName);
        // Only initialize() is called here. Callers must call openOutput() before use.
        plugin.initialize();
        
        _Log.trace( "<<retrievePlugin()" );
        return plugin;
    }

    private IndexerOutputInterface instantiatePlugin(String pluginClassname)
        throws Exception
    {
        _Log.trace( ">>instantiatePlugin()" );

        Class pluginClass = null;

        // Obtain the plugin class by name
        try
        {
            try
            {
                // Tries the thread context class loader first, then this class's own loader. A
                // ClassNotFoundException from the second attempt is logged and rethrown.
                ClassLoader plLoader = Thread.currentThread().getContextClassLoader();
                pluginClass = plLoader.loadClass(pluginClassname);
            }
            catch (ClassNotFoundException cnf)
            {
                if ( _Log.isDebugEnabled() ) {
                    _Log.debug( "couldn't load class " + pluginClassname + " trying different classloader", cnf);
                }
                pluginClass = this.getClass().getClassLoader().loadClass(pluginClassname);
            }
        }
        catch (ClassNotFoundException cnf)
        {
          _Log.error("Cannot load IndexerOutputInterface " + pluginClassname);
          throw cnf;
        }

        try
        {
            _Log.trace( "<<instantiatePlugin()" );
            // Requires an accessible no-argument constructor. A class that does not implement
            // IndexerOutputInterface fails this cast with ClassCastException, which is not caught
            // here.
            return (IndexerOutputInterface) pluginClass.newInstance();
        }
        catch (InstantiationException ie)
        {
            _Log.error("Cannot instantiate IndexerOutputInterface " + pluginClass.getName());
            throw ie;
        }
        catch (IllegalAccessException e)
        {
            _Log.error("Cannot instantiate IndexerOutputInterface " + pluginClass.getName());
            throw e;
        }
    }
    
}//end of class

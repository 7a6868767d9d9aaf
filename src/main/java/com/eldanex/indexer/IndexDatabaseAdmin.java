package com.eldanex.indexer;

import com.eldanex.common.prefs.Preferences;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a utility for performing database maintenance tasks on the solr search database
 */
public class IndexDatabaseAdmin
{



    private static Log _Log = LogFactory.getLog(IndexDatabaseAdmin.class);

    /**
     * Only the first recognized argument is acted on; the break ends the scan. Unknown arguments
     * are ignored.
     */
    public static void main(String[] args)
    {
    	_Log.info("**************** STARTING SOLR Database Admin **************");

        if(!otGlobals.configInit())
        {
            _Log.error("Error Initializing Global Values");
            return;
        }

        try
        {
            for(int i=0; i< args.length; i++)
            {
                if(args[i].compareTo("reindex") == 0)
                {
                    _Log.info("Admin Re-Index. Setting indexing environment to re-index search database.");
                    _Log.info("Note:  this  operation will delete the current search database.");
                    reIndex();
                    break;
                }
                if(args[i].compareTo("optimize") == 0) {
                    _Log.info("Admin Optimize.  Optimizing search database.");
                    optimize();
                    break;
                }
            }
        }
        catch(Exception e) {
            _Log.error("Unable to perform search database maintenance task.", e);
        }

        _Log.info("**************** EXITING SOLR Database Admin **************");
    }

    private static void reIndex()
        throws Exception {
        // Default procedure used to set up the work queue for re-indexing
        String  defaultProcedure = "PKG_OT_INDEXER.init_full_refresh";

        try
        {
            // Initialize the connection
            IndexWriter theOutput = IndexWriter.getInstance();
            theOutput.initialize(0);
            // The indexes are cleared before the work queue is rebuilt. If the procedure then
            // fails, the error is rethrown and the indexes stay empty.
            theOutput.clearIndexes();
        }
        catch(Exception e)
        {
            _Log.error("Unable to initialize database connection.");
            throw e;
        }

        try
        {
            // Get the re-index procedure preference
        	String initProcedure = Preferences.getPreference("INDEXING", "COMMON", "REINDEX_PROCEDURE", defaultProcedure);

            // initialize the jdbc connection
            otConnect jdbcConnection = new otConnect();
            if(!jdbcConnection.configInit())
            {
                _Log.error("ERROR: Failed to initialize JDBC connection");
                return;
            }
            ArrayList<String> sArgs = new ArrayList<String>(1);
            sArgs.add(otGlobals.sUidFilter);
            sArgs.add("1");

            jdbcConnection.callProcedure(initProcedure, sArgs, 0);
        }
        catch(Exception e)
        {
            _Log.error("Unable to initialize INDEX_WORKQUEUE table for re-index.");
            throw e;
        }
    }

    private static void optimize()
        throws Exception {
        // Optimize the index
        try
        {
            // Initialize the connection
            IndexWriter theOutput = IndexWriter.getInstance();
            theOutput.initialize(0);
            theOutput.optimizeIndexes();
        }
        catch(Exception e)
        {
            // Rethrown so main logs the failure and still prints its exit banner.
            throw e;
        }
    }
}

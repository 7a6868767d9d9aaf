package com.eldanex.indexer;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;

import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manager - Thread responsible for main control of indexer.
 * Responsible for.... starting the indexing threads, coordinating commits of updates,
 * detecting indexing errors and sending notifications.
 *
 * - Is a singleton: See : initializeManagerThread,  getManagerThread
 */
public class ManagerThread extends Thread {

    private static Log             _Log = LogFactory.getLog(ManagerThread.class );

    // Default model filter and restore log check procedures (Oracle / SQL Server).
    private static final String DEFAULT_MODELS      = "MODEL_ID <> 13"; 
    /**
     * The Oracle package-qualified name and the SQL Server name of the same check. The choice is
     * made in prv_checkIndexerLogStartDate().
     */
    private static final String LOG_START_DATE_PROC = "PKG_OT_INDEXER.chk_log_start";
    private static final String LOG_START_DATE_PROC_SS = "PKG_OT_INDEXER$chk_log_start";
    
    private static ManagerThread _myManager         = null;
    private static volatile boolean _keepCrawling   = true;
    private static boolean       _InitOK            = false;
    private static String        _myName            = "Manager Thread";

    private otConnect      _jdbcConnection;         
    private otConnect      _parallelConnection;     // MSSQL (ONLY) for parallel model processing.
    private String         _idFilter           = DEFAULT_MODELS;
    
    // Asset Relationship (Fast Link,TAG, Video Segment) processing
    private FliIndexThread _FliCrawler         = null;
    // Primary/Secondary asset relationship processing
    private PriIndexThread _PriCrawler         = null;

    // Indexing Threads
    private ArrayList<AssetIndexThread> _crawlThreads;

    // partial thread related structures
    private final Object   _queueLock          = new Object();
    /**
     * Holds the FLI and PRI thread ids (numThreads and numThreads+1). These lists are read and
     * changed only under _queueLock.
     */
    private ArrayList<Integer> _partialThreadIds;
    private ArrayList<Integer> _idleThreads;    
    // partial threads that have gone idle.
    private ArrayList<Integer> _idlePartials;
    // Number of crawling threads found terminated.
    private int            _TerminatedCount = 0;

    // Sync/commit updates to Solr.
    private final Object   _commitLock          = new Object();
    private boolean        _doCommit            = false;
    private boolean        _doReports           = false;
    
    // Used to communicate with otmm server
    private final Object _otmmErrorLock = new Object();
    /**
     * Starts true so that run() logs in before working, unless configureManagerThread() finds an
     * existing session.
     */
    private boolean      _MediaMgmtError = true;
    
    private StopWatch    _Timer           = null;

    // If NOT flagged, and failure found in index writer connection, send email notification.
    private boolean       _sentIndexWriterEmail = false;
	
    public static boolean keepCrawling() {
        return _keepCrawling;
    }
	
    public static void stopCrawling() {
        _keepCrawling = false;
    }
	
    public static void restartCrawling() {
        _keepCrawling = true;
    }

    public static ManagerThread getManagerThread() {
        return _myManager;
    }

    public void setMediaMgmtError(boolean trueOrFalse) {
        synchronized( _otmmErrorLock ) {
            _MediaMgmtError = trueOrFalse;
        }
    }

    public boolean getMediaMgmtError() {
        synchronized( _otmmErrorLock ) {
            return _MediaMgmtError;
        }
    }
    
    public String getAssetFilter() {
        return _idFilter;
    }
    
    /**
     * Called by thread, informs it is idle and ready for work.
     * @param iThreadId Index of thread in threads array.
     *                  0 --> (NUM_THREADS-1) are 0 based indexes of AssetIndexThreads.
     *                  NUM_THREADS ==> FLI indexing thread.
     *                  (NUM_THREADS+1) ==> PRI indexing thread.
     */
    public void setIdle( int iThreadId ) {
        
        // Lock Queuing structures to insure sync for add/remove operations.
        synchronized( _queueLock ) {
            // A partial thread raises the commit flag once per idle period. Full threads raise it
            // only when all crawling threads are idle at the same time. setActive() removes the
            // id, so the next idle transition triggers again.
            if ( _partialThreadIds.contains(iThreadId)) {
                // partial processing thread...
                if ( _idlePartials.contains(iThreadId)) {
                    // Idle expected, no log
                } else {
                    // Idle unexpected, log
                    _Log.info( "Partial Thread Idle: #" + Integer.toString(iThreadId) );
                    // Set this thread as eligible to commit updates to Solr index server
                    _idlePartials.add( iThreadId );
                    setCommitFlag(true);
                }
                return;

            } else {
                // Otherwise, FULL processing threads.
                if ( _idleThreads.contains(iThreadId)) {
                    // Idle expected, no log
                } else {
                    // Idle unexpected, log
                    _Log.info( "INFO Crawling Thread Idle: #" +
                                         Integer.toString(iThreadId) );
                // Ids are never added twice, so the size check below matches only when every
                // distinct crawling thread is idle.
                _idleThreads.add( iThreadId );

                    // When ALL crawling threads are idle at same time, write reports and commit.
                try {
                
                    if ( _idleThreads.size() == _crawlThreads.size() ) {
                            _doReports = true;
                            setCommitFlag(true);
                    }
                } catch (Exception ex ) {
                        // Not very important...
                    }
                }
            }
        }
    }
    
    /**
     * Called by thread, informs it is returning to work.
     * @param iThreadId Index of thread (0 to NUM_THREADS) in threads array.
     */
    public void setActive( int iThreadId ) {
        // Lock Queuing structures to insure sync for add/remove operations.
        synchronized( _queueLock ) {

            if ( _partialThreadIds.contains(iThreadId)) {
                // partial processing thread...
                for ( int i=0; i<_idlePartials.size(); i++ ) {
                    // remove(i) removes by position. Passing the Integer id would remove by value
                    // instead.
                    int iThisId = _idlePartials.get(i);
                    if ( iThisId == iThreadId ) {
                        _idlePartials.remove(i);
                        break;
                    }
                }

            } else { 
                // FULL processing thread...
                for ( int i=0; i<_idleThreads.size(); i++ ) {
                    int iThisId = _idleThreads.get(i);
                    if ( iThisId == iThreadId ) {
                        _idleThreads.remove(i);
                        break;
                    }
                }
            }

        } // End SYNC
    }

    /**
     * This is not retried. A second or later call returns the first configuration result without
     * reconfiguring.
     */
    public static boolean initializeManagerThread() {
        if ( _myManager == null ) {
            _myManager =  new ManagerThread();
            _InitOK = _myManager.configureManagerThread();
        }
        return _InitOK;
    }

    /**
     * Main processing Thread.
     */
    public void run() {

        // prv_startup() runs only on the first pass. An exception from it reaches the outer catch
        // and ends the manager.
        boolean     bFirst             = true;

        try {
            while ( ManagerThread.keepCrawling() ) {

                if (bFirst) {
                    prv_startup();
                }

                otGlobals.sleep(0);
                bFirst = false;

                //Check if all crawling threads have terminated previously and print message.
                _TerminatedCount = 0;

                // The count is rebuilt on every pass from thread liveness.
                for (int i = 0; i < _crawlThreads.size(); i++)         {
                    AssetIndexThread oThread = _crawlThreads.get(i);

                    if (!oThread.isAlive())
                        _TerminatedCount++;
                }

                // if all crawling threads have been terminated then quit.
                if (_TerminatedCount == _crawlThreads.size()) {
                    // With zero crawling threads the count matches at once, and the manager exits
                    // on its first pass.
                    _Log.info("All Crawling Threads Terminated. Media Management Indexer Exiting." );
                    return;
                }

                // If 1 thread goes down, quit....
                if ( !_FliCrawler.isAlive() ){
                    // The loss of either partial thread ends the whole indexer, even while
                    // crawling threads are alive.
                    _Log.error("FLI thread exited. Media Management Indexer Exiting." );
                    return;
                }
                if ( !_PriCrawler.isAlive() ) {
                    _Log.error("PRI thread exited. Media Management Indexer Exiting." );
                    return;
                }

                // Errors here are logged and the loop continues. Only startup failure, thread
                // death or stopCrawling() ends it.
                try {
                    // If OTMM error previously reported, wait until server reboot before  doing anything!
                    if ( _MediaMgmtError ) {
                        this.checkMediaMgmtConnection();
                    }
                    // If Indexing Server (Solr) is down, email OTMM Admin & re-initialize search server communication.
                    this.checkIndexWriterConnection();

                    // If Solr not known to be broke, forceCommit any updates OTMM threads were unable to send to indexer.
                    this.forceOutputCommit();
                    
                    // If all crawling threads have gone idle, write timing reports.
                    this.writeReports();
                } catch( Exception ex ) {
                    _Log.error( ex );
                }
            } // end while

        } catch( Exception e ) {
            _Log.error( "", e );

        } finally {

            // Logout and writer close run on every exit path. stopCrawling() then makes
            // keepCrawling() return false for all callers.
            prv_finish();
            // Ensure continuation of processing stopped
            ManagerThread.stopCrawling();
        }
    }

    private ManagerThread() {
    }

    /**
     * Returns false only when the metadata configuration fails. A missing media management session
     * is not a failure here.
     */
    private boolean configureManagerThread() {

        _Timer = new StopWatch();

        // If already logged in to the Media Management server, note there is no error...
        if ( MediaMgmtSession.getSession() != null ) {
            _MediaMgmtError = false;
        }

        try {
            // retrieve base metadata configuration ONLY--IndexThread will need an own copy of \
            // metadataFieldConfiguration, which is not static
            MetadataConfiguration.getInstance().initialize();
        } catch( Exception ex ) {
           _Log.error( "Error initializing metadata configuration.", ex );
           return false;
        }

        return true;
    }
    
    /** 
     * While the OTMM server is known to be DOWN, keep trying to log in again until it is UP.
     * @throws Exception 
     */
    private void checkMediaMgmtConnection() throws Exception {
        // Blocks until a login succeeds. Only BaseTeamsException is retried; other exceptions,
        // such as a missing or unreadable config file, propagate to the caller.
        while ( getMediaMgmtError() ) {
            try {
                // Re-establish connection to the Media Management Server
                MediaMgmtSession.refreshLogin();
                setMediaMgmtError( false );
            
            } catch( BaseTeamsException e ) {
                // Sleep 
                otGlobals.sleep(0);
            }

        } // end while
    }
    
    private void initIndexWriterConnection() {        
        // Initialize connection to index server
        // Open up extra connections for the indexing threads.
        int iNumConnections = otGlobals.numThreads + 2;

        // Stay in loop until connected to Solr.
        while ( IndexWriter.getInstance().hasError() ) {
            try {
                  IndexWriter.getInstance().initialize( iNumConnections );
            } catch( Exception ex ) {
               // Sleep while waiting for server to come up
               otGlobals.sleep(0);
            }
        }

    }

    private void checkIndexWriterConnection() throws Exception {

        // The first check runs immediately. The sleep happens only before each retry.
        boolean doSleep = false;  // Note: Keep sleep at bottom!!

        // Stay in loop until connected to Solr.
        while ( IndexWriter.getInstance().hasError() ) {

           if ( doSleep ) {
               // Sleep while waiting for server to come up
               otGlobals.sleep(10);
           }
            // If (NOT down) easy, report NO errors, back to normal
            if (IndexWriter.getInstance().outputOK()) {
                IndexWriter.getInstance().clearError();
            } else if ( IndexWriter.getInstance().isDown() ) {
                // Email OTMM admin notice of indexer error.
                emailIndexingError();
                IndexWriter.getInstance().reInitialize();
            } else {
                IndexWriter.getInstance().reInitialize();
            }
            // Set flag...
            doSleep = true;
        }
        // Connection is fine, allow a new notification on the next outage.
        _sentIndexWriterEmail = false;
    }

    private void emailIndexingError() {

        // At most one email per outage. The flag is reset only after checkIndexWriterConnection()
        // sees the output recover.
        if( !_sentIndexWriterEmail )
        {
            IndexerErrorEmail errorMsg = new IndexerErrorEmail();
            errorMsg.send();
            _sentIndexWriterEmail = true;

            // Log the message so that at least it can be seen in the log file.
            _Log.error( "Email Message Send: [ " + errorMsg.getEmailMessageBody() + " ]" );
        }
    }


    /**
     * Function called on first entry to Indexer process. Connects to otmm, configures, 
     * initializes and starts processing threads.
     */
    private void prv_startup() throws Exception {
        
        // Order matters here. Login and index connections come first, and threads start last, so
        // the idle lists and writers exist before any thread calls setIdle().
        _Log.info( "Initializing Thread : " + _myName);

        // Ensure connection to otmm server
        this.checkMediaMgmtConnection();

        // Configure the connection to the index server...
        this.initIndexWriterConnection();
        
        // Configure JDBC and indexing threads 
        String sFilterValue = Preferences.getPreference(
                "INDEXING",
                "COMMON",
                "MODEL_FILTER",
                    DEFAULT_MODELS);
        // Default... do not index Assets of models that are recycled.
        if ( sFilterValue != null ) {
            // Keeps only the text after a "where" or "WHERE" keyword. The +6 skips the keyword
            // plus one following character, so "select x where A = B" becomes "A = B". Mixed case
            // such as "Where" is not matched, and the whole value is used.
            int iIndex  = sFilterValue.indexOf( "where" );
            if ( iIndex < 0 ) {
                iIndex = sFilterValue.indexOf( "WHERE" );
            }
            if ( iIndex >= 0 ) {
                _idFilter = sFilterValue.substring( iIndex + 6 );
            } else {
                _idFilter = sFilterValue;
            }
        }
        
        this.prv_configureJdbcConnections();
        this.prv_checkIndexerLogStartDate();
        this.prv_configureThreads();

        // Start timer...
        _Timer.start();


        // Start asset processing threads
        for (int i = 0; i < _crawlThreads.size(); i++) {
            AssetIndexThread oThread = _crawlThreads.get(i);
            oThread.start();
        }

        // Start partial Indexing threads
        _PriCrawler.start();
        _FliCrawler.start();
        
        return;
    }

    
    /**
     * Configures the Media Mgmt JDBC database connection, plus a parallel
     * connection when running on SQL Server.
     * @throws BaseTeamsException 
     */
    private void prv_configureJdbcConnections() throws BaseTeamsException {
        
        // Initialize JDBC connection to call OTMM stored procedures from Oracle or SQLSvr.
        _jdbcConnection = new otConnect();
        // The throw aborts prv_startup() and therefore ends the manager thread.
        if (!_jdbcConnection.configInit()) {
            _Log.error( "ERROR: Failed to initialize JDBC connection" );
            throw new BaseTeamsException( "message.error.common.database.error","Error : failed to initialize JDBC connection.");
        }

        // If SQL Server, provide connection for use in processing models in parallel.
        if (_jdbcConnection.isSqlServer()) {
            // Initialize JDBC connection to call OTMM stored procedures from Oracle or SQLSvr.
            _parallelConnection = new otConnect();
            if (!_parallelConnection.configInit()) {
                _Log.error( "ERROR: Failed to initialize parallel JDBC connection" );
                throw new BaseTeamsException( "message.error.common.database.error","Error : failed to initialize parallel JDBC connection.");
            }
        }
    }
    
    /** 
     * If restoring from a backup, each indexer needs to check the date of the restore.
     */
    private void prv_checkIndexerLogStartDate() {
        // Check the SQL Schema once ONLY -- if restore has occurred, delete search index entries.
        String checkLogStartDateProc;
        if ( _jdbcConnection.isSqlServer() ) {
            checkLogStartDateProc = LOG_START_DATE_PROC_SS; 
        } else {
            checkLogStartDateProc = LOG_START_DATE_PROC;
        }

        // Runs only when restore logging is enabled. A SQLException is logged and startup
        // continues.
        if ( otGlobals.restoreLogEnabled ) {
            try {
                _jdbcConnection.callProcedure(checkLogStartDateProc, null, 0);
                // These (indexer) connections are short lived, attempt close.
                _jdbcConnection.close();
            } catch(SQLException se) {
                _Log.error( "ERROR: Check of Restore Log Start Date failed", se );
            }
        }
    }

    /**
     * Performed on startup, configures and creates processing threads... including
     * those for asset relationship indexing.
     */
    private void prv_configureThreads() {
        _idleThreads = new ArrayList<Integer> ();
        // While initializing, configure indexing relationship processing threads.
        _crawlThreads = new ArrayList<AssetIndexThread> ();

        // add array to hold ids of special partial processing threads
        _partialThreadIds = new ArrayList<Integer>();
        _idlePartials = new ArrayList<Integer>();

        // i carries on past the crawling threads, so FLI gets id numThreads and PRI gets
        // numThreads+1.
        int     i = 0;

        // Indexing Assets
        for ( ; i < otGlobals.numThreads; i++ ) {
            AssetIndexThread oThread = new AssetIndexThread( i );
            oThread.configInit();
            _crawlThreads.add( oThread );
        }

        // 1. Fast Link/Intercut/MPEG Segment processing thread
        _FliCrawler = new FliIndexThread( i );
        _FliCrawler.configInit();
        _partialThreadIds.add( i );
        i++;

        // 2. Primary/Secondary Asset relationship processing thread
        _PriCrawler = new PriIndexThread( i );
        _PriCrawler.configInit();
        _partialThreadIds.add( i );
        
    }

    /**
     * Clean up done on shutdown.
     */
    private void prv_finish() {

        try {
            try {
                // Logout from the Media Management
                MediaMgmtSession.logout();
            } finally {
                IndexWriter.getInstance().close();
            }

        } catch( BaseTeamsException mmx ) {
            _Log.error( "ERROR logging out of Media Management. [" + mmx.getMessage() + "]" );

        } catch( Exception ex ) {
            _Log.error( "ERROR Shutting down Manager Thread.", ex );
        }
    }
    
    
    /**
     * When a thread goes idle it notifies this method that it can commit 
     * changes to Solr indexer server.
     * @param onOff 
     */
    private void setCommitFlag( boolean onOff ) {
        synchronized ( _commitLock ) {
            _doCommit = onOff;
        }
    }

    /**
     * @return true/false Commit has been set or not
     */
    private boolean isCommitFlagSet() {
        synchronized ( _commitLock ) {
            return _doCommit;
        }
    }

    /**
     * Calls the writer commit, informing it to flush changes to Solr.
     * Called when manager loops when it detects updates are pending
     * in indexwriter.
     */
    private void forceOutputCommit() {

        // Has any Indexing thread flagged that updates can be committed?
        if ( !this.isCommitFlagSet() ) {
            return;           // NO!!, NOTHING TO DO
        }
        // The flag is cleared before committing, so an idle signal arriving during the commit is
        // kept for the next pass. It is restored on failure so the commit is retried.
        setCommitFlag( false );

        try {
            // Error in indexer-writer flushing updates to index servers.
            IndexWriter.getInstance().commitUpdates(true);
        } catch (Exception ex) {
            _Log.error( "Unable to flush Output to Search Indexing server.");
            setCommitFlag( true );    // Not all updates written, try again later
        }
    }

    private void writeReports() {
        if (!_doReports)       {
            return;
        }
        _doReports = false;
        
        // Detected empty assets queue, write time reports for crawling threads
        // and for the metadata configuration.
        _Timer.suspend();         // Suspend timer to get timing information...

        // Write timing information
        _Log.trace( "PERFORMANCE SUMMARY : ---------------------------------");
        _Log.trace( "(The time format used is ISO8601-like, hours:minutes:seconds.milliseconds)");
        _Log.trace( "Overall Indexer Time: " + _Timer.toString() );

        // Output metadata configuration timing report
        MetadataConfiguration.getInstance().reportTiming();

        // Output asset indexing thread timing reports
        for( AssetIndexThread crawler : _crawlThreads ) {
            crawler.reportTiming();
        }
        _Log.trace( "END : PERFORMANCE SUMMARY : ---------------------------");
        _Timer.resume();
    }
    
}

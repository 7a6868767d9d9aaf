package com.eldanex.indexer;

import com.eldanex.common.prefs.Preferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the main class for the asset indexer.
 */
public class IndexAssets
{

    private static boolean _bCleanup;
    private static volatile boolean _bStop = false;

    /**
     * Exit code used for syntax and configuration errors. A normal exit uses 0.
     */
    private static int BADCONFIG      = 21;

    private static Log _Log         = LogFactory.getLog(IndexAssets.class);


    public static void main(String sReceivedArgs[])
    {
        boolean      bHighAvailability = false;
        String ProcessName = ManagementFactory.getRuntimeMXBean().getName();
        _bCleanup = false;

        _Log.info("**************** STARTING solrIndexer (" + ProcessName + ")**************");
        if(!prv_parseArgs(sReceivedArgs))
        {
            // Syntax Error
            print_usage();
            // Leave a non 0 exit value on syntax errors
            System.exit(BADCONFIG);
        }
        // The pid file is written before waiting for the service. Every exit path after this
        // erases it.
        prv_notePid(ProcessName);
        // Check to see if Media Mgmt is up
        prv_otmmCheckService();

        // Check to see if indexing is disabled for this node
        String sIndexingDisabled = Preferences.getPreference("INDEXING", "COMMON", "DISABLE_INDEXING", "NO");
        // Compared ignoring case. If the preference is unset, the default "NO" keeps indexing on.
        if (sIndexingDisabled.compareToIgnoreCase("yes") == 0 ) {
            _Log.info("Indexing Disabled for this Node.  Exiting.");
            prv_erasePid();
            System.exit(0);
        }

        // Initialize the connection globals
        if(!otGlobals.configInit())
        {
            _Log.error("Error Initializing Global Values");
        	prv_erasePid();
            // Leave a non 0 exit value on configuration errors
            System.exit(BADCONFIG);
        }

        otCheckinThread checkinThread = new otCheckinThread();
        // configInit() decides whether this node runs in high-availability mode. The check-in
        // thread is started only in that case.
        bHighAvailability = checkinThread.configInit();
        if(bHighAvailability) {
            _Log.info("Indexer High Availability: ON");
            checkinThread.start();
        }
        else {
            _Log.info("Indexer High Availability: OFF");
        }

        try
        {
            // Register a shutdown hook to clean up current work
            // if we get an exit signal
            boolean      bOK = true;
            otShutdown myShutdown = new otShutdown();

            // The shutdown hook is registered before the manager starts, so an exit signal can end
            // the loops below.
            Runtime.getRuntime().addShutdownHook(myShutdown);
            // Initialize the indexing manager
            bOK = ManagerThread.initializeManagerThread();

            if(!bOK)
                _Log.error("Failed to initialize Indexing Manager");

            ManagerThread oCrawlManager = ManagerThread.getManagerThread();
            while(bOK && !_bStop)
            {
                if(bHighAvailability && !checkinThread.bActive) {
                    // Running in HA mode & this node is not active.
                    // Wait until next checkin to see if this node has been activated
                    // or exit if the shutdown hook has been activated.
                    _bCleanup = false;
                    otGlobals.sleep(60);
                }
                else {
                    // Run cleanup if just transitioned from inactive to active
                    prv_runCleanup();

                    // The inner loop is left only after shutdown() sets _bStop, which also ends
                    // the outer loop. So a Thread is never started twice, which would throw.
                    oCrawlManager.start();

                    while(bOK && !_bStop)
                    {
                        // Check whether the manager thread is still running
                        if(!oCrawlManager.isAlive())
                        {
                            _Log.info("DONE: Manager Thread exited. Stopping.");
                            // If the manager thread stops gracefully, we want the
                            // indexer process to stop, since it's a service and there
                            // won't be an automatic restart.
                            shutdown();
                            break;
                        }
                        else
                        {
                            otGlobals.sleep(60);
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            // Any other unexpected exception
            _Log.warn("Manager Thread Exiting", e);
        }
        catch(Throwable t) {
            // Catch everything
            _Log.error("Indexer Exiting.", t);
        }
        finally {
            // Stops the check-in thread on every exit path, normal or exceptional.
            checkinThread.bStop = true;
            _Log.info("******************* Exiting solrIndexer ********************");
            prv_erasePid();
        }

        // The exit value is 0 even after a caught exception.
        System.exit(0);
    }

    public static void print_usage()
    {
        System.out.println("SYNTAX : jdbc_grab");
        System.out.println("\t-fi <input flat_file>");
        System.out.println("\t-fo <output_filename>");
    }

    /**
     * Only sets a flag. The main loop sees it after its current sleep.
     */
    public static void shutdown()
    {
        _bStop = true;
    }

    public static void shutdownService(String[] args)
    {
        shutdown();
    }

    private static boolean prv_parseArgs(String sArgs[])
    {
        String  inputName = null;

        for(int i=0;i<sArgs.length;i++)
        {
            if(sArgs[i].compareTo("-fi") == 0)
            {
                if(i + 1 == sArgs.length)
                    return false;
                inputName = sArgs[i+1];
                i++;
            }
        }
        return true;
    }
    private static void prv_notePid(String ProcessName)
    {
        // If TEAMS_HOME is unset, string concatenation yields a path starting with "null".
        String fileName=System.getenv("TEAMS_HOME") + "/indexer/pid";

        try
        {
            String pidString = null;
            // The runtime name is commonly "pid@host", so "1234@host" gives 1234. Without an '@'
            // past position 0, pidString stays null and parseInt throws, which is logged.
            int splitIndex = ProcessName.indexOf("@");
            if(splitIndex > 0)
            {
            pidString = ProcessName.substring(0, splitIndex);
            }

            int pidInt = Integer.parseInt(pidString);

            PrintWriter pidWriter = new PrintWriter(fileName);

            pidWriter.print(pidInt);
            pidWriter.close();
        }
        catch(NumberFormatException nfe)
        {
            _Log.error("ERROR - Invalid Process ID String " + ProcessName);
        }
        catch(FileNotFoundException fnf)
        {
            _Log.error("ERROR " + fileName + " Not Found.");
        }
        catch(SecurityException se)
        {
            _Log.error("ERROR Insufficient Priveleges : " + fileName);
        }
    }
    private static void prv_erasePid()
    {
        String fileName=System.getenv("TEAMS_HOME") + "/indexer/pid";

        File pidFile = new File(fileName);

        // The result of delete is ignored, so a missing pid file does no harm.
        pidFile.delete();

    }
    private static void prv_runCleanup()
    {
        // Do not cleanup twice.
        if(_bCleanup)
            return;

        // place any wrapup or cleanup methods here
        // which should be run once at indexer startup.
        _bCleanup = true;
    }

    private static void prv_otmmCheckService()
    {
        boolean bOtmmActive = false;
        // Loop until a session is established
        // to verify the Media Management service is running
        while(!bOtmmActive)
        {
            try
            {
                MediaMgmtSession.ping();
                bOtmmActive = true;
            }
            catch(Exception e)
            {
                _Log.info("Waiting for Media Management server.");
                otGlobals.sleep(10);
            }
        }
    }
}

/*
 * Command-line tool that rebuilds a Solr suggester dictionary. main first checks whether
 * suggestions are disabled, then takes the dictionary name from a -dictionary argument or from a
 * preference. It then reloads either the one configured search server or every server listed in
 * SOLR_MONITOR_TABLE. Both paths send the same spellcheck build request through reloadInstance and
 * report a failure count, where -1 means nothing succeeded. Any nonzero count ends the process
 * with exit status 1.
 */
package com.eldanex.indexer;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.solr.SolrConstants;
import com.eldanex.solr.SolrServerWrapper;
import com.eldanex.solr.SolrUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.BinaryRequestWriter;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.params.ModifiableSolrParams;

public class SolrSuggesterAdmin {
  private static Log _Log = LogFactory.getLog(SolrSuggesterAdmin.class);
  private static final String OFF = "off";

  public static void main(String[] args) {
    String dictionaryName = null;
    boolean isHA = false;

    _Log.info("**************** STARTING SOLR Suggester Admin **************");
    // Only the value TRUE, in any case, disables suggestions; a missing preference lets the reload
    // go ahead.
    if (isSuggesterDisabled()) {
      _Log.error("Search suggestion feature has been disabled in Tresource");
      logExit();
      System.exit(1);
    }

    //
    // Main options
    //
    for (int i = 0; i < args.length; i++) {
      _Log.debug("args[" + i + "]=" + args[i]);
      // The flag is matched in any case, and when it appears more than once the last value wins; a
      // trailing -dictionary with no value leaves the name null so the preference default is used.
      if (args[i].compareToIgnoreCase("-dictionary") == 0) {
        i++;
        if (i < args.length) {
          dictionaryName = args[i];
          _Log.info("Reloading dictionary: " + dictionaryName);
        } else {
          _Log.debug("No value specified for -dictionary parameter, using default");
        }
      }
    }

    // if the dictionary name was not provided on the command line,
    // determine it from Tresource
    if (dictionaryName == null) {
      try {
        dictionaryName = defaultDictionary();
      } catch (BaseTeamsException bte) {
        _Log.error("Unable to determine default dictionary", bte);
        logExit();
        System.exit(1);
      }
    }

    isHA = isHA();

    // reload the dictionary on the configured Solr instance(s)
    int errorCount = 0;
    if (!isHA) {
      errorCount = reloadNonHA(dictionaryName);
    } else {
      errorCount = reloadHA(dictionaryName);
    }
    // Partial and total failure both end with status 1 and differ only in the log message; on
    // success main returns without calling exit.
    if (errorCount == -1) {
      _Log.error("Reload failed on all Solr instances");
      logExit();
      System.exit(1);
    } else if (errorCount > 0) {
      _Log.error("Reload failed on " + errorCount + " Solr instances");
      logExit();
      System.exit(1);
    } else {
      _Log.info("Reload successful on all Solr instances");
      logExit();
    }
  }

  private static void logExit() {
    _Log.info("**************** EXITING SOLR Suggester Admin **************");
  }


  /**
   * Perform reload on "solo" Solr instance (non-HA environment).
   * @param dictionaryName name of dictionary to reload.
   */
  private static int reloadNonHA(String dictionaryName) {
    try {
      // The connection is held by SolrServerWrapper, so the getSolrServer call on the next line
      // depends on this connect having succeeded first.
      SolrServerWrapper.connectToServer(SolrConstants.SEARCH_SVR);
      reloadInstance(SolrServerWrapper.getSolrServer(), dictionaryName);
      return 0;
    } catch (IOException | SolrServerException sse) {
      _Log.error("Solr runtime error", sse);
      return -1;
    } catch (BaseTeamsException bte) {
      _Log.error("Unable to connect to server", bte);
      return -1;
    }
  }

  /**
   * Performs suggester reload on specified Solr client.
   *
   * @param solrClient client the reload request is sent to.
   * @param dictionaryName name of dictionary to reload.
   */
  private static void reloadInstance(SolrClient solrClient, String dictionaryName) throws SolrServerException, IOException {

    ModifiableSolrParams params = new ModifiableSolrParams();
    // With spellcheck.build set to true, the /suggester handler is asked to rebuild the named
    // dictionary; the response is only logged, so only an exception counts as a failure.
    params.set("spellcheck", "on");
    params.set("spellcheck.dictionary", dictionaryName);
    params.set("spellcheck.build", "true");
    params.set("qt", "/suggester");
    QueryResponse response = solrClient.query(params, SolrRequest.METHOD.POST);
    _Log.debug("Response=" + response);

  }

  /**
   * Attempt reload on all Solr instances.
   * @param dictionaryName name of dictionary to reload
   * @return number of failures. 0 if all Solr server instances were reached successfully,
   *         -1 if the instance list could not be read or every instance failed.
   */
  private static int reloadHA(String dictionaryName) {
    Map <String, String> urlMap = new HashMap<>();
    otConnect jdbcConnection = new otConnect();

    if (!jdbcConnection.configInit()) {
      _Log.error("Failed to initialize JDBC connection");
      return -1;
    }

    // get list of server URLs from registered SOLR_MONITOR_TABLE
    String query="select SVR_ID, URL from SOLR_MONITOR_TABLE where SOLR_TYPE in ('S', 'B');";
    try {
      otConnect.otResults oInitResults= jdbcConnection.getQueryResults(query);
      // A null result set leaves the map empty, which later yields -1 because zero errors equals
      // zero servers.
      if (oInitResults != null) {
        boolean bMoreRows=oInitResults.getNextRow();
        int iSvrIdIndex=1;
        int iUrlIndex=2;
        while (bMoreRows) {
          // Save data for this row.
          String svrId = oInitResults.getColumnData(iSvrIdIndex);
          String url = oInitResults.getColumnData(iUrlIndex);
          urlMap.put(svrId, url);
          bMoreRows = oInitResults.getNextRow();
        }
        oInitResults.close();
      }
    }
    catch (SQLException ex) {
      _Log.error("SQL query failed", ex);
      return -1;
    }

    int errorCount = 0;
    // for each server, perform reload
    Set<Map.Entry<String, String>> urlEntries = urlMap.entrySet();
    for (Map.Entry<String, String> entry : urlEntries) {
      String serverName = entry.getKey();
      String solrUrl = entry.getValue();
      _Log.info("Reloading dictionary on " + serverName);
      try {
        // create Solr client based on current URL
        _Log.debug("solr server url: " + solrUrl);
        // SolrUtils adds the core name to the stored URL before the client is built, and
        // try-with-resources closes each per-server client even when the reload throws.
        try (HttpSolrClient solrClient = new HttpSolrClient.Builder(SolrUtils.addCoreNameToSolrUrl(solrUrl)).build()) {
          solrClient.setRequestWriter(new BinaryRequestWriter());
          reloadInstance(solrClient, dictionaryName);
        }
        _Log.info("Reload successful on "+serverName);
      } catch (RuntimeException e) {
        _Log.error("Invalid Solr URL for " + serverName, e);
        _Log.error("Reload failed on " + serverName);
        ++errorCount;
      } catch (IOException | SolrServerException sse) {
        // Solr runtime error could represent a failure to reach an active Solr instance
        _Log.error("Solr runtime error", sse);
        _Log.error("Reload failed on "+serverName);
        ++errorCount;
      }
    }
    // Example: with three servers, one failure returns 1 and three failures return -1.
    if (errorCount == urlMap.size()) {
      return -1;
    }
    return errorCount;
  }


  private static boolean isSuggesterDisabled()  {
    String disabled = Preferences.getPreference("SEARCH", "SERVER", "DISABLE_SEARCH_SUGGESTIONS");
    if ("TRUE".equalsIgnoreCase(disabled)) {
      return true;
    }
    return false;
  }

  private static boolean isHA() {
    // Any value other than off, ignoring case, selects the multi-server path; a null result is
    // treated as non-HA.
    String sUseHA= Preferences.getPreference("COMMON", "SOLR", "SOLR_HIGH_AVAILABILITY", OFF);
    if (sUseHA==null)
    {
      _Log.warn("Could not find High Availability configuration value, assuming non-HA");
      return false;
    }
    if (sUseHA.compareToIgnoreCase(OFF) == 0)
    {
      _Log.info("HA configured OFF");
      return false;
    }
    _Log.info("HA configured ON");
    return true;
  }

  private static String defaultDictionary() throws BaseTeamsException {
    String defaultDictionary= Preferences.getPreference("SEARCH", "SERVER", "DEFAULT_SUGGESTION_INDEX_ID");
    // A missing preference throws, which main turns into exit status 1.
    if (defaultDictionary == null) {
      throw new BaseTeamsException("No default suggester dictionary configured", "DEFAULT_SUGGESTION_INDEX_ID Tresource entry not found");
    }
    _Log.info("Reloading default dictionary: " + defaultDictionary);
    return  defaultDictionary;
  }
}

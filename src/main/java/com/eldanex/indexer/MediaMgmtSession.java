package com.eldanex.indexer;

import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.EncryptDecrypt;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.services.AuthenticationServices;
import com.eldanex.system.services.SystemServices;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @desc Handles OTMM login/logout functionality.
 */
public class MediaMgmtSession
{
    private static Log _Log = LogFactory.getLog( MediaMgmtSession.class );
    
    private static SecuritySession _securitySession = null;

    private static String _username = "tsuper";
    private static String _password = "<PASSWORD>";
    private static boolean _configOk = false;

    /**
     * Synchronized on the class, so it uses the same lock as login(), logout() and refreshLogin().
     */
    public static synchronized SecuritySession getSession() {
        return _securitySession;
    }
    
    /**
     * Ping to retrieve OTMM server...
     * 
     * @throws BaseTeamsException 
     */
    public static void ping( ) throws BaseTeamsException {
        SystemServices.getInstance().retrieveBaseServerUrl();
    }
    
	/**
	  * @desc Used to log into the Media Management system as the user from the index_SEC.cfg config file.
	 */
	public static synchronized boolean login()
        throws Exception
	{
      // Without TEAMS_HOME this returns false without logging in or changing the session.
      String teamsHome = System.getenv( "TEAMS_HOME" );
      boolean bLoginOk = false;
     
      if ( teamsHome == null ) {
        _Log.error( "TEAMS_HOME environment variable is not set" );
        return false;
      }   
        
      String cfgFile =  teamsHome + "/servers/index_SEC.cfg";
      // The config file is read only until one read succeeds. After that, the cached credentials
      // are reused on every re-login.
      try {
         // Login as user from config file.
         if ( !_configOk ) {
                
                BufferedReader br = new BufferedReader( new InputStreamReader( new FileInputStream( cfgFile )));
	            // Only the first line is used. Its decrypted text must hold the username and
	            // password on separate lines. Fewer tokens throw NoSuchElementException, which is
	            // not caught below.
	            String l_data = br.readLine() ; // line # 1
	            br.close();
	                
	            String l_configData = EncryptDecrypt.decryptString( l_data );   
	            StringTokenizer l_tokens = new StringTokenizer( l_configData, "\n" ) ;
                String username = l_tokens.nextToken().trim(); 
	            String password = l_tokens.nextToken().trim();
	        
	            _username = username;
                _password = password;
            
                _configOk = true;
         }
         // The USERNAME and PASSWORD system properties take precedence over the config file
         // values.
         _securitySession = AuthenticationServices.getInstance().login( System.getProperty( "USERNAME", _username), System.getProperty( "PASSWORD", _password));
         // A non-administrator login throws BaseTeamsException, which checkMediaMgmtConnection()
         // treats as retryable.
         if ( !_securitySession.isSystemAdministrator()) {
             _Log.error( "The user the Indexer is configured to login as is not configured as a System Administrator." );
             throw new BaseTeamsException( "message.error.common.not.system.admin",
                     "The user the Indexer is configured to login as is not configured as a System Administrator." );
         }

         try {
             // retrieve base metadata configuration ONLY--IndexThread will need an own copy of \
             // metadataFieldConfiguration, which is not static
             MetadataConfiguration.getInstance().refreshMetadataConfiguration();
             bLoginOk = true;
         } catch (BaseTeamsException e1) {
        	_Log.error( "An error occurred while refreshing the metadataConfiguration" );
        	throw e1;
         }
         
      } catch ( FileNotFoundException e ) {
         _Log.warn ("Could not locate index_SEC.cfg file. Using default login.");
         throw e;
         
      } catch ( IOException e1 ) {
         _Log.warn ("Could not load index_SEC.cfg file. Using default login.");
         throw e1;

      } catch ( EncryptionException e2 ) {
        // file is not encrypted
        _Log.warn ("Could not decrypt index_SEC.cfg file. Using default login.");
        throw e2;

      } catch ( BaseTeamsException bte) {
        _Log.error ("Unable to login to Media Management services." );
        throw bte;
      }
        
        return bLoginOk;
    }
	
	/**
	  * @desc  Used to log out of the the Media Management system.
	***/
	public static synchronized void logout()
	        throws BaseTeamsException
	{
		if ( _securitySession != null )
		{
			AuthenticationServices.getInstance().logout( _securitySession );
			_securitySession = null;
		}
	}

    /**
     * desc  Logout, Login. Call after successful ping operation to account for 
     * OTMM server reboots when indexer left on.
     * @throws Exception 
     */
    public static synchronized void refreshLogin() throws Exception {

        // Clear the sessions as it should be null back when we tried to ping as well as logout and login again.
        try {
            // A failed logout is ignored and the session is cleared either way, so login() always
            // starts fresh. Exceptions from login() propagate.
            logout();
        } catch(BaseTeamsException se) {
            // This happens if the session is lost and the function called is still logout
        } finally {
            _securitySession = null;
        }
        login();
    }
    
    /* Private constructor to ensure type is only used statically. */
    private MediaMgmtSession( )
    {
    }
}

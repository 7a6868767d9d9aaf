/*
 * Builds and sends the admin notice that the Solr indexing server has stopped responding. The
 * constructor reads the admin address and composes the body once, and send() mails that stored
 * body. getEmailMessageBody returns the same text so the caller can also write it to the log.
 */
package com.eldanex.indexer;

import com.eldanex.common.email.EmailHelper;
import com.eldanex.common.email.EmailMessage;
import com.eldanex.common.prefs.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends email from the indexer
 */

public class IndexerErrorEmail {

    private static final Log log = LogFactory.getLog( IndexerErrorEmail.class );

    private static String    emailSubject = "Search Engine (SOLR) Server Down";  //Subject line for email

    private String    _toEmailAddress;      // To address for mail message
    private String    _emailMessage = null; // Message to include in email

    /**
     * Package-private. The address and server location are captured here, so a later change to
     * either is seen only by a new instance.
     */
    IndexerErrorEmail()
    {
        initialize();
    }

    public String getEmailMessageBody() {
        return _emailMessage;
    }

    /**
     * Emails admin notification that the Solr Server has gone down.
     */ 

    public void send()
    {
        log.debug(">>Send IndexerErrorEmail");
        try
        {
            EmailMessage message = new EmailMessage();
            // The admin address is used both as the sender and as the only recipient.
            message.setSender( _toEmailAddress);
            message.setSubject( emailSubject );
            message.setBody( _emailMessage );

            List<String> recipientList = new ArrayList<String>();
            recipientList.add( _toEmailAddress );
            message.setRecipientList( recipientList );

            EmailHelper emailHelper = new EmailHelper();
            emailHelper.sendEmail( message );
        }
        catch( Exception e )
        {
            // Failures, including Errors caught below, are only logged, so send() never throws to
            // its caller.
            log.error("Error sending [Solr Server stopped responding] email:  ", e);
        }
        catch( Throwable t )
        {
            log.error("ERROR sending [Solr Server stopped responding] email:  ", t);
        }
        log.debug("<<Send IndexerErrorEmail");
    }


    /**
     * Set up for sending error email. Builds the message body and reads the admin address.
     */
    private void initialize() {
        StringBuilder body = new StringBuilder();
        String indexerHost = otGlobals.hostname;
        // IndexWriter.initialize must already have set its main writer, since getLocation reads
        // from it directly.
        String svrUrl = IndexWriter.getInstance().getLocation();
        
        _toEmailAddress= Preferences.getPreference( 
                                "COMMON", 
                                "SERVER", 
                                "ADMIN_EMAIL_ADDRESS" );

		body.append( "The [SOLR] Search Master (indexing) Server " );
		body.append( "at URL : " + svrUrl );
		body.append( " has stopped responding." );

		// A blank line separates the outage notice from the paragraph describing its effect on the
		// indexer.
		body.append("\n\n");
		body.append( "As a result, the Media Mangement Indexer on host " + indexerHost );  
		body.append( " is unable to update assets for searching.\n" );
		body.append( "During the indexing outage, Media Management search results may not reflect the current status of assets.\n");
		body.append( "Once the Solr Master server is restored, Media Management Indexer will automatically resume updates." );
        
        _emailMessage = body.toString();
    }

}

/*
 * Handles SIP OPTIONS traffic for one ProtocolProvider, joining it by registering with the
 * provider's message listener on construction. An incoming OPTIONS request is answered with 200 OK
 * carrying the provider's Allow header plus one Allow-Events header per known event. OPTIONS
 * responses reaching processResponse are logged, and a 200 OK is passed to the user agent's
 * listener together with its Call-ID. Each method returns true when it handled the message and
 * false when it did not.
 */
package com.cyridor.phone.sip;

import com.cyridor.phone.useragent.ProtocolProvider;

import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.TransactionUnavailableException;
import javax.sip.header.CallIdHeader;
import javax.sip.message.Response;

/**
 * Utility methods for OPTIONS method processing
 * @see MethodProcessor
 *
 */
public class OptionsProcessor extends MethodProcessor {
    static final Logger logger = Logger.getLogger(OptionsProcessor.class.getName());

    ProtocolProvider provider;
    
    public OptionsProcessor(ProtocolProvider sipProvider) {
        this.provider = sipProvider;
        provider.messageListener.registerMethodProcessor("OPTIONS", this);
    }

    @Override
    public boolean processRequest(RequestEvent requestEvent) {
        Response optionsOK;
    	try {
            optionsOK = provider.getMessageFactory().createResponse(Response.OK, requestEvent.getRequest());
            optionsOK.addHeader(provider.getAllowHeader());
            
            Iterable<String> knownEventsList = provider.getKnownEventsList();
            // Iterates under the list's own monitor, so code that changes the list must lock the
            // same object to avoid a concurrent modification during the loop.
            synchronized (knownEventsList) {
                for(String event : knownEventsList) {
                    optionsOK.addHeader(provider.getHeaderFactory().createAllowEventsHeader(event));
                }
            }            
        } catch (ParseException ex) {
            // A header that fails to parse means no response is sent at all.
            return false;
        }
        
    	try {
            ProtocolProvider.getOrCreateServerTransaction(requestEvent).sendResponse(optionsOK);
            return true;
        } catch (TransactionUnavailableException ex) {
            // Unlike the two cases below, this failure is not logged.
            return false;
        } catch (InvalidArgumentException ex) {
            logger.log(Level.WARNING,"Failed to send an incoming OPTIONS request",ex);
            return false;
        } catch (SipException ex) {
            logger.log(Level.WARNING,"Failed to send an incoming OPTIONS request",ex);
            return false;
        }
    }

    @Override
    public boolean processResponse(ResponseEvent responseEvent) {
        ClientTransaction clientTransaction = responseEvent.getClientTransaction();
        Response response = responseEvent.getResponse();
        logger.fine("received OPTIONS response : " + response);
	    		
        if (clientTransaction == null) {
            logger.fine("ignoring a transactionless response");
            return false;
        }

        processOptionsResponse(clientTransaction,response);
        return true;
    }    
    
    private void processOptionsResponse(ClientTransaction clientTransaction, Response response) {
        CallIdHeader header = (CallIdHeader) response.getHeader(CallIdHeader.NAME);
        String callId = header.getCallId();

        logger.info( "send request : "
            + clientTransaction.getRequest().toString()
            + "\n"
            + "received OPTIONS response : " + response);

        // Non-200 responses are only logged above.
        if (response.getStatusCode() == Response.OK) {
            provider.messageListener.mUserAgent.mUserAgentListener.setUserAgentOptions(response,callId);    
        }
    }
}

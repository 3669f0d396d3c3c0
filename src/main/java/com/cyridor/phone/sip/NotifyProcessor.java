/*
 * Answers each NOTIFY whose Event is refer with 200, then uses its sipfrag body to finish a
 * transfer: when the NOTIFY's Call-ID names a call still TRANSFERRING and the body reports a final
 * 2xx, the user agent ends that call.
 */
package com.cyridor.phone.sip;

import com.cyridor.phone.useragent.ProtocolProvider;
import com.cyridor.phone.useragent.UserAgent;
import com.cyridor.phone.useragent.call.AudioCall;
import com.cyridor.phone.useragent.call.Call;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sip.RequestEvent;
import javax.sip.header.CallIdHeader;
import javax.sip.header.EventHeader;
import javax.sip.message.Request;

/**
 * For NOTIFY requests of the refer event: each is answered 200, and a transferring call is hung
 * up once the sipfrag body reports a 2xx.
 */
public class NotifyProcessor extends MethodProcessor {
    static final Logger logger = Logger.getLogger(NotifyProcessor.class.getName());

    UserAgent mUserAgent;
    ProtocolProvider sipProvider;

    public NotifyProcessor(UserAgent userAgent) {
        mUserAgent = userAgent;
        this.sipProvider = userAgent.sipProvider;
        // Registration needs userAgent.sipProvider and its messageListener in place, as UserAgent
        // sets them before it creates the processors.
        sipProvider.messageListener.registerMethodProcessor("NOTIFY", this);
    }

    /**
     * NOTIFYs of other events are left to other processors.
     */
    @Override
    public boolean processRequest(RequestEvent requestEvent) {
        Request request = requestEvent.getRequest();
        EventHeader event = (EventHeader) request.getHeader(EventHeader.NAME);
        if (event == null || !event.getEventType().equalsIgnoreCase("refer")) {
            return false;
        }
        try {
            // The 200 goes out before the body is read; if it cannot be sent, false lets the
            // listener offer the NOTIFY to a later processor.
            new ResponseHelper(sipProvider).sendOK(ProtocolProvider.getOrCreateServerTransaction(requestEvent), null);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Failed to answer the NOTIFY", ex);
            return false;
        }

        String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
        AudioCall ac = mUserAgent.getCallManager().findAudioCall(callId);
        String sipfrag = request.getRawContent() == null ? "" : new String(request.getRawContent());
        logger.info("transfer progress: " + sipfrag.trim());
        // matches needs the whole body to fit, and (?s) lets the tail span lines: "SIP/2.0 200
        // OK\r\n" ends the call, "SIP/2.0 100 Trying" does not. Only the logged copy is trimmed,
        // so leading whitespace in the body prevents a match.
        if (ac != null && ac.getStatus() == Call.TRANSFERRING && sipfrag.matches("(?s)SIP/2\\.0 2\\d\\d.*")) {
            mUserAgent.terminateCall(callId);
        }
        // A refer NOTIFY counts as handled even when no call has its Call-ID.
        return true;
    }
}

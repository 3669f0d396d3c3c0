package com.cyridor.phone.sip;

import com.cyridor.phone.useragent.ProtocolProvider;
import com.cyridor.phone.useragent.UserAgent;
import com.cyridor.phone.useragent.call.AudioCall;
import com.cyridor.phone.useragent.call.Call;

import gov.nist.javax.sip.stack.SIPDialog;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sip.ClientTransaction;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.CallIdHeader;

/**
 * For CANCEL requests and responses: cancels our unanswered INVITE, and ends an incoming call the
 * caller cancels.
 */
public class CancelProcessor extends MethodProcessor {
    static final Logger logger = Logger.getLogger(CancelProcessor.class.getName());

    UserAgent mUserAgent;
    ProtocolProvider sipProvider;

    public CancelProcessor(UserAgent userAgent) {
        mUserAgent = userAgent;
        this.sipProvider = userAgent.sipProvider;
        sipProvider.messageListener.registerMethodProcessor("CANCEL", this);
    }

    /**
     * Sends a CANCEL for the call's pending INVITE.
     */
    public void sendCancel(AudioCall ac) {
        try {
            ClientTransaction invite = (ClientTransaction) ((SIPDialog) ac.getDialog()).getLastTransaction();
            mUserAgent.getMessageListener().sipProvider.getNewClientTransaction(invite.createCancel()).sendRequest();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Failed to send the CANCEL", ex);
        }
    }

    /**
     * Answers 200; a call still ringing here gets 487 for its INVITE and ends.
     */
    @Override
    public boolean processRequest(RequestEvent requestEvent) {
        try {
            ServerTransaction st = ProtocolProvider.getOrCreateServerTransaction(requestEvent);
            new ResponseHelper(sipProvider).sendOK(st, null);

            AudioCall ac = mUserAgent.getCallManager().findAudioCall((CallIdHeader) requestEvent.getRequest().getHeader(CallIdHeader.NAME));
            if (ac != null && ac.getStatus() == Call.INCOMING_CALL) {
                String callId = ac.getDialog().getCallId().getCallId();
                ac.sendRequestTerminated();
                mUserAgent.getCallManager().removeAudioCall(ac);
                mUserAgent.mUserAgentListener.callEnded(callId);
            }
            return true;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Failed to process the CANCEL", ex);
            return false;
        }
    }

    /**
     * The call was ended when its CANCEL was sent, so the answer changes nothing.
     */
    @Override
    public boolean processResponse(ResponseEvent responseEvent) {
        return true;
    }
}

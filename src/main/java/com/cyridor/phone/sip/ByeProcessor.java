package com.cyridor.phone.sip;

import com.cyridor.phone.useragent.ProtocolProvider;
import com.cyridor.phone.useragent.UserAgent;
import com.cyridor.phone.useragent.call.AudioCall;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sip.Dialog;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;

/**
 * For BYE requests and responses: hangs up a call, and ends one the other side hangs up.
 */
public class ByeProcessor extends MethodProcessor {
    static final Logger logger = Logger.getLogger(ByeProcessor.class.getName());

    UserAgent mUserAgent;
    ProtocolProvider sipProvider;

    public ByeProcessor(UserAgent userAgent) {
        mUserAgent = userAgent;
        this.sipProvider = userAgent.sipProvider;
        sipProvider.messageListener.registerMethodProcessor("BYE", this);
    }

    /**
     * Sends a BYE in the call's dialog.
     */
    public void sendBye(AudioCall ac) {
        try {
            Dialog dialog = ac.getDialog();
            dialog.sendRequest(mUserAgent.getMessageListener().sipProvider.getNewClientTransaction(dialog.createRequest("BYE")));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Failed to send the BYE", ex);
        }
    }

    /**
     * Answers 200; a listed call then stops its media and is reported hung up and ended.
     */
    @Override
    public boolean processRequest(RequestEvent requestEvent) {
        try {
            ServerTransaction st = ProtocolProvider.getOrCreateServerTransaction(requestEvent);
            new ResponseHelper(sipProvider).sendOK(st, null);

            AudioCall ac = mUserAgent.getCallManager().findAudioCall(st.getDialog());
            if (ac != null) {
                String callId = ac.getDialog().getCallId().getCallId();
                mUserAgent.getCallManager().removeAudioCall(ac);
                mUserAgent.mUserAgentListener.remoteHangup(requestEvent.getRequest(), callId);
                mUserAgent.mUserAgentListener.callEnded(callId);
            }
            return true;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Failed to process the BYE", ex);
            return false;
        }
    }

    /**
     * The call was ended when its BYE was sent, so the answer changes nothing.
     */
    @Override
    public boolean processResponse(ResponseEvent responseEvent) {
        return true;
    }
}

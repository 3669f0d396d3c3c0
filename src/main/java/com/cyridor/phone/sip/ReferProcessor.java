/*
 * Sends REFERs inside an existing call dialog and handles their responses; the call's status
 * carries the transfer: sendRefer sets TRANSFERRING, a refusal sets IN_A_CALL again, and a NOTIFY
 * reporting success ends the call.
 */
package com.cyridor.phone.sip;

import com.cyridor.phone.useragent.ProtocolProvider;
import com.cyridor.phone.useragent.UserAgent;
import com.cyridor.phone.useragent.call.AudioCall;
import com.cyridor.phone.useragent.call.Call;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sip.Dialog;
import javax.sip.ResponseEvent;
import javax.sip.header.CallIdHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * For REFER requests and responses: transfers a call; the NotifyProcessor follows the transfer.
 */
public class ReferProcessor extends MethodProcessor {
    static final Logger logger = Logger.getLogger(ReferProcessor.class.getName());

    UserAgent mUserAgent;
    ProtocolProvider sipProvider;

    public ReferProcessor(UserAgent userAgent) {
        mUserAgent = userAgent;
        this.sipProvider = userAgent.sipProvider;
        sipProvider.messageListener.registerMethodProcessor("REFER", this);
    }

    /**
     * Sends a REFER in the call's dialog with the given Refer-To URI; the call becomes
     * TRANSFERRING.
     */
    public void sendRefer(AudioCall ac, String referTo) {
        try {
            Dialog dialog = ac.getDialog();
            // A request made by the dialog carries the dialog's Call-ID, tags and next CSeq.
            Request request = dialog.createRequest(Request.REFER);
            // referTo is parsed as an address, e.g. "sip:200@pbx:5060" as UserAgent.sendRefer
            // builds it; a parse failure lands in the catch with the status unchanged.
            request.addHeader(sipProvider.getHeaderFactory().createReferToHeader(sipProvider.getAddressFactory().createAddress(referTo)));
            dialog.sendRequest(mUserAgent.getMessageListener().sipProvider.getNewClientTransaction(request));
            // Set only after the send succeeded, so a REFER that fails to go out leaves the call
            // in its old status.
            ac.setStatus(Call.TRANSFERRING);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Failed to send the REFER", ex);
        }
    }

    /**
     * A refused REFER reports an error and the call goes back to IN_A_CALL.
     */
    @Override
    public boolean processResponse(ResponseEvent responseEvent) {
        Response response = responseEvent.getResponse();
        // 3xx and above count as refusals, e.g. 403 or 603; a 202 Accepted or a 1xx leaves the
        // call TRANSFERRING for the NOTIFYs to finish.
        if (response.getStatusCode() >= 300) {
            AudioCall ac = mUserAgent.getCallManager().findAudioCall((CallIdHeader) response.getHeader(CallIdHeader.NAME));
            if (ac != null) {
                mUserAgent.mUserAgentListener.error(response, ac.getDialog().getCallId().getCallId());
                ac.setStatus(Call.IN_A_CALL);
            }
        }
        // Every REFER response is reported handled, so no later processor sees one.
        return true;
    }
}

package com.cyridor.phone.sip;

import com.cyridor.phone.useragent.UserAgent;

import java.util.logging.Logger;

import javax.sip.RequestEvent;
import javax.sip.header.CallIdHeader;

/**
 * For ACK requests: the ACK that confirms our 200 to an INVITE needs no answer and changes
 * nothing, the call was set up when the 200 was sent.
 */
public class AckProcessor extends MethodProcessor {
    static final Logger logger = Logger.getLogger(AckProcessor.class.getName());

    public AckProcessor(UserAgent userAgent) {
        userAgent.sipProvider.messageListener.registerMethodProcessor("ACK", this);
    }

    @Override
    public boolean processRequest(RequestEvent requestEvent) {
        logger.fine("ACK received: " + ((CallIdHeader) requestEvent.getRequest().getHeader(CallIdHeader.NAME)).getCallId());
        return true;
    }
}

package com.cyridor.phone.useragent;

import java.text.ParseException;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sip.InvalidArgumentException;
import javax.sip.PeerUnavailableException;
import javax.sip.SipFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Builds requests outside a dialog and responses, with the headers the ProtocolProvider makes
 * from the configuration and the listening point.
 */
public class SipMessageFactory {

    static final Logger logger = Logger.getLogger(SipMessageFactory.class.getName());

    private final ProtocolProvider provider;
    private final MessageFactory messageFactory;
    private final Random random = new Random();

    public SipMessageFactory(ProtocolProvider provider) throws PeerUnavailableException {
        this.provider = provider;
        this.messageFactory = SipFactory.getInstance().createMessageFactory();
    }

    /**
     * Creates a request to the given URI with a new Call-ID, CSeq 1 and a From tag, plus Via,
     * Max-Forwards, Contact and User-Agent. Returns null if a header cannot be built.
     */
    public Request createRequest(String method, SipURI to) {
        try {
            HeaderFactory headerFactory = provider.getHeaderFactory();
            CallIdHeader callId = provider.messageListener.sipProvider.getNewCallId();
            CSeqHeader cSeq = headerFactory.createCSeqHeader(1L, method);
            FromHeader from = headerFactory.createFromHeader(provider.getOurSipAddress(to),
                    Long.toHexString(random.nextLong()));
            ToHeader toHeader = headerFactory.createToHeader(
                    provider.getAddressFactory().createAddress((SipURI) to.clone()), null);

            Request request = messageFactory.createRequest((SipURI) to.clone(), method, callId, cSeq,
                    from, toHeader, provider.getLocalViaHeaders(to), provider.getMaxForwardsHeader());
            request.addHeader(provider.getContactHeader(to));
            request.addHeader(provider.getSipCommUserAgentHeader());
            return request;
        } catch (ParseException ex) {
            logger.log(Level.WARNING, "failed to create a " + method + " request", ex);
        } catch (InvalidArgumentException ex) {
            logger.log(Level.WARNING, "failed to create a " + method + " request", ex);
        }
        return null;
    }

    /**
     * Creates a response to the request. It adds no To tag: the stack gives a response in a
     * dialog the dialog's tag.
     */
    public Response createResponse(int status, Request request) throws ParseException {
        return messageFactory.createResponse(status, request);
    }
}

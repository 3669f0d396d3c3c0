/*
 * Builds and sends 200 OK responses on server transactions, using the message and header factories
 * of a ProtocolProvider and the configuration reached through that provider's MessageListener.
 * sendOK creates the response from the transaction's own request, adds a Contact from
 * buildMyContactHeader only when none is present, then adds an Allow header and an optional SDP
 * body before sending. The listener is read from the provider once, in the constructor, so the
 * provider's messageListener must be set before this helper is built.
 */
package com.cyridor.phone.sip;

import com.cyridor.phone.useragent.MessageListener;
import com.cyridor.phone.useragent.ProtocolProvider;

import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sdp.SessionDescription;
import javax.sip.ListeningPoint;
import javax.sip.ServerTransaction;
import javax.sip.address.SipURI;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class ResponseHelper {

    public ProtocolProvider sipProvider = null;
    private MessageListener messageListener = null;

    static final Logger logger = Logger.getLogger(ResponseHelper.class.getName());

    /**
     * Creates the ResponseHelper.
     *
     * @param protocolProvider_
     */
    public ResponseHelper(ProtocolProvider protocolProvider_) {
        this.sipProvider = protocolProvider_;
        // The reference is copied once here, so a listener assigned to the provider later is not
        // seen by this helper.
        this.messageListener = this.sipProvider.messageListener;
    }

    /**
     * Send an OK on a server transaction.
     *
     * @param serverTransaction
     * @param sdpDesc
     */
    public void sendOK(ServerTransaction serverTransaction, SessionDescription sdpDesc) {
        try {

            Request request = serverTransaction.getRequest();
            Response okResponse = sipProvider.getMessageFactory().createResponse(Response.OK, request);

            // The Contact is added only when createResponse did not already put one in, so the
            // response never carries two.
            if (okResponse.getHeader(ContactHeader.NAME) == null) {
                okResponse.addHeader(this.buildMyContactHeader());
            }

            // The Allow value comes from the provider and lists every method with a registered
            // processor except REGISTER.
            okResponse.addHeader(sipProvider.getAllowHeader());
            if (sdpDesc != null) {
                ContentTypeHeader contentTypeHeader
                        = sipProvider.getHeaderFactory()
                        .createContentTypeHeader("application", "sdp");

                okResponse.setContent(sdpDesc, contentTypeHeader);

            }

            logger.info("send OK response:\n" + okResponse);
            serverTransaction.sendResponse(okResponse);
        } catch (Exception ex) {
            // Every failure, from header parsing to sending, is logged and swallowed, so the
            // caller is not told that no OK went out.
            Logger.getLogger(ResponseHelper.class.getName()).log(Level.SEVERE, "Send OK - failed", ex);
        }
    }

    /**
     * Create a contact header pointing to the current configuration.
     *
     * @return The created contact header.
     * @throws ParseException could not be parsed.
     */
    public ContactHeader buildMyContactHeader() throws ParseException {
        //Contact
        ListeningPoint localLP = this.messageListener.sipProvider.getListeningPoint(ListeningPoint.UDP);
        // The Contact URI takes its user part from the user SIP URI, its host from
        // contactIPAddress, its transport parameter from signalingTransport and its port from the
        // stack's UDP listening point.
        String contactAddr = this.messageListener.getConfiguration().contactIPAddress;
        SipURI contactURI = sipProvider.getAddressFactory().createSipURI(this.messageListener.getUserSipURI().getUser(), contactAddr);
        contactURI.setTransportParam(this.messageListener.getConfiguration().signalingTransport);
        contactURI.setPort(localLP.getPort());

        return sipProvider.getHeaderFactory().createContactHeader(sipProvider.getAddressFactory().createAddress(contactURI));
    }
}

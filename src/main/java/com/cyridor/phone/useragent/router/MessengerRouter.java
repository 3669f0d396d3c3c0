package com.cyridor.phone.useragent.router;

import java.util.Collections;
import java.util.ListIterator;

import javax.sip.SipStack;
import javax.sip.address.Hop;
import javax.sip.address.Router;
import javax.sip.address.SipURI;
import javax.sip.header.RouteHeader;
import javax.sip.message.Request;

/**
 * The router the stack loads from javax.sip.ROUTER_PATH: a request with a Route header goes to
 * its first route, any other request to the outbound proxy.
 */
public class MessengerRouter implements Router {

    private final MessengerHop outboundProxy;

    /**
     * @param outboundProxy the javax.sip.OUTBOUND_PROXY property, "host:port/transport"
     */
    public MessengerRouter(SipStack sipStack, String outboundProxy) {
        int slash = outboundProxy.lastIndexOf('/');
        int colon = outboundProxy.lastIndexOf(':', slash);
        this.outboundProxy = new MessengerHop(outboundProxy.substring(0, colon),
                Integer.parseInt(outboundProxy.substring(colon + 1, slash)),
                outboundProxy.substring(slash + 1));
    }

    /**
     * A route without a port goes to 5060, and one without a transport parameter uses the
     * transport of the outbound proxy.
     */
    public Hop getNextHop(Request request) {
        RouteHeader route = (RouteHeader) request.getHeader(RouteHeader.NAME);
        if (route == null) {
            return outboundProxy;
        }
        SipURI uri = (SipURI) route.getAddress().getURI();
        String transport = uri.getTransportParam() != null ? uri.getTransportParam() : outboundProxy.getTransport();
        return new MessengerHop(uri.getHost(), uri.getPort() != -1 ? uri.getPort() : 5060, transport);
    }

    public ListIterator getNextHops(Request request) {
        return Collections.singletonList(getNextHop(request)).listIterator();
    }

    public Hop getOutboundProxy() {
        return outboundProxy;
    }
}

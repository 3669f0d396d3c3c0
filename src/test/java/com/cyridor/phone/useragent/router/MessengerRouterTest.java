/*
 * Checks how MessengerRouter picks the next hop for a request. A Route header wins over the
 * outbound proxy given to the constructor, and only the first route entry counts. Requests are
 * parsed from raw SIP text with the NIST implementation.
 */
package com.cyridor.phone.useragent.router;

import static org.junit.Assert.*;

import javax.sip.SipFactory;
import javax.sip.address.Hop;
import javax.sip.message.Request;

import org.junit.Test;

public class MessengerRouterTest {

    /**
     * routes is inserted as ready-made header lines ending in CRLF. An empty string yields a
     * request with no Route header.
     */
    static Request request(String routes) throws Exception {
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        return factory.createMessageFactory().createRequest("OPTIONS sip:100@example.com SIP/2.0\r\n" + routes
                + "Via: SIP/2.0/UDP 127.0.0.1:8500;branch=z9hG4bK1\r\nCall-ID: a@b\r\nCSeq: 1 OPTIONS\r\n"
                + "From: <sip:a@b>;tag=1\r\nTo: <sip:100@example.com>\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n");
    }

    static String hop(Hop hop) {
        return hop.getHost() + " " + hop.getPort() + " " + hop.getTransport();
    }

    @Test
    public void firstRouteWinsElseOutboundProxy() throws Exception {
        // The proxy is written as host:port/transport.
        MessengerRouter router = new MessengerRouter(null, "proxy.example.com:5080/udp");

        assertEquals("proxy.example.com 5080 udp", hop(router.getNextHop(request(""))));
        // With no route the router hands back the outbound proxy Hop object itself, not an equal
        // copy.
        assertSame(router.getOutboundProxy(), router.getNextHop(request("")));
        // Only the first of the two route entries is used, with its own port and transport
        // parameter.
        assertEquals("edge.example.com 5070 tcp", hop(router.getNextHop(
                request("Route: <sip:edge.example.com:5070;lr;transport=tcp>, <sip:core.example.com;lr>\r\n"))));
        // no port or transport in the route: 5060 and the proxy's transport
        assertEquals("core.example.com 5060 udp", hop(router.getNextHop(request("Route: <sip:core.example.com;lr>\r\n"))));
    }
}

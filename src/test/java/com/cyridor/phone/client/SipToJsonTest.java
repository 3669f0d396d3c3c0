/*
 * Checks how AgentMessageHandler turns a SIP request and a SIP response into JSON for the client.
 * An anonymous handler collects each data object passed to handleMessage. incomingCall gets a
 * parsed INVITE and calleePickup gets a 180 reply created from it, so the two collected objects
 * are read back in that order.
 */
package com.cyridor.phone.client;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.sip.SipFactory;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;

import org.json.JSONObject;
import org.junit.Test;

public class SipToJsonTest {

    @Test
    public void requestAndResponseReachTheClientAsJson() throws Exception {
        MessageFactory factory = SipFactory.getInstance().createMessageFactory();
        // Two Via headers and a 5-byte body let the test check that a repeated header becomes an
        // array in message order and that the body is kept as text.
        Request invite = factory.createRequest("INVITE sip:bob@127.0.0.1 SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK1\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:5061;branch=z9hG4bK2\r\n"
                + "From: <sip:alice@127.0.0.1>;tag=1\r\nTo: <sip:bob@127.0.0.1>\r\n"
                + "Call-ID: c1\r\nCSeq: 1 INVITE\r\nMax-Forwards: 70\r\n"
                + "Content-Type: application/sdp\r\nContent-Length: 5\r\n\r\nv=0\r\n");
        List<JSONObject> sent = new ArrayList<>();
        AgentMessageHandler handler = new AgentMessageHandler() {
            public void handleMessage(String method, JSONObject data) {
                sent.add(data);
            }
        };
        handler.incomingCall(invite, "c1");
        handler.calleePickup(factory.createResponse(180, invite), "c1");

        JSONObject request = sent.get(0).getJSONObject("request");
        assertEquals("INVITE", request.getString("method"));
        assertEquals("sip:bob@127.0.0.1", request.getString("uri"));
        assertEquals("c1", request.getJSONObject("headers").getString("Call-ID"));
        // Index 1 is the second Via line, the one with port 5061, so header order must be kept.
        assertEquals("SIP/2.0/UDP 127.0.0.1:5061;branch=z9hG4bK2",
                request.getJSONObject("headers").getJSONArray("Via").getString(1));
        assertEquals("v=0\r\n", request.getString("body"));

        JSONObject response = sent.get(1).getJSONObject("response");
        assertEquals(180, response.getInt("status"));
        assertEquals("Ringing", response.getString("reason"));
        assertEquals("1 INVITE", response.getJSONObject("headers").getString("CSeq"));
        // A response created without content must not get a body key at all.
        assertFalse(response.has("body"));
    }
}

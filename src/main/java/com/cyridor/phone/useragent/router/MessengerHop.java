/*
 * A plain holder for host, port and transport handed to the stack as a Hop; its setters change the
 * same object the router returns, so later lookups see the new values.
 */
package com.cyridor.phone.useragent.router;

import javax.sip.address.Hop;

/**
 * A next hop that can be changed in place, as MessageListener.resetOutBoundProxy does with the
 * outbound proxy.
 */
public class MessengerHop implements Hop {

    private String host;
    private int port;
    private String transport;

    public MessengerHop(String host, int port, String transport) {
        this.host = host;
        this.port = port;
        this.transport = transport;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getTransport() {
        return transport;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    @Override
    public String toString() {
        // e.g. "pbx:5060/UDP", the same form the MessengerRouter constructor parses.
        return host + ":" + port + "/" + transport;
    }
}

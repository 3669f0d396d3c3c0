/*
 * Callback contract for receiving one text message together with the channel it arrived on.
 */
package com.cyridor.phone.client.remote;

public interface DataHandler {
    public void handleData(String data, int channelId);
};

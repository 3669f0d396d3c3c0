/*
 * Checks two things in LocalClient. First, the send_log command returns the buffered log lines.
 * Second, the shared listener relay and its static count. sUserAgentListeners fans each agent
 * callback out to the listeners registered through addListener and removeListener. The tests
 * change listeners during a relayed callback and from two threads at once.
 */
package com.cyridor.phone.client.local;

import static org.junit.Assert.*;

import com.cyridor.phone.client.AgentMessageHandler;
import com.cyridor.phone.client.PhoneCommand;
import com.cyridor.phone.log.LogBufferHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SendLogRelayTest {

    @Test
    public void sendLogWithoutDataAnswersWithLatestLines() throws Exception {
        LogBufferHandler.initLogging();
        // The second call must not install a second handler; the single occurrence check below
        // depends on that.
        LogBufferHandler.initLogging();
        Logger log = Logger.getLogger("h3.sendlog");
        log.setLevel(Level.ALL);
        // 1001 records, at least one more than the 1000 lines the reply holds, so the oldest must
        // have fallen out.
        for (int i = 0; i <= 1000; i++) {
            log.fine("cap " + i);
        }
        JSONObject[] response = new JSONObject[1];
        PhoneCommand command = new PhoneCommand();
        command.fromJSON(new JSONObject("{\"method\":\"send_log\"}"));
        // The response callback keeps the answered command's JSON, whose data carries the log
        // array.
        new LocalClient(c -> response[0] = c.toJSON()).handleCommand(command);

        JSONArray lines = response[0].getJSONObject("data").getJSONArray("log");
        assertEquals(1000, lines.length());
        String all = lines.join("\n");
        // join quotes each line, so the trailing quote ties the match to the end of a line; "cap
        // 0" would otherwise also be absent from "cap 10" anyway, but "cap 1000\"" stays unique.
        assertFalse(all.contains("cap 0\""));
        // installed once: each record is buffered once
        assertEquals(all.indexOf("cap 1000\""), all.lastIndexOf("cap 1000\""));
        assertTrue(all.contains("h3.sendlog: cap 1000"));
    }

    static AgentMessageHandler recorder(String name, List<String> got) {
        return new AgentMessageHandler() {
            public void handleMessage(String method, JSONObject data) {
                got.add(name + " " + data.getString("callId"));
            }
        };
    }

    @Test
    public void relayPassesCallbacksToCurrentListeners() {
        List<String> got = new ArrayList<>();
        LocalClient client = new LocalClient(c -> { });
        AgentMessageHandler watcher = recorder("watcher", got);
        AgentMessageHandler second = recorder("second", got);
        AgentMessageHandler first = new AgentMessageHandler() {
            public void handleMessage(String method, JSONObject data) {
                got.add(method + " " + data.getString("callId"));
                // listeners change while a callback is being relayed
                client.removeListener(this);
                client.addListener(second);
            }
        };
        client.addListener(first);
        client.addListener(watcher);
        // For a, first runs and then swaps itself for second; second is not called for a, while
        // watcher still is. From b on, only watcher and second are listed.
        LocalClient.sUserAgentListeners.callEnded("a");
        LocalClient.sUserAgentListeners.callEnded("b");
        client.removeListener(second);
        LocalClient.sUserAgentListeners.callEnded("c");
        client.removeListener(watcher);
        assertEquals("[phoneCallEnded a, watcher a, watcher b, second b, watcher c]", got.toString());
    }

    @Test
    public void twoClientsAddingAndRemovingAtOnceKeepTheCount() throws Exception {
        AgentMessageHandler listener = recorder("any", new ArrayList<>());
        LocalClient holder = new LocalClient(c -> { });
        holder.addListener(listener);
        int before = LocalClient.listeners;
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            LocalClient client = new LocalClient(c -> { });
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 1000000; i++) {
                    client.addListener(listener);
                    client.removeListener(listener);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(before, LocalClient.listeners);
        holder.removeListener(listener);
    }
}

/*
 * Runs the register, unregister and OPTIONS handling of LocalClient against a sipp registrar on
 * UDP port 5060. A new registrar and client are started before each test and stopped after it.
 * Each callback is recorded as a string of method name and data JSON. Tests send commands, then
 * poll that list with await for exact event strings within a deadline, and some also read the
 * registrar's message trace for what the phone sent.
 */
package com.cyridor.phone.client.local;

import static org.junit.Assert.*;

import com.cyridor.phone.client.AgentMessageHandler;
import com.cyridor.phone.client.PhoneCommand;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The register jobs through LocalClient against the sipp registrar stand-in (stubs/registrar.xml,
 * run from the project folder), which here grants 8 s so the refresh comes 3 s after the 200.
 */
public class RegisterJobsTest {

    /**
     * Left open after "pwd": so that each test adds the password and any extra fields and closes
     * the object itself.
     */
    static final String ACCOUNT = "{\"user\":\"100\",\"domain\":\"127.0.0.1\",\"interfaceName\":\"lo\",\"pwd\":";
    /**
     * Matches an event string exactly as handleMessage builds it when registration succeeds.
     */
    static final String REGISTERED = "phoneUserAgentStateChange {\"state\":true}";

    /**
     * A copy-on-write list lets await stream over it while callbacks append, without a
     * ConcurrentModificationException.
     */
    final List<String> events = new CopyOnWriteArrayList<String>();
    final AgentMessageHandler handler = new AgentMessageHandler() {
        public void handleMessage(String method, JSONObject data) {
            events.add(method + " " + data);
        }
    };
    LocalClient client;
    Process registrar;
    File messages;

    @Before
    public void start() throws Exception {
        startRegistrar();
        client = new LocalClient(c -> { });
        client.addListener(handler);
    }

    void startRegistrar(String... options) throws Exception {
        messages = File.createTempFile("registrar", ".log");
        // Always port 5060 with one UDP socket (-t u1); expires 8 is the value the registrar
        // grants.
        List<String> command = new ArrayList<>(Arrays.asList("sipp", "-sf", "stubs/registrar.xml", "-i", "127.0.0.1", "-p", "5060",
                "-t", "u1", "-nostdin", "-set", "expires", "8", "-trace_msg", "-message_file", messages.getPath()));
        command.addAll(Arrays.asList(options));
        registrar = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
        // Gives sipp time to bind before the client sends anything.
        Thread.sleep(300);
    }

    @After
    public void stop() throws Exception {
        client.removeListener(handler); // the last listener closes the agent
        stopRegistrar();
    }

    void stopRegistrar() throws Exception {
        registrar.destroy();
        // Waiting for the process to exit frees port 5060 before startRegistrar runs again.
        registrar.waitFor(5, TimeUnit.SECONDS);
        messages.delete();
    }

    void command(String method, String data) {
        PhoneCommand command = new PhoneCommand();
        command.method = method;
        // A null data string leaves command.data null, as unregister is sent.
        command.data = data == null ? null : new JSONObject(data);
        client.handleCommand(command);
    }

    /**
     * Counts exact matches and polls every 50 ms until count is reached or the deadline passes. It
     * returns false rather than throwing, so the caller's assertion can print the events.
     */
    boolean await(String event, int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (events.stream().filter(event::equals).count() < count) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    @Test
    public void registerAnswersTheChallengeAndRefreshesBeforeExpiry() throws Exception {
        command("register", ACCOUNT + "\"secret\"}");
        assertTrue(events.toString(), await(REGISTERED, 1, 5000));
        // register was sent once, so a second match can only come from the automatic refresh.
        assertTrue("refreshed", await(REGISTERED, 2, 6000));
    }

    @Test
    public void refreshGoesThroughTheConfiguredProxyAfterItIsReset() throws Exception {
        command("register", "{\"user\":\"100\",\"domain\":\"example.invalid\",\"proxy\":\"127.0.0.1\",\"interfaceName\":\"lo\",\"pwd\":\"secret\"}");
        assertTrue(events.toString(), await(REGISTERED, 1, 5000));
        // The refresh after the reset must still reach the registrar, which is at the configured
        // proxy address, not at the account domain.
        client.getUserAgent().getMessageListener().resetOutBoundProxy();
        assertTrue("refreshed", await(REGISTERED, 2, 6000));
    }

    /** The registrar also lists another device of the account. */
    @Test
    public void otherDevicesBindingIsNotTakenForOurs() throws Exception {
        stopRegistrar();
        startRegistrar("-set", "others", "1");
        command("register", ACCOUNT + "\"secret\"}");
        assertTrue(events.toString(), await(REGISTERED, 1, 5000));
        command("unregister", null);
        assertTrue(events.toString(), await("phoneUserAgentProgressChange {\"progress\":4}", 1, 3000));
        // Only our own binding counts, so registration is reported once, and after unregister the
        // phone does not report itself registered again.
        assertEquals(1, events.stream().filter(REGISTERED::equals).count());
    }

    @Test
    public void wrongPasswordEndsNotRegistered() throws Exception {
        command("register", ACCOUNT + "\"wrong\"}");
        assertTrue(events.toString(), await("phoneUserAgentProgressChange {\"progress\":4}", 1, 5000));
        assertFalse(events.contains(REGISTERED));
        // Besides the events, the agent's own flag must also show it is not registered.
        assertFalse(client.getUserAgent().isRegistered());
    }

    @Test
    public void unregisterSendsExpiresZeroAfterAnAgentWithAnotherProxy() throws Exception {
        // the first agent points at a port nobody listens on; its stack must not serve the next one
        command("register", ACCOUNT + "\"secret\",\"port\":5061}");
        // The second register replaces the first agent and points at the real registrar on the
        // default port.
        command("register", ACCOUNT + "\"secret\"}");
        assertTrue(events.toString(), await(REGISTERED, 1, 5000));
        command("unregister", null);
        assertTrue(await("phoneUserAgentStateChange {\"state\":false}", 1, 1000));
        // The un-REGISTER may be logged just after the state event, so the trace is polled up to
        // 20 times, 50 ms apart.
        for (int i = 0; i < 20 && !new String(Files.readAllBytes(messages.toPath())).contains("Expires: 0"); i++) {
            Thread.sleep(50);
        }
        assertTrue(new String(Files.readAllBytes(messages.toPath())).contains("Expires: 0"));
    }

    @Test
    public void optionsToThePhoneIsAnsweredWithAllow() throws Exception {
        command("register", ACCOUNT + "\"secret\"}");
        // The phone's actual listening port is read from its config so sipp can address it.
        int port = client.getUserAgent().getConfig().listeningPort;
        // sipp runs as a client sending one OPTIONS; -timeout_error makes a missing or wrong
        // answer end with a non-zero exit code.
        Process peer = new ProcessBuilder("sipp", "127.0.0.1:" + port, "-sf", "stubs/options_uac.xml", "-i", "127.0.0.1",
                "-p", "5070", "-t", "u1", "-m", "1", "-nostdin", "-timeout", "10", "-timeout_error")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
        assertTrue(peer.waitFor(15, TimeUnit.SECONDS));
        assertEquals("sipp exit code", 0, peer.exitValue());
    }
}

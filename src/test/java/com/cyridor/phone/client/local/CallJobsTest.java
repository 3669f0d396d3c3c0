/*
 * Drives whole call flows through LocalClient against sipp scenarios from stubs/. start launches
 * sipp on fresh ports, registers the phone and waits for success. Each test then sends commands
 * with send, which wraps them as PhoneCommand objects. It reads the phone's callbacks in arrival
 * order from one queue with await, and checks call and media state through the user agent.
 * assertPbxDone ends a test by requiring that sipp finished its scenario with exit code 0. The
 * trace file of every message sipp exchanged is searched for SDP and status lines the phone sent.
 */
package com.cyridor.phone.client.local;

import static org.junit.Assert.*;

import com.cyridor.phone.client.AgentMessageHandler;
import com.cyridor.phone.client.PhoneCommand;
import com.cyridor.phone.media.RTPMediaSession;
import com.cyridor.phone.useragent.call.AudioCall;
import com.cyridor.phone.useragent.call.Call;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * The call jobs as a client sends them through LocalClient, against the sipp PBX stand-ins in
 * stubs/ (sipp must be installed).
 */
public class CallJobsTest {

    /**
     * handleMessage stores each callback's data with its method name put in, so one queue holds
     * every event in order and await consumes from it.
     */
    final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
    final AgentMessageHandler handler = new AgentMessageHandler() {
        @Override
        public void handleMessage(String method, JSONObject data) {
            events.add(data.put("method", method));
        }
    };
    /**
     * The response callback is a no-op; results are read through the events queue and the user
     * agent instead.
     */
    final LocalClient client = new LocalClient(c -> { });
    Process sipp;
    File trace;
    int mediaPort;

    /**
     * Also called inside tests that run several scenarios one after another, so that each start
     * begins with a new sipp process and trace file.
     */
    @After
    public void tearDown() {
        client.removeListener(handler);
        sipp.destroy();
        trace.delete();
    }

    /** Starts the scenario and registers the phone with it. */
    void start(String scenario, String... options) throws Exception {
        int port = freePort();
        // Separate free ports for SIP and media let tests compare the phone's remote media port
        // with the port sipp answers with.
        mediaPort = freePort();
        trace = File.createTempFile("pbx", ".log");
        // -m is 1 for the pbx_call scenarios and 2 for the others, and -trace_msg writes every
        // exchanged message to the trace file that tests search later.
        List<String> cmd = new ArrayList<>(Arrays.asList("sipp", "-sf", "stubs/" + scenario, "-i", "127.0.0.1",
                "-p", "" + port, "-mp", "" + mediaPort, "-rtp_echo", "-nostdin", "-m", scenario.startsWith("pbx_call") ? "1" : "2",
                "-trace_msg", "-message_file", trace.getPath()));
        cmd.addAll(Arrays.asList(options));
        sipp = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Gives sipp time to bind before register is sent; events is cleared afterwards so that
        // leftovers from an earlier run cannot satisfy await.
        Thread.sleep(300);
        events.clear();
        client.addListener(handler);
        send("register", "{user:'100',domain:'127.0.0.1',pwd:'x',interfaceName:'lo',port:" + port + "}");
        // Each await takes one state change, so the loop skips reports of false until registration
        // reports true.
        while (!await("phoneUserAgentStateChange").getBoolean("state")) { }
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free UDP port; the socket is closed so that sipp
        // or the phone can bind that number.
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    void send(String method, String data) throws Exception {
        PhoneCommand command = new PhoneCommand();
        command.method = method;
        command.data = new JSONObject(data);
        client.handleCommand(command);
    }

    /** Next event of that method; the events before it are returned in seen. */
    JSONObject await(String method, List<String> seen) throws Exception {
        // Each poll waits up to 6 s. The update part adds each non-matching event's method to
        // seen, so the timeout error lists everything that arrived instead.
        for (JSONObject e; (e = events.poll(6, TimeUnit.SECONDS)) != null; seen.add(e.getString("method"))) {
            if (e.getString("method").equals(method)) {
                return e;
            }
        }
        throw new AssertionError("no " + method + " after " + seen);
    }

    JSONObject await(String method) throws Exception {
        return await(method, new ArrayList<>());
    }

    static void waitUntil(BooleanSupplier condition) throws Exception {
        // At most 60 checks, 100 ms apart (about 6 s), then one last assertion reports a failure.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The scenario ran to its end with no unexpected message. */
    void assertPbxDone() throws Exception {
        // sipp exits on its own only when its scenario is complete; exit code 0 means every
        // expected message arrived.
        assertTrue(sipp.waitFor(8, TimeUnit.SECONDS));
        assertEquals(0, sipp.exitValue());
    }

    AudioCall call(String callId) {
        return client.getUserAgent().getCallManager().findAudioCall(callId);
    }

    static RTPMediaSession media(AudioCall ac) {
        return (RTPMediaSession) ac.getMediaSession();
    }

    @Test
    public void outgoingCallIsChallengedAnsweredHeldAndTransferred() throws Exception {
        start("pbx_answer.xml", "-set", "challenge", "1");
        send("invite_call", "{number:'200'}");
        await("phoneRinging");
        String id = await("phoneCalleePickup").getString("callId");
        assertEquals(1, await("phoneDialogStateChange").getInt("state"));
        AudioCall ac = call(id);
        // The answer's SDP names sipp's media port, so the session must be aimed at it.
        assertEquals(mediaPort, media(ac).remoteAudioPort);
        assertTrue(media(ac).isOpen());
        // While a call is up, the agent refuses to open another.
        assertFalse(client.getUserAgent().canOpenNewCall());

        send("call_on_hold", "{callId:'" + id + "'}");
        waitUntil(() -> ac.getStatus() == Call.ON_HOLD && media(ac).isMute());
        send("call_off_hold", "{callId:'" + id + "'}");
        waitUntil(() -> ac.getStatus() == Call.IN_A_CALL && !media(ac).isMute());

        // The PBX sends NOTIFY 100 then NOTIFY 200; the phone hangs up only after the second.
        send("trasfer_call", "{callId:'" + id + "',user:'300'}");
        await("phoneCallEnded");
        assertPbxDone();
        assertFalse(media(ac).isOpen());
        String sent = new String(Files.readAllBytes(trace.toPath()));
        // Hold must have sent a sendonly offer and resuming must have sent sendrecv.
        assertTrue(sent.contains("a=sendonly") && sent.contains("a=sendrecv"));
    }

    @Test
    public void outgoingCallRefusedEnds() throws Exception {
        start("pbx_busy.xml");
        send("invite_call", "{number:'200'}");
        List<String> seen = new ArrayList<>();
        String id = await("phoneRinging", seen).getString("callId");
        // Loops until dialog state 3; seen gathers every event passed over, so the check below
        // covers the whole refused call.
        while (await("phoneDialogStateChange", seen).getInt("state") != 3) { }
        assertFalse(seen.contains("phoneError"));
        // removeAudioCall reports TERMINATED before it unlists the call
        waitUntil(() -> call(id) == null);
        // and the RTP socket bound for the offer is closed with it
        assertPbxDone();
        // The port is read from the m=audio line of the offer the phone sent, as captured in the
        // trace.
        Matcher offer = Pattern.compile("m=audio (\\d+)").matcher(new String(Files.readAllBytes(trace.toPath())));
        assertTrue(offer.find());
        new DatagramSocket(Integer.parseInt(offer.group(1)), InetAddress.getByName("127.0.0.1")).close();
        tearDown();

        // Second round: with a 503 reply the phone reports phoneError for the call instead.
        start("pbx_busy.xml", "-set", "status", "503");
        send("invite_call", "{number:'200'}");
        String failed = await("phoneError").getString("callId");
        waitUntil(() -> call(failed) == null);
    }

    @Test
    public void outgoingCallTerminatedWhileRingingIsCancelled() throws Exception {
        start("pbx_answer.xml");
        send("invite_call", "{number:'200'}");
        String id = await("phoneRinging").getString("callId");
        // Terminating only once the call's status is RINGING makes terminate_call act on a call
        // that is still ringing.
        waitUntil(() -> call(id).getStatus() == Call.RINGING);
        send("terminate_call", "{callId:'" + id + "'}");
        await("phoneCallEnded");
        assertPbxDone();
    }

    @Test
    public void incomingCallRingsIsAnsweredAndHungUp() throws Exception {
        start("pbx_call.xml");
        String id = await("phoneIncomingCall").getString("callId");
        assertEquals(Call.INCOMING_CALL, call(id).getStatus());
        assertTrue(client.getUserAgent().canOpenNewCall());
        assertNotNull(LocalClient.sNotificationManager.mRingerThread);

        send("accept_call", "{callId:'" + id + "'}");
        assertEquals(1, await("phoneDialogStateChange").getInt("state"));
        assertEquals(mediaPort, media(call(id)).remoteAudioPort);
        assertTrue(media(call(id)).isOpen());
        assertNull(LocalClient.sNotificationManager.mRingerThread);

        send("terminate_call", "{callId:'" + id + "'}");
        await("phoneCallEnded");
        assertPbxDone();
    }

    @Test
    public void incomingCallAnsweredOnHold() throws Exception {
        start("pbx_call.xml");
        String id = await("phoneIncomingCall").getString("callId");
        send("accept_call_on_hold", "{callId:'" + id + "'}");
        // Checked without waiting, so accept_call_on_hold has set the status and muted the media
        // by the time handleCommand returns.
        assertEquals(Call.ON_HOLD, call(id).getStatus());
        assertTrue(media(call(id)).isMute());
        send("terminate_call", "{callId:'" + id + "'}");
        assertPbxDone();
        assertTrue(new String(Files.readAllBytes(trace.toPath())).contains("a=sendonly"));
    }

    @Test
    public void incomingCallRefusedOrCancelled() throws Exception {
        // Each pair is a command and the status line it must make the phone send: 486 for
        // reject_call and 487 for terminate_call on a call still ringing in.
        for (String[] job : new String[][] {{"reject_call", "SIP/2.0 486"}, {"terminate_call", "SIP/2.0 487"}}) {
            start("pbx_call.xml");
            String id = await("phoneIncomingCall").getString("callId");
            send(job[0], "{callId:'" + id + "'}");
            await("phoneCallEnded");
            assertPbxDone();
            assertTrue(job[0], new String(Files.readAllBytes(trace.toPath())).contains(job[1]));
            tearDown();
        }
        // In this scenario the PBX cancels the call itself, and the phone must end it and drop it
        // with no command sent.
        start("pbx_call_cancel.xml");
        String id = await("phoneIncomingCall").getString("callId");
        await("phoneCallEnded");
        assertNull(call(id));
        assertPbxDone();
    }

    @Test
    public void remoteMovesMediaAndHangsUp() throws Exception {
        start("pbx_hangup.xml");
        send("invite_call", "{number:'200'}");
        AudioCall ac = call(await("phoneCalleePickup").getString("callId"));
        List<String> seen = new ArrayList<>();
        await("phoneCallEnded", seen);
        assertTrue(seen.contains("phoneRemoteHangup"));
        // Before hanging up, the scenario moves its media to the port two above the first, and
        // remoteAudioPort must follow it.
        assertEquals(mediaPort + 2, media(ac).remoteAudioPort);
        assertFalse(media(ac).isOpen());
        assertPbxDone();
    }
}

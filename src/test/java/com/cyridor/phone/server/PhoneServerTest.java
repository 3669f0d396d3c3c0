/*
 * Starts one PhoneServer on port 10181 for the whole class, with a LocalClient whose responses go
 * back into server.handleResponse. The Listener adds and removes client ids in a shared set, and
 * tests use that set to watch connections being registered. Client opens a real JDK WebSocket and
 * queues each complete JSON text message for the test to take. Each test aborts its sockets and
 * waits until the set is empty, so the next test starts from zero registrations.
 */
package com.cyridor.phone.server;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.cyridor.phone.client.local.LocalClient;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Real WebSocket clients against a PhoneServer built as PhoneFrame builds it. */
public class PhoneServerTest {
    static PhoneServer server;
    /**
     * The Listener is called from server threads while the test thread polls the set, hence a
     * concurrent set.
     */
    static final Set<Integer> ids = ConcurrentHashMap.newKeySet();
    static final HttpClient http = HttpClient.newHttpClient();

    @BeforeClass
    public static void start() throws Exception {
        CountDownLatch bound = new CountDownLatch(1);
        // The lambda reads the static field server only when a command arrives, so it can refer to
        // it before the next line assigns it.
        LocalClient client = new LocalClient(command -> server.handleResponse(command));
        server = new PhoneServer(10181, client, new PhoneServer.Listener() {
            public void boundToPort(int port) { bound.countDown(); }
            public void failedToBindPort(int port) { }
            public void clientRegister(int id) { ids.add(id); }
            public void clientUnregister(int id) { ids.remove(id); }
        });
        // failedToBindPort does nothing, so a failed bind shows up here as the 5 s wait running
        // out.
        assertTrue(bound.await(5, SECONDS));
    }

    @AfterClass
    public static void stop() {
        server.stopWebServer();
    }

    /**
     * Builds the whole connection in its field initializers, so constructing a Client blocks until
     * the handshake completes. in and part are declared before ws, so they already exist when
     * onText first runs.
     */
    static class Client implements WebSocket.Listener {
        final BlockingQueue<JSONObject> in = new LinkedBlockingQueue<>();
        final StringBuilder part = new StringBuilder();
        final WebSocket ws = http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:10181/"), this).join();

        public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
            part.append(data);
            // A message may arrive in fragments; they are joined in part until the last one, then
            // parsed and part is cleared.
            if (last) {
                in.add(new JSONObject(part.toString()));
                part.setLength(0);
            }
            // The JDK WebSocket delivers only as many messages as have been requested, so each one
            // must request the next.
            w.request(1);
            return null;
        }

        /**
         * Returns the method name of the next message. It fails if none arrives within 5 s.
         */
        String next() throws InterruptedException {
            JSONObject m = in.poll(5, SECONDS);
            assertNotNull(m);
            return m.getJSONObject("msg").getString("method");
        }

        void send(String text) {
            ws.sendText(text, true).join();
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, which is about 5 s, before asserting once more.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    static void closeAll(List<Client> clients) throws InterruptedException {
        // abort drops the connection with no close handshake, so the server must notice the loss
        // itself and unregister.
        for (Client c : clients)
            c.ws.abort();
        waitFor(ids::isEmpty);
    }

    @Test
    public void everyClientGetsPhoneStartedAndListenerCounts() throws Exception {
        Client a = new Client();
        // Each new connection sends phoneStarted to every connected client. When b joins, a
        // therefore receives a second one.
        assertEquals("phoneStarted", a.next());
        Client b = new Client();
        assertEquals("phoneStarted", b.next());
        assertEquals("phoneStarted", a.next());
        waitFor(() -> ids.size() == 2);
        b.ws.abort();
        waitFor(() -> ids.size() == 1);
        closeAll(List.of(a));
    }

    @Test
    public void responseGoesToSenderOnlyAndBadMessagesLeaveItUsable() throws Exception {
        Client a = new Client();
        // These reads use up the phoneStarted messages from both connections, so the next message
        // a receives is a reply.
        a.next();
        Client b = new Client();
        a.next();
        b.next();
        // Invalid JSON gets no reply at all. The first message a receives is therefore the echo
        // for the unknown method, and the socket keeps working.
        a.send("not json");
        a.send("{\"type\":\"command\",\"msg\":{\"method\":\"no_such\"}}");
        a.send("{\"type\":\"command\",\"msg\":{\"method\":\"get_interfaces\",\"callback\":\"cb\",\"userdata\":\"ud\"}}");
        assertEquals("no_such", a.next());
        JSONObject msg = a.in.poll(5, SECONDS).getJSONObject("msg");
        assertEquals("cb", msg.getString("callback"));
        assertEquals("ud", msg.getString("userdata"));
        assertTrue(msg.getJSONObject("response_data").has("interfaces"));
        // Waits 300 ms to see that the reply went only to the client that sent the command.
        assertNull(b.in.poll(300, TimeUnit.MILLISECONDS));
        closeAll(List.of(a, b));
    }

    @Test
    public void plainHttpRequestGetsErrorAndNoChannel() throws Exception {
        HttpResponse<String> res = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:10181/")).build(),
                HttpResponse.BodyHandlers.ofString());
        // A plain GET with no upgrade is refused with 400 and never registers a client.
        assertEquals(400, res.statusCode());
        assertTrue(ids.isEmpty());
    }

    @Test
    public void concurrentConnectsAreAllCounted() throws Exception {
        List<Client> clients = new ArrayList<>();
        List<Future<Client>> pending = new ArrayList<>();
        // Thirty threads let all thirty handshakes run at once instead of one after another.
        ExecutorService pool = Executors.newFixedThreadPool(30);
        for (int i = 0; i < 30; i++)
            pending.add(pool.submit(Client::new));
        for (Future<Client> f : pending)
            clients.add(f.get());
        waitFor(() -> ids.size() == 30);
        closeAll(clients);
        pool.shutdown();
    }
}

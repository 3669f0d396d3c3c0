/*
 * Starts one Server on port 44123 for the whole class and talks to it through RemoteClient and
 * through plain sockets. Each frame is a writeUTF string holding a JSON message. The tests show
 * that a command's response reaches every connected socket and that agent events reach
 * RemoteClient listeners. They also show that bad input leaves a connection working and that a
 * long series of short connections each get their own answer.
 */
package dalmelia.server;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.cyridor.phone.client.AgentMessageHandler;
import com.cyridor.phone.client.PhoneCommand;
import com.cyridor.phone.client.remote.RemoteClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The TCP control server on its fixed port, with RemoteClient and a plain writeUTF socket. */
public class ServerTest {
    static Server server;

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(44123);
    }

    /**
     * readUTF reads a 2-byte length followed by that many modified UTF-8 bytes. The 5 s timeout
     * makes a missing message throw instead of blocking forever.
     */
    static JSONObject read(Socket socket) throws Exception {
        socket.setSoTimeout(5000);
        return new JSONObject(new DataInputStream(socket.getInputStream()).readUTF());
    }

    @Test
    public void remoteClientRoundTripAndEverySocketGetsIt() throws Exception {
        // Connecting before the command is sent lets this socket receive the copy of the response
        // sent to every socket.
        Socket other = new Socket("127.0.0.1", 44123);
        BlockingQueue<PhoneCommand> responses = new LinkedBlockingQueue<>();
        BlockingQueue<String> agent = new LinkedBlockingQueue<>();
        RemoteClient client = new RemoteClient(responses::add);
        client.addListener(new AgentMessageHandler() {
            public void handleMessage(String method, JSONObject data) {
                agent.add(method + data);
            }
        });
        PhoneCommand command = new PhoneCommand();
        command.method = "get_interfaces";
        command.callback = "cb";
        command.userData = "ud";
        client.handleCommand(command);
        PhoneCommand response = responses.poll(5, SECONDS);
        assertEquals("cb", response.callback);
        assertEquals("ud", response.userData);
        assertTrue(response.responseData.has("interfaces"));
        assertEquals("cb", read(other).getJSONObject("msg").getString("callback"));

        // A state change reaches the RemoteClient listener as the method name with the JSON data
        // appended, and also reaches the plain socket.
        server.agentMessageHandler.userAgentStateChange(true);
        assertEquals("phoneUserAgentStateChange{\"state\":true}", agent.poll(5, SECONDS));
        assertEquals("phoneUserAgentStateChange", read(other).getJSONObject("msg").getString("method"));
        other.close();
    }

    @Test
    public void badMessageLeavesSocketUsable() throws Exception {
        Socket socket = new Socket("127.0.0.1", 44123);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // The unparsable frame gets no reply, and the command after it on the same socket is still
        // answered.
        out.writeUTF("not json");
        out.writeUTF("{\"type\":\"command\",\"msg\":{\"method\":\"get_mixers\",\"callback\":\"m\"}}");
        JSONObject msg = read(socket).getJSONObject("msg");
        assertEquals("m", msg.getString("callback"));
        assertTrue(msg.getJSONObject("response_data").has("input"));
        socket.close();
    }

    /** More clients than the server holds at once, one after another, each asking at once. */
    @Test
    public void clientsComingAndGoingEachGetTheirAnswer() throws Exception {
        // The loop makes 140 connections in turn, more than the server holds at once. Each closes
        // before the next opens, so a freed slot must be reusable.
        for (int i = 0; i < 140; i++) {
            try (Socket socket = new Socket("127.0.0.1", 44123)) {
                new DataOutputStream(socket.getOutputStream())
                        .writeUTF("{\"type\":\"command\",\"msg\":{\"method\":\"get_interfaces\",\"callback\":\"c" + i + "\"}}");
                // Messages meant for other clients may arrive first and are skipped. If the reply
                // never comes, read times out and throws, which ends the loop.
                while (!read(socket).getJSONObject("msg").optString("callback").equals("c" + i)) { }
            }
        }
    }
}

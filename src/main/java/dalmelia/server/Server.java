/*
 * Bridges a local phone client to TCP clients. JSON messages of type command arriving on any
 * socket become PhoneCommand objects passed to the LocalClient. The client's command responses and
 * agent messages are wrapped as JSON and broadcast to every connected socket through
 * ServerSocketManager. main starts it on port 44123 and then keeps the main thread spinning.
 */
package dalmelia.server;

import com.cyridor.phone.client.AgentMessageHandler;
import com.cyridor.phone.client.PhoneCommand;
import com.cyridor.phone.client.PhoneResponseHandler;
import com.cyridor.phone.client.local.LocalClient;
import com.cyridor.phone.client.remote.JsonDataHandler;
import com.cyridor.phone.client.remote.RemoteClient;
import com.cyridor.phone.server.WebSocketServerHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Server
{

    public static void main(String[] args)
    {
        try {
            new Server(44123);
        } catch (IOException ex) {
            Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        while (true)
        {

        }
    }
    ServerSocketManager socketManager;
    LocalClient phoneClient;

    /**
     * The three handler fields are initialised before this body runs, so they are already non-null
     * when passed to the client and the socket manager.
     */
    public Server(int port) throws IOException
    {
        phoneClient = new LocalClient(responseHandler);
        phoneClient.addListener(agentMessageHandler);
        socketManager = new ServerSocketManager("socket-manager", port, dataHandler);
    }

    PhoneResponseHandler responseHandler = new PhoneResponseHandler()
    {

        @Override
        public void handleResponse(PhoneCommand response)
        {
            try {
                // Each response is wrapped under the message type command and sent to every open
                // connection, not only the one that issued the command.
                socketManager.writeAll(JsonDataHandler.makeJsonMsg("command", response.toJSON()).toString());
            } catch (JSONException ex) {
                Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    };

    AgentMessageHandler agentMessageHandler = new AgentMessageHandler()
    {

        @Override
        public void handleMessage(String method, JSONObject data)
        {
            try {
                // Agent messages are nested as method and data inside a message of type agent.
                JSONObject msg = new JSONObject();
                msg.put("method", method);
                msg.put("data", data);
                socketManager.writeAll(JsonDataHandler.makeJsonMsg("agent", msg).toString());
            } catch (JSONException ex) {
                Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
    };

    JsonDataHandler dataHandler = new JsonDataHandler()
    {

        @Override
        public void handleMessage(String type, JSONObject dataObject, int channel)
        {
            // Only messages of type command are acted on; any other type is ignored.
            if (type.equals("command")) {
                try {
                    PhoneCommand command = new PhoneCommand();
                    command.fromJSON(dataObject);
                    phoneClient.handleCommand(command);
                } catch (JSONException ex) {
                    Logger.getLogger(RemoteClient.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        @Override
        public void onChannelRegister(int channel, WebSocketServerHandler handler)
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void onChannelUnregister(int channel)
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    };
}

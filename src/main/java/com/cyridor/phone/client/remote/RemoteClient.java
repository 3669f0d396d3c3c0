/*
 * Sends phone commands over a local TCP socket and routes the replies back. Outgoing commands are
 * wrapped in a "command" envelope and written through a SocketHandler, which is created lazily on
 * the first command or after the previous connection has stopped. Incoming messages arrive on the
 * SocketHandler's reader thread in dataHandler. There, "command" messages become PhoneCommand
 * objects passed to the response handler, and "agent" messages are fanned out to the registered
 * listeners.
 */
package com.cyridor.phone.client.remote;

import com.cyridor.phone.client.AgentMessageHandler;
import com.cyridor.phone.client.PhoneClient;
import com.cyridor.phone.client.PhoneCommand;
import com.cyridor.phone.client.PhoneResponseHandler;
import com.cyridor.phone.server.WebSocketServerHandler;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteClient implements PhoneClient {
    static final Logger logger = Logger.getLogger(RemoteClient.class.getName());
    PhoneResponseHandler responseHandler;
    SocketHandler socketHandler;
    public RemoteClient(PhoneResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }
    
    /**
     * Runs on the SocketHandler reader thread; message types other than "command" and "agent" are
     * ignored.
     */
    JsonDataHandler dataHandler = new JsonDataHandler() {

        @Override
        public void handleMessage(String type, JSONObject msg, int channelId) {
            if (type.equals("command")) {
                try {
                    PhoneCommand command = new PhoneCommand();
                    command.fromJSON(msg);
                    // Overwrites whatever channel fromJSON may have set; SocketHandler always
                    // passes 0 here, so replies on this path carry channel 0.
                    command.channelId = channelId;
                    responseHandler.handleResponse(command);
                } catch (JSONException ex) {
                    Logger.getLogger(RemoteClient.class.getName()).log(Level.SEVERE, null, ex);
                }
            }else if (type.equals("agent")) {
                try {
                    String method = msg.getString("method");
                    // "data" is optional, so listeners receive null when it is absent.
                    JSONObject data = msg.optJSONObject("data");
                    // Holding the list lock during dispatch makes addListener and removeListener
                    // on other threads wait until every listener has been called.
                    synchronized(listeners) {
                        for(AgentMessageHandler listener : listeners) {
                            listener.handleMessage(method, data);
                        }
                    }
                } catch (JSONException ex) {
                    Logger.getLogger(RemoteClient.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        @Override
        public void onChannelRegister(int channelId, WebSocketServerHandler channelHandler) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void onChannelUnregister(int channelId) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    };
    
    private synchronized void init() throws IOException {
        Socket socket = new Socket("127.0.0.1", 44123);
        socketHandler = new SocketHandler("inbound listener", socket, dataHandler);
        try {
            // SocketHandler creates its output stream on its own thread, and write does nothing
            // until then. This pause gives that thread time to start before the first command is
            // written.
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            Logger.getLogger(RemoteClient.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    final ArrayList<AgentMessageHandler> listeners = new ArrayList<AgentMessageHandler>();
    
    @Override
    public void addListener(AgentMessageHandler listener) {
        synchronized(listeners) {
            // Adding the same listener twice has no effect, so each listener is called once per
            // message.
            if(!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void removeListener(AgentMessageHandler listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }
    
    @Override
    public void handleCommand(PhoneCommand command) {
        if (socketHandler == null || !socketHandler.isRunning()) {
             try {
                // Reconnects whenever the previous connection has ended, because SocketHandler
                // clears its running flag when its loop exits or a write fails. If connecting
                // fails, the command is dropped after logging.
                init();
             } catch (IOException ex) {
                 Logger.getLogger(RemoteClient.class.getName()).log(Level.SEVERE, null, ex);
                 return;
             }
        }
        logger.info("handling command: " + command.method);
        try {
            socketHandler.write(JsonDataHandler.makeJsonMsg("command", command.toJSON()).toString());
        } catch (JSONException ex) {
            Logger.getLogger(RemoteClient.class.getName()).log(Level.SEVERE, null, ex);
        }
        logger.info("handled command: " + command.method);
    };
    
}

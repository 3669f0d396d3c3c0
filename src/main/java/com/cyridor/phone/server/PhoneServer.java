/*
 * Runs a Netty websocket server and bridges connected browser clients to a LocalClient. JSON
 * messages of type "command" from a socket become PhoneCommand objects tagged with that socket's
 * channel id and go to the local client. Replies delivered to handleResponse go only to the socket
 * whose channel id the command carries. Agent messages from the local client are wrapped as
 * "agent" messages and broadcast to every registered socket. The socketHandlers map links both
 * directions: the channel register and unregister callbacks fill and empty it. The Listener is
 * told the bind result and each client arriving and leaving.
 */
package com.cyridor.phone.server;

import com.cyridor.phone.client.AgentMessageHandler;
import com.cyridor.phone.client.PhoneCommand;
import com.cyridor.phone.client.PhoneResponseHandler;
import com.cyridor.phone.client.local.LocalClient;
import com.cyridor.phone.client.remote.JsonDataHandler;
import com.cyridor.phone.client.remote.RemoteClient;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import dalmelia.server.Server;

public class PhoneServer implements PhoneResponseHandler {
    int port = 10081;
            
    public static interface Listener {
        void boundToPort(int port);
        void failedToBindPort(int port);
        void clientRegister(int channelId);
        void clientUnregister(int channelId);
    }

    
    /**
     * Called without a null check when the bind completes and when sockets register or unregister,
     * so it must not be null.
     */
    Listener listener = null;

    
    LocalClient phoneClient;
    
    /**
     * Keyed by websocket channel id. Entries are added on channel register and removed on
     * unregister, on Netty worker threads while other threads broadcast, hence the concurrent map.
     */
    ConcurrentHashMap<Integer,WebSocketServerHandler> socketHandlers = new ConcurrentHashMap<>();
    
    EventLoopGroup bossGroup;
    EventLoopGroup workerGroup;
    
    /**
     * Field initializers run before this body, so agentMessageHandler and dataHandler already
     * exist when they are registered with the client and handed to the socket initializer here.
     */
    public PhoneServer(int port,LocalClient phoneClient,Listener listener) throws IOException, InterruptedException {
        this.port = port;
        this.phoneClient = phoneClient;
        this.listener = listener;
        
        this.phoneClient.addListener(agentMessageHandler);

        startWebServer();
    }
    
    /**
     * Returns before the port is bound: binding is asynchronous, and its outcome reaches the
     * Listener from the future's callback on an event loop thread.
     */
    private void startWebServer() throws InterruptedException {
         // One boss thread accepts connections; the worker group, sized by Netty's default,
         // handles the accepted channels.
         bossGroup = new NioEventLoopGroup(1);
         workerGroup = new NioEventLoopGroup();
         try {
             ServerBootstrap b = new ServerBootstrap();
             b.group(bossGroup, workerGroup)
             .channel(NioServerSocketChannel.class)
             .handler(new LoggingHandler(LogLevel.INFO))
             .childHandler(new WebSocketServerInitializer(dataHandler));

             b.bind(port).addListener(new ChannelFutureListener() {
                 @Override
                 public void operationComplete(ChannelFuture future) {
                     if (future.isSuccess()) {
                         listener.boundToPort(port);
                         System.out.println("Open your web browser and navigate to " +
                             "http://127.0.0.1:" + port + '/');
                     }
                     else {
                         listener.failedToBindPort(port);
                     }
                 }
                 
             });
         } finally {
             
         }
         
    }
    
    /**
     * Begins a graceful shutdown of both groups without waiting for it to finish.
     */
    public void stopWebServer() {
        if (bossGroup != null)
            bossGroup.shutdownGracefully();
        if (workerGroup != null)
            workerGroup.shutdownGracefully();        
    }
    
    @Override
    public void handleResponse(PhoneCommand command) {
        try {
            String textData = JsonDataHandler.makeJsonMsg("command", command.toJSON()).toString();
            // The channel id was stamped on the command by dataHandler; if that socket has
            // unregistered meanwhile there is no handler and the response is dropped.
            WebSocketServerHandler handler = socketHandlers.get(command.channelId);
            if (handler != null)
                handler.sendTextFrame(textData);
        } catch (JSONException ex) {
            Logger.getLogger(PhoneServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
       
    AgentMessageHandler agentMessageHandler = new AgentMessageHandler() {
        @Override
        public void handleMessage(String method,JSONObject data) {
            try {
                JSONObject jsonMsg = new JSONObject();
                jsonMsg.put("method", method);
                jsonMsg.put("data", data);

                // Iterating a ConcurrentHashMap view is weakly consistent, so a socket registering
                // or leaving during the loop may or may not get this message.
                for (WebSocketServerHandler handler : socketHandlers.values()) {
                    String textData = JsonDataHandler.makeJsonMsg("agent", jsonMsg).toString();
                    handler.sendTextFrame(textData);
                }
                
            } catch (JSONException ex) {
                Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    };
    
    JsonDataHandler dataHandler = new JsonDataHandler() {
        @Override
        public void handleMessage(String type,JSONObject msg, int channelId) {
            // Messages of any other type are ignored.
            if (type.equals("command")) {
                try {
                    PhoneCommand command = new PhoneCommand();
                    command.fromJSON(msg);
                    // Set after fromJSON so the reply is routed back to the socket the command
                    // actually arrived on.
                    command.channelId = channelId;
                    phoneClient.handleCommand(command);
                } catch (JSONException ex) {
                    Logger.getLogger(RemoteClient.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        
        @Override
        public void onChannelRegister(int channelId,WebSocketServerHandler channelHandler) {
            // Added before the broadcast below so the new socket also receives phoneStarted;
            // sockets that were already connected get it again.
            socketHandlers.put(channelId, channelHandler);
            
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("vc", 201);
                jsonData.put("v", "2.0.1");
                
            } catch (JSONException ex) {
                Logger.getLogger(PhoneServer.class.getName()).log(Level.SEVERE, null, ex);
            }
            agentMessageHandler.handleMessage("phoneStarted", jsonData);
            
            listener.clientRegister(channelId);
        }

        @Override
        public void onChannelUnregister(int channelId) {
            socketHandlers.remove(channelId);
            listener.clientUnregister(channelId);
        }

        
    };
}

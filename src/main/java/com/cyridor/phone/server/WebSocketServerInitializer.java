package com.cyridor.phone.server;

import com.cyridor.phone.client.remote.JsonDataHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

/**
 * Sets up each accepted connection: HTTP codec and aggregator, then a WebSocketServerHandler that
 * upgrades the connection to a WebSocket and passes its text frames to the data handler.
 */
public class WebSocketServerInitializer extends ChannelInitializer<SocketChannel> {

    JsonDataHandler dataHandler;

    public WebSocketServerInitializer(JsonDataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    @Override
    protected void initChannel(SocketChannel ch) {
        ChannelPipeline pipeline = ch.pipeline();
        pipeline.addLast(new HttpServerCodec());
        pipeline.addLast(new HttpObjectAggregator(65536));
        pipeline.addLast(new WebSocketServerHandler(dataHandler));
    }
}

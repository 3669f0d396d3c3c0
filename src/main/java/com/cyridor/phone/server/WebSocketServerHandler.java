/*
 * One handler per connection serves the whole connection: a full HTTP request is checked and
 * upgraded by a WebSocket handshake, and only when that handshake write succeeds is the connection
 * registered with the data handler under a process-wide id. After that, text frames go to the data
 * handler with that id, while close and ping frames are answered here. sendTextFrame depends on
 * the context stored during the upgrade, and channelInactive unregisters only a connection that
 * was registered, so registration and unregistration pair up one to one.
 */
package com.cyridor.phone.server;

import com.cyridor.phone.client.remote.JsonDataHandler;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.CharsetUtil;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One per connection. Upgrades the HTTP request to a WebSocket, registers the connection with the
 * data handler under its channel id, and passes each text frame on. Requests that are not a
 * WebSocket upgrade get an HTTP error; no pages are served.
 */
public class WebSocketServerHandler extends SimpleChannelInboundHandler<Object> {
    static final Logger logger = Logger.getLogger(WebSocketServerHandler.class.getName());

    /**
     * Shared by all handlers and atomic, so handlers built at the same time never get the same id;
     * ids start at 1.
     */
    static final AtomicInteger nextChannelId = new AtomicInteger(1);

    /**
     * Fixed at construction and used as the key in every data handler call for this connection.
     */
    final int channelId = nextChannelId.getAndIncrement();
    JsonDataHandler dataHandler;
    WebSocketServerHandshaker handshaker;
    /**
     * Stays null until a valid upgrade request arrives, so sendTextFrame must wait until
     * onChannelRegister has been called.
     */
    ChannelHandlerContext ctx;
    /**
     * Set only after a successful handshake, so onChannelUnregister is called at most once and
     * only for a registered id.
     */
    boolean registered = false;

    public WebSocketServerHandler(JsonDataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    /**
     * Sends text as a WebSocket text frame. May be called from any thread.
     */
    public void sendTextFrame(String text) {
        // Netty hands a write made outside the channel's event loop over to that loop, which is
        // why any thread may call this.
        ctx.channel().writeAndFlush(new TextWebSocketFrame(text));
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, Object msg) {
        // Any other message is ignored; the base class releases msg once this method returns.
        if (msg instanceof FullHttpRequest) {
            handleHttpRequest(ctx, (FullHttpRequest) msg);
        } else if (msg instanceof WebSocketFrame) {
            handleWebSocketFrame(ctx, (WebSocketFrame) msg);
        }
    }

    private void handleHttpRequest(final ChannelHandlerContext ctx, FullHttpRequest req) {
        if (!req.decoderResult().isSuccess()) {
            sendHttpResponse(ctx, req, HttpResponseStatus.BAD_REQUEST);
            return;
        }
        // The Upgrade header is compared ignoring case, so plain HTTP requests get 400.
        if (!req.headers().containsValue(HttpHeaderNames.UPGRADE, HttpHeaderValues.WEBSOCKET, true)) {
            sendHttpResponse(ctx, req, HttpResponseStatus.BAD_REQUEST);
            return;
        }
        // The WebSocket location is built from the Host header and request URI; no subprotocols,
        // extensions allowed.
        WebSocketServerHandshakerFactory wsFactory = new WebSocketServerHandshakerFactory(
                "ws://" + req.headers().get(HttpHeaderNames.HOST) + req.uri(), null, true);
        handshaker = wsFactory.newHandshaker(req);
        // A null handshaker means the client's WebSocket version is not supported, and the client
        // is told so.
        if (handshaker == null) {
            WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
            return;
        }
        this.ctx = ctx;
        // A failed handshake registers nothing, so channelInactive skips the unregister.
        handshaker.handshake(ctx.channel(), req).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                if (future.isSuccess()) {
                    registered = true;
                    dataHandler.onChannelRegister(channelId, WebSocketServerHandler.this);
                }
            }
        });
    }

    private void handleWebSocketFrame(ChannelHandlerContext ctx, WebSocketFrame frame) {
        if (frame instanceof CloseWebSocketFrame) {
            // Retained because the base class releases the frame after channelRead0 while the
            // close handshake still writes it; the ping content below is retained for the same
            // reason.
            handshaker.close(ctx.channel(), (CloseWebSocketFrame) frame.retain());
        } else if (frame instanceof PingWebSocketFrame) {
            ctx.writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
        } else if (frame instanceof TextWebSocketFrame) {
            // Binary, pong and continuation frames fall through unhandled.
            dataHandler.handleData(((TextWebSocketFrame) frame).text(), channelId);
        }
    }

    private static void sendHttpResponse(ChannelHandlerContext ctx, FullHttpRequest req, HttpResponseStatus status) {
        // The body is the status text, e.g. "400 Bad Request", and the connection closes once it
        // is written.
        FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                Unpooled.copiedBuffer(status.toString(), CharsetUtil.UTF_8));
        HttpUtil.setContentLength(res, res.content().readableBytes());
        ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // The flag is cleared first so a second inactive event cannot unregister twice.
        if (registered) {
            registered = false;
            dataHandler.onChannelUnregister(channelId);
        }
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.log(Level.WARNING, "Channel " + channelId + " error", cause);
        // Closing leads to channelInactive, which unregisters a registered connection.
        ctx.close();
    }
}

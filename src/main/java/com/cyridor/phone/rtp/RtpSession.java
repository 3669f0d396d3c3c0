package com.cyridor.phone.rtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * RTP over one datagram socket: send() goes to the remote address and port, and a receiver thread
 * decodes every datagram that arrives and hands the packet to each listener. The receiver relies on
 * the socket's timeout to notice stop().
 */
public class RtpSession {

    static final Logger logger = Logger.getLogger(RtpSession.class.getName());
    static final int RECEIVE_BUFFER_SIZE = 2048;
    final DatagramSocket mSocket;
    final RtpParser mParser = new RtpParser();
    final List<RtpListener> mListeners = new CopyOnWriteArrayList<RtpListener>();
    InetAddress mRemoteAddress;
    int mRemotePort;
    volatile boolean mRunning = false;
    Thread mThread;

    public RtpSession(DatagramSocket socket) {
        mSocket = socket;
    }

    public int getLocalPort() {
        return mSocket.getLocalPort();
    }

    public void setRemoteAddress(InetAddress address) {
        mRemoteAddress = address;
    }

    public void setRemotePort(int port) {
        mRemotePort = port;
    }

    public void addRtpListener(RtpListener listener) {
        mListeners.add(listener);
    }

    public synchronized void start() {
        if (mThread == null) {
            mRunning = true;
            mThread = new Thread(mReceiver, "RtpReceiver");
            mThread.start();
        }
    }

    /**
     * Waits for the receiver thread to end, at most a second.
     */
    public synchronized void stop() {
        mRunning = false;
        if (mThread != null) {
            try {
                mThread.join(1000);
            } catch (InterruptedException ex) {
                logger.log(Level.WARNING, "interrupted while stopping the receiver", ex);
            }
            mThread = null;
        }
    }

    public void close() {
        mSocket.close();
    }

    /**
     * Sends the packet to the remote address and port.
     */
    public void send(RtpPacket packet) throws IOException {
        byte[] data = mParser.encode(packet);
        mSocket.send(new DatagramPacket(data, data.length, mRemoteAddress, mRemotePort));
    }

    Runnable mReceiver = new Runnable() {
        @Override
        public void run() {
            byte[] buffer = new byte[RECEIVE_BUFFER_SIZE];
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            while (mRunning) {
                try {
                    datagram.setLength(buffer.length);
                    mSocket.receive(datagram);
                } catch (SocketTimeoutException ex) {
                    continue;
                } catch (IOException ex) {
                    if (mRunning) {
                        logger.log(Level.WARNING, "RTP receive failed", ex);
                    }
                    break;
                }
                // Datagrams that are not RTP are dropped.
                RtpPacket packet = mParser.decode(buffer, datagram.getLength());
                if (packet != null) {
                    for (RtpListener listener : mListeners) {
                        listener.receivedRtpPacket(packet);
                    }
                }
            }
            logger.fine("RTP receiver stopped");
        }
    };
}

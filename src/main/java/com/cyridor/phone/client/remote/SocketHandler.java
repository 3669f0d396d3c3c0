/*
 * Owns one socket and a background thread that the constructor starts. The thread polls the socket
 * every 10 ms, reads length-prefixed strings with DataInputStream.readUTF and passes each one to
 * the DataHandler with channel 0. write sends the same framing from any thread. The first read
 * error, a stop call or a failed write ends the loop, after which the socket is closed and
 * isRunning reports false.
 */
package com.cyridor.phone.client.remote;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketHandler implements Runnable {
    static final Logger logger = Logger.getLogger(SocketHandler.class.getName());
    private Thread mRunner;
    Socket socket;
    volatile boolean mRunning = true;
    boolean mGotBye = false;
    long mLastRead = System.currentTimeMillis();
    long mProcessStart = 0L;
    /**
     * Read timeout in milliseconds: if a frame starts arriving but never completes, readUTF throws
     * after 10 seconds instead of blocking forever.
     */
    int SOCKET_TIMEOUT = 10000;
    /**
     * With a limit of 1, the first read exception ends the connection loop.
     */
    int MAX_EXCEPTIONS = 1;
    DataHandler handler;
    public SocketHandler(String threadName, Socket socket_, DataHandler handler)
    {
        this.handler = handler;
        socket = socket_;
        try {
            socket.setSoTimeout(SOCKET_TIMEOUT);
            socket.setTcpNoDelay(true);
        } catch (SocketException ex) {
            Logger.getLogger(SocketHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        mRunner = new Thread(this, threadName);
        mRunner.start();
    }
    public void stop()
    {
        mRunning = false;
    }
    public boolean isRunning()
    {
        return mRunning;
    }
    
    /**
     * Synchronized so that concurrent writers cannot interleave frames. writeUTF limits the
     * encoded string to 65535 bytes; a longer string throws, which lands in the catch and stops
     * the handler.
     */
    public synchronized void write(String data)
    {
        if (mRunning && dout != null) {
            try {
                dout.writeUTF(data);
                dout.flush();
            } catch (IOException ex) {
                Logger.getLogger(SocketHandler.class.getName()).log(Level.SEVERE, null, ex);
                mRunning = false;
            }
        }
    }
    
    
    
    private volatile DataOutputStream dout = null;
    @Override
    public void run() {
        long packets = 0;
        int exceptions = 0;
        DataInputStream dis = null;
            try {
                dis = new DataInputStream(socket.getInputStream());
                
                dout = new DataOutputStream(socket.getOutputStream());

                // Because available is checked before reading, readUTF only blocks once a frame
                // has started arriving. Between checks the loop sleeps 10 ms, so stop takes effect
                // within about that delay.
                while(mRunning && socket.isConnected() && !socket.isClosed() && !socket.isInputShutdown() && !socket.isOutputShutdown() && exceptions < MAX_EXCEPTIONS)
                {
                        try {
                            while (dis.available() > 0) {

                                String data = dis.readUTF();
                                handler.handleData(data, 0);
                                packets++;
                            }
                        }
                        catch(IOException ex) {
                            exceptions += 1;
                            mProcessStart = 0;
                            dis.skip(dis.available());
                            logger.log(Level.WARNING, null, ex);
                        }
                    
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(SocketHandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                }
                dis.close();
                dout.close();
                                
            } catch (IOException ex) {
                Logger.getLogger(SocketHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        if (!socket.isClosed()) {
            try {
                Logger.getLogger(SocketHandler.class.getName()).log(Level.INFO, "Closing connection to: " + socket.getInetAddress().getHostAddress());
                // A linger of 1 second lets close wait briefly for unsent data to go out before
                // the socket is torn down.
                socket.setSoLinger(true, 1);
                socket.close();
            }
            catch(IOException ex) {
                logger.log(Level.SEVERE, "Failed to close connection", ex); 
            }
        }
        // Clearing the flag here lets RemoteClient notice the dead connection and reconnect on its
        // next command.
        mRunning = false;
        
        logger.info("socket handler yielding: " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort() + " packets: " + packets);
    }
}

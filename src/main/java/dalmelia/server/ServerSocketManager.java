/*
 * Accepts TCP connections on one port in its own thread and keeps a list of SocketHandler objects,
 * one per connection, each fed the shared DataHandler. The accept loop, purgeClosedConnections and
 * writeAll touch the list only under mListLock. writeAll broadcasts a string to each listed
 * handler, and stopped handlers are dropped at most every 500 ms. The constructor binds the port
 * and starts the accept thread.
 */
package dalmelia.server;

import com.cyridor.phone.client.remote.DataHandler;
import com.cyridor.phone.client.remote.SocketHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerSocketManager implements Runnable
{

    static final Logger logger = Logger.getLogger(ServerSocketManager.class.getName());
    private Thread mRunner;
    private int mPort;
    private ServerSocket mSocket;
    /**
     * Counts handlers ever created to give each thread a distinct name; purges never decrease it.
     */
    static int mThreadCount = 0;
    private final Object mListLock = new Object();
    private ArrayList<SocketHandler> socketHandlers = new ArrayList<SocketHandler>();
    private long mNextPurge = 0;
    private static final int MAX_CONNECTIONS = 128;

    DataHandler dataHandler;

    public ServerSocketManager(String threadName, int port, DataHandler dataHandler) throws IOException
    {
        mPort = port;
        mSocket = new ServerSocket(mPort);
        this.dataHandler = dataHandler;
        mRunner = new Thread(this, threadName);
        mRunner.start();
    }

    public void writeAll(String data)
    {
        ArrayList<SocketHandler> list;
        synchronized (mListLock) {
            // Copies the list under the lock and writes outside it, so a slow write does not block
            // the accept thread and new connections cannot change the list mid-iteration.
            list = new ArrayList<SocketHandler>(socketHandlers);
        }

        for (SocketHandler handler : list) {
            handler.write(data);
        }
    }

    public void purgeClosedConnections()
    {
        // purge closed TCP connections
        long now = System.currentTimeMillis();
        // mNextPurge starts at 0, so the first call purges; a call at 1000 ms sets it to 1500, and
        // calls before then do nothing.
        if (now > mNextPurge) {
            synchronized (mListLock) {
                for (int i = 0; i < socketHandlers.size();) {
                    SocketHandler connection = socketHandlers.get(i);
                    if (!connection.isRunning()) {
                        // The index advances only when nothing is removed, because a removal
                        // shifts the next handler into slot i.
                        socketHandlers.remove(i);
                        logger.info("purged stopped connection, open: " + socketHandlers.size());
                    } else {
                        i++;
                    }
                }
            }
            // purge up to twice per second
            mNextPurge = now + 500;
        }
    }

    public void run()
    {

        while (true) {
            try {
                while (true) {
                    purgeClosedConnections();
                    int open = MAX_CONNECTIONS;
                    synchronized (mListLock) {
                        open = socketHandlers.size();
                    }
                    // At 128 open handlers no accept is made; the loop sleeps 10 ms and purges
                    // again until a slot frees.
                    if (open < MAX_CONNECTIONS) {
                        Logger.getLogger(ServerSocketManager.class.getName()).log(Level.INFO, "Listening for connections on port: " + mSocket.getLocalPort() + " open: " + open);

                        // Blocks until a client connects, so purging happens only between
                        // connections or while the limit is reached.
                        Socket socketConnection = mSocket.accept();

                        // Listed under the lock that writeAll takes, so the response to a command
                        // the new handler reads at once reaches this socket too.
                        synchronized (mListLock) {
                            SocketHandler connection = new SocketHandler("ServerSocket: " + mThreadCount++, socketConnection, dataHandler);

                            logger.info("Connected to: " + socketConnection.getInetAddress().getHostAddress() + ":" + socketConnection.getPort() + " -- " + mThreadCount + " sockets created");

                            socketHandlers.add(connection);
                        }
                    }

                    Thread.sleep(10);
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(ServerSocketManager.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(ServerSocketManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}

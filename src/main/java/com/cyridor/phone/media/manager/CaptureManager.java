/*
 * Shares one audio capture line among registered Capture streams. add registers a stream and
 * starts a single reader thread; remove unregisters a stream and stops the thread once none
 * remain. The reader opens a line through SoundManager, polls it, and copies each chunk to every
 * stream while holding the streams lock, so add and remove wait while a chunk is delivered.
 * running and readerThread are volatile because the reader thread reads them while start and stop
 * set them.
 */
package com.cyridor.phone.media.manager;

import com.cyridor.phone.media.Capture;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.TargetDataLine;

public class CaptureManager {

    static final int BUFFER_SIZE = 65536;
    final static Logger logger = Logger.getLogger(
            CaptureManager.class.getName());
    static CaptureManager instance = new CaptureManager();

    public static CaptureManager getInstance() {
        return instance;
    }

    private CaptureManager() {
    }
    /**
     * This list is guarded by its own monitor, and add ignores a duplicate stream.
     */
    final ArrayList<Capture> streams = new ArrayList<Capture>();

    public void add(Capture stream) {
        int count;
        synchronized (streams) {
            if (!streams.contains(stream)) {
                streams.add(stream);
            }
            count = streams.size();
        }
        if (count > 0) {
            // start does nothing while a reader is running, so repeated adds leave one thread.
            start();
        }
    }

    public void remove(Capture stream) {
        int count;
        synchronized (streams) {
            streams.remove(stream);
            count = streams.size();
        }
        if (count == 0) {
            // stop is called outside the streams lock because it joins the reader, which needs
            // that lock to deliver data.
            stop();
        }
    }
    volatile boolean running = false;
    volatile Thread readerThread;

    private synchronized void start() {
        if (running != true) {
            running = true;
            readerThread = new Thread(lineReader, "LineReader");
            readerThread.start();
        }
    }

    private synchronized void stop() {
        try {
            running = false;
            if (readerThread != null) {
                // The join waits at most 500 ms. A reader still blocked after that is let go and
                // readerThread is cleared, so that thread's finally block leaves running alone.
                readerThread.join(500);
            }
            readerThread = null;

        } catch (InterruptedException ex) {
            Logger.getLogger(CaptureManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /*
     * Reads data from the capture line and passes it to all registered streams
     */
    Runnable lineReader = new Runnable() {

        @Override
        public void run() {
            byte buffer[];
            TargetDataLine targetDataLine = null;
            try {
                targetDataLine =
                        SoundManager.getInstance().openTargetDataLine();

                if (targetDataLine != null) {
                    targetDataLine.start();
                    logger.info("starting capture");
                    buffer = new byte[BUFFER_SIZE];
                    while (running) {
                        // The loop polls available and sleeps 2 ms instead of blocking in read, so
                        // it rechecks running promptly.
                        int ready = targetDataLine.available();
                        if (ready <= 0) {
                            try {
                                Thread.sleep(2);
                            } catch (InterruptedException e) {
                            }
                            continue;
                        }
                        // At most 65536 bytes are read per pass, which at 16000 bytes per second
                        // is about 4.1 seconds of audio.
                        int bytes = Math.min(ready, buffer.length);
                        targetDataLine.read(buffer, 0, bytes);
                        synchronized (streams) {
                            for (Capture stream : streams) {
                                // Every stream gets the same slice of one buffer that the next
                                // pass overwrites, so a stream must copy any data it keeps.
                                stream.write(buffer, 0, bytes);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Capture error: ", ex);
            } finally {
                if (targetDataLine != null) {
                    targetDataLine.close();
                }
                // Reset running even after an error or a missing line, so a later add() can start
                // a new reader; a reader that stop() let go leaves it to the one started since.
                if (readerThread == Thread.currentThread()) {
                    running = false;
                }
            }
            logger.info("stopped capture");
        }
    };
}

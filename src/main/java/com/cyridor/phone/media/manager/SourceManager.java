/*
 * Shares one playback line among SourceStreams. getSource registers a stream and opens the line on
 * first use; closeSource unregisters a stream and drains and closes the line when none remain.
 * Only one stream is heard at a time: data goes to the line only from the earliest-registered
 * unmuted stream, and other streams' data is dropped.
 */
package com.cyridor.phone.media.manager;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.sound.sampled.SourceDataLine;

public class SourceManager {

    static final int BUFFER_SIZE = 65536;

    /**
     * As an inner class, each stream is bound to the SourceManager instance that created it.
     */
    public class SourceStream {
        boolean mute = false;
        public void writeData(byte[] rawBuf, int offset, int length) {
            if (!mute)
                writeSourceData(this, rawBuf, offset, length);
        }

        public void setMute(boolean mute) {
            this.mute = mute;
        }
    }

    final static Logger logger = Logger.getLogger(
            SourceManager.class.getName());
    static SourceManager instance = new SourceManager();

    public static SourceManager getInstance() {
        return instance;
    }

    private SourceManager() {
    }
    final ArrayList<SourceStream> streams = new ArrayList<SourceStream>();

    public SourceStream getSource() {
        SourceStream stream = new SourceStream();
        synchronized (streams) {
            streams.add(stream);
        }

        // start does nothing while running. If opening the line fails, running stays false, so the
        // next getSource tries again.
        start();
        return stream;
    }

    public void closeSource(SourceStream stream) {
        int count;
        synchronized (streams) {
            streams.remove(stream);
            count = streams.size();
        }
        logger.info("removed source");
        if (count == 0) {
            stop();
        }
    }
    boolean running = false;
    SourceDataLine sourceDataLine = null;

    /**
     * start, stop and writeData all synchronize on the instance, so the line is never replaced or
     * closed during a write.
     */
    private synchronized void start() {
        if (running != true) {
            logger.info("starting source data line");
            sourceDataLine = SoundManager.getInstance().openSourceDataLine();
            if (sourceDataLine != null) {
                sourceDataLine.start();
                running = true;
            }

        }
    }

    private synchronized void stop() {
        running = false;
        logger.info("closing source data line");
        if (sourceDataLine != null) {
            // drain blocks until queued audio has played, so closing the last stream waits for
            // playback to finish.
            sourceDataLine.drain();
            sourceDataLine.stop();
            sourceDataLine.close();
            sourceDataLine = null;
        }
    }

    private void writeSourceData(SourceStream stream, byte[] buffer, int offset, int length) {
        if (stream.mute) return;
        synchronized (streams) {
            for (SourceStream cur : streams) {
                // For streams [A muted, B, C], B's data is written and C's is dropped here, while
                // A's is dropped at the mute check.
                if (cur == stream) {
                    break;
                } else if (!cur.mute) {
                    return;
                }
            }
        }
        writeData(buffer, offset, length);
    }

    private synchronized int writeData(byte[] buffer, int offset, int length) {
        int numberOfBytesWritten = 0;
        // Data is dropped while no line is open. Synchronized with stop(), so the line isn't
        // closed under a write.
        if (sourceDataLine != null) {
            // SourceDataLine.write blocks until all the bytes are queued, so callers are paced by
            // the playback rate.
            numberOfBytesWritten = sourceDataLine.write(buffer, offset, length);
        }
        return numberOfBytesWritten;
    }
}

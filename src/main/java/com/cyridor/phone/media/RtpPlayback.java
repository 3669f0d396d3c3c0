/*
 * Plays back a recorded RTP file through an audio source. startMediaSession loads the file, takes
 * a source from SourceManager and starts a background thread. That thread hands each stored packet
 * to an IncomingRtpReader, paced by packet timestamps against the wall clock. The thread returns
 * the source when it finishes or when mRunning is cleared.
 */
package com.cyridor.phone.media;

import com.cyridor.phone.media.file.RTPFileReader;
import com.cyridor.phone.media.manager.SourceManager;
import com.cyridor.phone.rtp.RtpPacket;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RtpPlayback {
    // state of sound lines

    private boolean mHasOpenedLines = false;
    static final Logger logger = Logger.getLogger(RtpPlayback.class.getName());
    IncomingRtpReader mIncomingRtpReader;
    RTPFileReader mRtpFileReader;
    Thread mThread;
    SourceManager.SourceStream source = null;

    /**
     * Returns false only when the file is missing; a second call while lines are open loads the
     * file into a new reader but starts no new thread.
     */
    public synchronized boolean startMediaSession(String file) {

        logger.info("starting playback");

        mRtpFileReader = new RTPFileReader();
        try {
            mRtpFileReader.load(file);
        } catch (FileNotFoundException ex) {
            logger.log(Level.INFO, "couldn't load file: " + file);
            mRunning = false;
            return false;
        }

        // open the lines
        if (!mHasOpenedLines) {
            mHasOpenedLines = true;
            source = SourceManager.getInstance().getSource();
            try {
                mIncomingRtpReader = new IncomingRtpReader(source, mRtpFileReader.mHeader.mCodec);
                mThread = new Thread(mRunnable);
                mThread.start();
                return true;
            } catch (IOException e) {
                logger.log(Level.SEVERE, "input/output error", e);
                SourceManager.getInstance().closeSource(source);
                source = null;
                mHasOpenedLines = false;
                mRunning = false;
                return true;
            }
        }
        return true;
    }
    /**
     * Volatile so another thread can clear it; playback then stops before the next packet, and the
     * thread itself clears it when it ends or is interrupted.
     */
    public volatile boolean mRunning = true;
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // stream timestamps advance 8 units per millisecond of playback

            int i = 0;
            // The first packet's timestamp is time zero for playback; a file without packets
            // plays nothing.
            long streamStart = mRtpFileReader.mPackets.isEmpty() ? 0 : mRtpFileReader.mPackets.get(i).getTimestamp();
            long playbackStart = System.currentTimeMillis();

            // Packets may be delivered up to 1000 timestamp units ahead of the wall-clock
            // position, which is 125 ms at 8 units per ms.
            long lookAhead = 1000;
            for (; mRunning && i < mRtpFileReader.mPackets.size();) {
                RtpPacket packet = mRtpFileReader.mPackets.get(i++);
                long elapsedMillis = System.currentTimeMillis() - playbackStart;

                long streamTarget = streamStart + (elapsedMillis * 8);
                long streamTime = packet.getTimestamp();
                long streamDelta = streamTime - streamTarget;
                // Example: 500 ms in, the target is start+4000; a packet at start+6000 gives a
                // delta of 2000, so the thread sleeps (2000-1000)/2 = 500 ms before delivering it.
                if (streamDelta > lookAhead) {
                    try {
                        Thread.sleep((streamDelta - lookAhead) / 2);
                    } catch (InterruptedException ex) {
                        mRunning = false;
                    }
                }
                mIncomingRtpReader.receivedRtpPacket(packet);
            }
            // The source is returned here rather than in startMediaSession, because this thread
            // uses it until the last packet.
            mRunning = false;
            SourceManager.getInstance().closeSource(source);
            source = null;

        }
    };
}

package com.cyridor.phone.media;

import com.cyridor.phone.media.codec.Encoder;
import com.cyridor.phone.media.codec.PcmaEncoder;
import com.cyridor.phone.media.codec.PcmuEncoder;
import com.cyridor.phone.media.manager.CaptureManager;
import com.cyridor.phone.rtp.RFC3551;
import com.cyridor.phone.rtp.RtpPacket;
import com.cyridor.phone.rtp.RtpSession;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * While started, takes the captured 16-bit PCM from CaptureManager through a pipe to the codec's
 * encoder, and sends each encoded 20 ms frame (160 samples) as one RTP packet to the session's
 * remote end, no faster than one packet every 20 ms, so a capture device that keeps no time (the
 * sound stand-in) is sent at the real rate too: a full pipe holds the capture reader back.
 * Muted, the frames are encoded and dropped, but the timestamp keeps rising.
 */
public class CaptureRtpSender implements Capture {

    static final Logger logger = Logger.getLogger(CaptureRtpSender.class.getName());
    static final int SAMPLES_PER_PACKET = 160;
    static final long PACKET_NANOS = 20000000L;
    RtpSession mRtpSession;
    int mPayloadType;
    PipedOutputStream mRawOut = new PipedOutputStream();
    PipedInputStream mRawIn;
    PipedInputStream mEncodedIn;
    CountDownLatch mEncoderDone = new CountDownLatch(1);
    Encoder mEncoder;
    Thread mEncoderThread;
    Thread mSenderThread;
    volatile boolean mRunning = false;
    volatile boolean mMute = false;

    /**
     * Throws when the codec is neither PCMU nor PCMA.
     */
    public CaptureRtpSender(RtpSession rtpSession, Integer codec) throws IOException {
        mRtpSession = rtpSession;
        mPayloadType = codec;
        mRawIn = new PipedInputStream(mRawOut);
        PipedOutputStream encodedOut = new PipedOutputStream();
        mEncodedIn = new PipedInputStream(encodedOut);
        if (mPayloadType == RFC3551.PAYLOAD_TYPE_PCMU) {
            mEncoder = new PcmuEncoder(mRawIn, encodedOut, mEncoderDone);
        } else if (mPayloadType == RFC3551.PAYLOAD_TYPE_PCMA) {
            mEncoder = new PcmaEncoder(mRawIn, encodedOut, mEncoderDone);
        } else {
            throw new IOException("unsupported codec: " + codec);
        }
    }

    public void start() {
        mRunning = true;
        mEncoderThread = new Thread(mEncoder, "RtpEncoder");
        mEncoderThread.start();
        mSenderThread = new Thread(mSender, "RtpSender");
        mSenderThread.start();
        CaptureManager.getInstance().add(this);
    }

    /**
     * Closing the pipes ends the encoder; waits for a started one at most two seconds.
     */
    public void stop() {
        mRunning = false;
        if (mSenderThread != null) {
            mSenderThread.interrupt();
        }
        try {
            mEncodedIn.close();
            mRawIn.close();
            // Wakes the encoder or capture write waiting for room in a pipe, which then fails at
            // once instead of after its one-second wait.
            synchronized (mEncodedIn) {
                mEncodedIn.notifyAll();
            }
            synchronized (mRawIn) {
                mRawIn.notifyAll();
            }
            CaptureManager.getInstance().remove(this);
            mRawOut.close();
            if (mEncoderThread != null) {
                mEncoderDone.await(2, TimeUnit.SECONDS);
            }
        } catch (IOException ex) {
            logger.log(Level.FINE, "closing pipes", ex);
        } catch (InterruptedException ex) {
            logger.log(Level.WARNING, "interrupted while stopping", ex);
        }
    }

    public void setMute(boolean mute) {
        mMute = mute;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) {
        try {
            mRawOut.write(buffer, offset, length);
            // A piped reader only wakes at once on flush; otherwise it polls once a second.
            mRawOut.flush();
        } catch (IOException ex) {
            logger.fine("capture not written: " + ex);
        }
    }

    Runnable mSender = new Runnable() {
        @Override
        public void run() {
            DataInputStream in = new DataInputStream(mEncodedIn);
            byte[] frame = new byte[SAMPLES_PER_PACKET];
            Random random = new Random();
            int sequenceNumber = random.nextInt();
            long timestamp = random.nextInt();
            long ssrc = random.nextInt();
            // The first packet of a talkspurt, after the start or after a mute, carries the marker.
            boolean marker = true;
            long start = System.nanoTime();
            try {
                for (long n = 0; mRunning; n++) {
                    in.readFully(frame);
                    long wait = start + n * PACKET_NANOS - System.nanoTime();
                    if (wait > 0) {
                        Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                    }
                    if (mMute) {
                        marker = true;
                    } else {
                        RtpPacket packet = new RtpPacket();
                        packet.setMarker(marker);
                        packet.setPayloadType(mPayloadType);
                        packet.setSequenceNumber(sequenceNumber++);
                        packet.setTimestamp(timestamp);
                        packet.setSsrc(ssrc);
                        packet.setPayload(frame);
                        mRtpSession.send(packet);
                        marker = false;
                    }
                    timestamp += SAMPLES_PER_PACKET;
                }
            } catch (IOException ex) {
                if (mRunning) {
                    logger.log(Level.WARNING, "RTP sender stopped", ex);
                }
            } catch (InterruptedException ex) {
                logger.fine("RTP sender interrupted");
            }
        }
    };
}

package com.cyridor.phone.media.codec;

import com.cyridor.phone.media.manager.SoundManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

/**
 * Base of the G.711 encoders. run() reads the raw 16-bit little-endian audio one 20 ms frame at a
 * time, passes it through process() and writes the result, until the raw pipe ends or breaks; then
 * it closes the encoded pipe and counts the latch down.
 */
public abstract class Encoder implements Runnable {

    static final Logger logger = Logger.getLogger(Encoder.class.getName());
    /**
     * 160 samples of 16 bits: 20 ms at 8000 Hz.
     */
    public static final int FRAME_SIZE = 320;
    protected SampleFilter mFilter = new SampleFilter(SoundManager.INPUT_GAIN);
    protected PipedInputStream mRawData;
    protected PipedOutputStream mEncodedData;
    protected CountDownLatch mLatch;

    public Encoder(PipedInputStream rawData, PipedOutputStream encodedData, CountDownLatch latch) {
        mRawData = rawData;
        mEncodedData = encodedData;
        mLatch = latch;
    }

    /**
     * Encodes one buffer of 16-bit little-endian samples.
     */
    public abstract byte[] process(byte[] media);

    @Override
    public void run() {
        DataInputStream in = new DataInputStream(mRawData);
        byte[] frame = new byte[FRAME_SIZE];
        try {
            while (true) {
                // Whole frames only, so a sample is never split between two reads.
                in.readFully(frame);
                mEncodedData.write(process(frame));
                // A piped reader only wakes at once on flush; otherwise it polls once a second.
                mEncodedData.flush();
            }
        } catch (IOException ex) {
            logger.fine("encoder stopped: " + ex);
        } finally {
            try {
                mEncodedData.close();
            } catch (IOException ex) {
                logger.fine("closing encoded pipe: " + ex);
            }
            mLatch.countDown();
        }
    }
}

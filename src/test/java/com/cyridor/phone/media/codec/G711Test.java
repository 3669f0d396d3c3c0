/*
 * Tests the mu-law and A-law codecs. Every 16-bit sample is round-tripped through each encoder and
 * decoder pair, and fixed byte results are checked in both directions. A PcmaEncoder is then run
 * as a thread between pipes to check how it frames a stream. pcm and sample convert between int
 * samples and 16-bit little-endian bytes, the layout the codecs take and return.
 */
package com.cyridor.phone.media.codec;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.cyridor.phone.media.manager.SoundManager;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class G711Test {

    static byte[] pcm(int... samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }

    static int sample(byte[] pcm, int i) {
        // The low byte is masked and the high byte keeps its sign, so bytes 0x00, 0x80 give
        // -32768.
        return (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
    }

    /**
     * Every 16-bit value comes back within half a quantisation step (8, or 1/32 of the value), and
     * well-known code points are hit in both directions.
     */
    @Test
    public void bothLawsDecodeWithinQuantisationError() {
        // The encoders read the static INPUT_GAIN, so it is set to 1.0 to encode samples unscaled.
        SoundManager.INPUT_GAIN = 1.0f;
        int[] all = new int[65535];
        for (int i = 0; i < all.length; i++) {
            // Values run from -32767 to 32767; -32768 is not included.
            all[i] = i - 32767;
        }
        Encoder[] encoders = {new PcmuEncoder(null, null, null), new PcmaEncoder(null, null, null)};
        Decoder[] decoders = {new PcmuDecoder(), new PcmaDecoder()};
        for (int law = 0; law < 2; law++) {
            byte[] decoded = decoders[law].process(encoders[law].process(pcm(all)));
            for (int i = 0; i < all.length; i++) {
                // The bound grows with the value: for 3200, the decoded sample may be off by 8 +
                // 100 = 108.
                assertTrue(law + ": " + all[i], Math.abs(sample(decoded, i) - all[i]) <= 8 + Math.abs(all[i]) / 32);
            }
        }
        // These fixed byte results pin exact codes, which the tolerance check above alone would
        // not.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xF2, 0x72, (byte) 0x80, 0x00},
                encoders[0].process(pcm(0, 100, -100, 32767, -32767)));
        assertArrayEquals(new byte[]{(byte) 0xD5, (byte) 0xFA, 0x7A, (byte) 0xAA, 0x2A},
                encoders[1].process(pcm(0, 1000, -1000, 32767, -32767)));
        assertArrayEquals(pcm(0, 0, 32124, -32124), decoders[0].process(new byte[]{(byte) 0xFF, 0x7F, (byte) 0x80, 0}));
        assertArrayEquals(pcm(8, -8, 32256, -32256), decoders[1].process(new byte[]{(byte) 0xD5, 0x55, (byte) 0xAA, 0x2A}));
    }

    /**
     * The loop encodes whole 20 ms frames however the input is split, drops a trailing part frame,
     * and at the end of input closes its output and counts the latch down.
     */
    @Test
    public void encoderLoopEncodesWholeFrames() throws Exception {
        SoundManager.INPUT_GAIN = 1.0f;
        // 400 samples make 800 bytes: two whole 320-byte frames (640 bytes) and 160 bytes the loop
        // must drop.
        int[] samples = new int[400];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (int) (8000 * Math.sin(i * 0.3));
        }
        byte[] audio = pcm(samples);
        PipedOutputStream raw = new PipedOutputStream();
        PipedOutputStream encoded = new PipedOutputStream();
        PipedInputStream encodedIn = new PipedInputStream(encoded, 4096);
        CountDownLatch latch = new CountDownLatch(1);
        PcmaEncoder encoder = new PcmaEncoder(new PipedInputStream(raw, 4096), encoded, latch);
        new Thread(encoder).start();
        // Splitting at 101, an odd byte, cuts a sample in half, so frames must be assembled across
        // writes.
        raw.write(audio, 0, 101);
        raw.write(audio, 101, audio.length - 101);
        raw.close();
        // Closing raw ends the input; the loop must close encoded and count the latch down within
        // 5 s.
        assertTrue(latch.await(5, SECONDS));
        // readAllBytes returns only once encoded is closed, and must equal a direct encode of the
        // two whole frames.
        assertArrayEquals(encoder.process(Arrays.copyOf(audio, 640)), encodedIn.readAllBytes());
    }
}

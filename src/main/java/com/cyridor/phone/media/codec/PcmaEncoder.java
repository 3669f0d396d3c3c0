/*
 * Plugs the A-law mapping into the Encoder run loop: process() passes each raw frame through the
 * gain filter and maps every filtered sample through linear2alaw, so the output has one byte per
 * filtered sample.
 */
package com.cyridor.phone.media.codec;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.CountDownLatch;

/**
 * G.711 A-law (PCMA, payload type 8): one byte per 16-bit sample.
 */
public class PcmaEncoder extends Encoder {

    /**
     * Upper bound of each segment's 13-bit magnitude; a value is placed in the first segment whose
     * bound it does not exceed.
     */
    private static final short seg_end[] = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};

    static byte linear2alaw(short pcmVal) {
        int mask;
        // A-law works on 13 bits.
        int value = pcmVal >> 3;
        if (value >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            // Negative values are folded as -value - 1, so -1 becomes 0; for example pcmVal -8
            // gives value 0, seg 0 and result 0x55.
            value = -value - 1;
        }
        int seg = 0;
        while (seg < 8 && value > seg_end[seg]) {
            seg++;
        }
        if (seg >= 8) {
            // Magnitudes above 0xFFF are clamped to the largest code of their sign.
            return (byte) (0x7F ^ mask);
        }
        // Example: pcmVal 1000 gives value 125, seg 2, 125 >> 2 = 31, so aval 0x2F and result 0xFA.
        int aval = seg << 4;
        // Segments 0 and 1 both shift by one, so they share the same step size.
        aval |= (seg < 2 ? value >> 1 : value >> seg) & 0xF;
        return (byte) (aval ^ mask);
    }

    public PcmaEncoder(PipedInputStream rawData, PipedOutputStream encodedData, CountDownLatch latch) {
        super(rawData, encodedData, latch);
    }

    @Override
    public byte[] process(byte[] media) {
        // The filter applies the input gain before compression.
        short[] filtered = mFilter.getFilteredSamples(media);
        byte[] compressed = new byte[filtered.length];
        for (int i = 0; i < filtered.length; i++) {
            compressed[i] = linear2alaw(filtered[i]);
        }
        return compressed;
    }
}

/*
 * Converts 16-bit PCM bytes to one-byte μ-law codes. process first runs the input through the
 * inherited mFilter, which returns one short per byte pair. It then compresses each short with
 * linear2ulaw, which biases the magnitude, finds its segment with search, and packs the segment
 * and mantissa. The output is one byte per sample, so it is half the input length.
 */
package com.cyridor.phone.media.codec;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.CountDownLatch;

public class PcmuEncoder extends Encoder {

    private static final int cBias = 0x84;
    private static final short seg_end[] = {0x0FF, 0x01FF, 0x03FF, 0x07FF, 0x0FFF, 0x01FFF, 0x03FFF, 0x07FFF};

    private static byte linear2ulaw(short pcmVal) {
        int mask;
        int seg;
        byte uval;
        // biased magnitude kept as int so it can exceed the short range
        int biased;

        // A negative input gets mask 0x7F, which leaves the sign bit clear after the XOR; a
        // positive input gets 0xFF, which sets it. For example, 0 is biased to 132, falls in
        // segment 0 with mantissa (132>>3)&0xF = 0, and encodes as 0xFF.
        if (pcmVal < 0) {
            biased = cBias - pcmVal;
            mask = 0x7F;
        } else {
            biased = pcmVal + cBias;
            mask = 0xFF;
        }

        seg = search(biased, seg_end, 8);

        // Segment 8 means the biased value is above 0x7FFF, as it is for -32768 (biased to 32900),
        // so the code clips to the loudest code for that sign.
        if (seg >= 8) {
            return (byte) (0x7F ^ mask);
        } else {
            uval = (byte) (seg << 4 | ((biased >> (seg + 3)) & 0xF));
            return (byte) (uval ^ mask);
        }

    }

    /**
     * This is a linear scan that returns the first index whose bound is at least val, or size if
     * none is.
     */
    private static int search(int val, short[] table, int size) {
        for (int i = 0; i < size; i++) {
            if (val <= table[i]) {
                return i;
            }
        }
        return (size);
    }

    public PcmuEncoder(PipedInputStream rawData, PipedOutputStream encodedData, CountDownLatch latch) {
        super(rawData, encodedData, latch);
    }

    @Override
    public byte[] process(byte[] media) {
        short[] filtered = mFilter.getFilteredSamples(media);
        byte[] compressed = new byte[filtered.length];
        for (int i = 0; i < filtered.length; i++) {
            compressed[i] = linear2ulaw(filtered[i]);
        }
        return compressed;
    }
}

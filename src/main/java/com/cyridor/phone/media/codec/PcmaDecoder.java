package com.cyridor.phone.media.codec;

/**
 * G.711 A-law (PCMA, payload type 8) to 16-bit little-endian PCM, two bytes per input byte.
 */
public class PcmaDecoder extends Decoder {

    private static final short[] sTable = new short[256];

    static {
        for (int i = 0; i < 256; i++) {
            int a = i ^ 0x55;
            int t = (a & 0x0F) << 4;
            int seg = (a & 0x70) >> 4;
            // Each value decodes to the middle of its quantisation step.
            if (seg == 0) {
                t += 8;
            } else {
                t = (t + 0x108) << (seg - 1);
            }
            sTable[i] = (short) ((a & 0x80) != 0 ? t : -t);
        }
    }

    @Override
    public byte[] process(byte[] raw) {
        return expand(sTable, raw);
    }
}

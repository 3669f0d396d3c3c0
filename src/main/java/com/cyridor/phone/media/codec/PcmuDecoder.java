package com.cyridor.phone.media.codec;

/**
 * G.711 mu-law (PCMU, payload type 0) to 16-bit little-endian PCM, two bytes per input byte.
 */
public class PcmuDecoder extends Decoder {

    private static final short[] sTable = new short[256];

    static {
        for (int i = 0; i < 256; i++) {
            int u = ~i;
            int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
            sTable[i] = (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
        }
    }

    @Override
    public byte[] process(byte[] raw) {
        return expand(sTable, raw);
    }
}

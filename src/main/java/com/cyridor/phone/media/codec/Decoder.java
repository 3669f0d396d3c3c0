package com.cyridor.phone.media.codec;

public abstract class Decoder {

    /**
     * Subclasses turn one input buffer into one output buffer.
     */
    public abstract byte[] process(byte[] raw);

    /**
     * Expands each byte through a 256-entry table to a 16-bit little-endian sample.
     */
    static byte[] expand(short[] table, byte[] raw) {
        byte[] pcm = new byte[raw.length * 2];
        for (int i = 0; i < raw.length; i++) {
            short sample = table[raw[i] & 0xFF];
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }
}

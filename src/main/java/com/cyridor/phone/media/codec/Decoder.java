package com.cyridor.phone.media.codec;

public abstract class Decoder {

    /**
     * Subclasses turn one input buffer into one output buffer.
     */
    public abstract byte[] process(byte[] raw);
}

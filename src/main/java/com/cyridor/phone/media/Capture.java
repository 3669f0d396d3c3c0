package com.cyridor.phone.media;

/**
 * Receives the buffers CaptureManager reads from the capture line. The buffer is reused after
 * write() returns.
 */
public interface Capture {

    void write(byte[] buffer, int offset, int length);
}

package com.cyridor.phone.media;

/**
 * The media side of a call, as AudioCall holds it.
 */
public interface MediaSession {

    /**
     * Starts sending and receiving; false when it could not be started.
     */
    boolean startMediaSession();

    void close();

    boolean isOpen();

    int getSessionType();
}

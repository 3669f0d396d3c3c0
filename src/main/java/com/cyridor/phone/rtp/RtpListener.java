/*
 * Callback through which received RTP packets are handed to interested code.
 */
package com.cyridor.phone.rtp;

public interface RtpListener {
    void receivedRtpPacket(RtpPacket packet);
}

/*
 * RTP payload type numbers and encoding names for PCMU and PCMA audio.
 */
package com.cyridor.phone.rtp;

public class RFC3551 {
    public static final int PAYLOAD_TYPE_PCMU = 0;
    public static final int PAYLOAD_TYPE_PCMA = 8;
    
    public static final String PCMU = "PCMU";
    public static final String PCMA = "PCMA";
}

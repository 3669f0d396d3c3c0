/*
 * Encoding name and RTP payload type number for telephone-event DTMF payloads.
 */
package com.cyridor.phone.rtp;

public class RFC4733 {
    public static final String TELEPHONE_EVENT = "telephone-event";
        
    public static final int PAYLOAD_TYPE_TELEPHONE_EVENT = 101;
}

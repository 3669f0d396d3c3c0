package com.cyridor.phone.rtp;

/**
 * One RTP packet (RFC 3550): the fixed header fields, the CSRC list and the payload. The version is
 * always 2. Padding and a header extension are kept only so that RtpParser can write back what it
 * read.
 */
public class RtpPacket {

    boolean marker;
    int payloadType;
    int sequenceNumber;
    long timestamp;
    long ssrc;
    long[] csrc = new long[0];
    byte[] payload = new byte[0];
    /**
     * Number of padding octets after the payload, the last of them holding this count; 0 means the
     * P bit is clear.
     */
    int padding;
    /**
     * The whole header extension (profile word, length word and data), or null when the X bit is
     * clear.
     */
    byte[] extension;

    public boolean getMarker() {
        return marker;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public int getPayloadType() {
        return payloadType;
    }

    public void setPayloadType(int payloadType) {
        this.payloadType = payloadType;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Only the low 16 bits are kept.
     */
    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber & 0xFFFF;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Only the low 32 bits are kept, as an unsigned value.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp & 0xFFFFFFFFL;
    }

    public long getSsrc() {
        return ssrc;
    }

    public void setSsrc(long ssrc) {
        this.ssrc = ssrc & 0xFFFFFFFFL;
    }

    public long[] getCsrc() {
        return csrc;
    }

    public void setCsrc(long[] csrc) {
        this.csrc = csrc;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}

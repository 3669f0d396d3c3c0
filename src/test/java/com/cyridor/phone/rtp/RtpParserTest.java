/*
 * Tests RtpParser in two ways. One packet that sets every optional header field is encoded,
 * decoded and encoded again. Short or malformed fixed headers must make decode return null.
 */
package com.cyridor.phone.rtp;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class RtpParserTest {

    /**
     * Marker, high-bit timestamp and SSRC, CSRCs, an extension and padding are laid out as RFC 3550
     * says and read back the same; the padding is not part of the payload.
     */
    @Test
    public void encodeAndDecodeAreInverse() {
        RtpPacket packet = new RtpPacket();
        packet.setMarker(true);
        packet.setPayloadType(8);
        packet.setSequenceNumber(0xFFFF);
        packet.setTimestamp(0xFFFFFFF0L);
        packet.setSsrc(0x80000001L);
        packet.setCsrc(new long[]{1, 0xFFFFFFFFL});
        packet.extension = new byte[]{0x10, 0, 0, 1, 1, 2, 3, 4};
        packet.padding = 3;
        packet.setPayload(new byte[]{5, 6, 7});
        RtpParser parser = new RtpParser();

        byte[] data = parser.encode(packet);
        // The expected length is 12 fixed header bytes, 8 for two 4-byte CSRCs, the 8 extension
        // bytes, 3 payload bytes and 3 padding bytes, which makes 34.
        assertEquals(12 + 8 + 8 + 3 + 3, data.length);
        // 0xB2 is 1011 0010: version 2, padding bit set, extension bit set and a CSRC count of 2.
        assertEquals((byte) 0xB2, data[0]);
        // The marker is the top bit, 0x80, and payload type 8 fills the low seven bits, giving
        // 0x88.
        assertEquals((byte) 0x88, data[1]);
        // The last padding byte holds the padding count, so the decoder knows how many trailing
        // bytes to drop.
        assertEquals(3, data[data.length - 1]);

        // Only the given length of a larger buffer is read.
        RtpPacket decoded = parser.decode(Arrays.copyOf(data, 100), data.length);
        assertTrue(decoded.getMarker());
        assertEquals(8, decoded.getPayloadType());
        assertEquals(0xFFFF, decoded.getSequenceNumber());
        assertEquals(0xFFFFFFF0L, decoded.getTimestamp());
        assertEquals(0x80000001L, decoded.getSsrc());
        assertArrayEquals(new long[]{1, 0xFFFFFFFFL}, decoded.getCsrc());
        assertArrayEquals(new byte[]{5, 6, 7}, decoded.getPayload());
        // The getters never check the extension and padding, so re-encoding to identical bytes is
        // what shows that decode kept them.
        assertArrayEquals(data, parser.encode(decoded));
    }

    @Test
    public void decodeRejectsWhatIsNotRtp() {
        RtpParser parser = new RtpParser();
        // 0x80 means version 2 with no flags and no CSRCs, so these 12 bytes form a complete
        // packet with an empty payload.
        byte[] header = {(byte) 0x80, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1};
        assertEquals(0, parser.decode(header, 12).getPayload().length);
        assertNull("shorter than the fixed header", parser.decode(header, 11));
        header[0] = 0x40;
        assertNull("version 1", parser.decode(header, 12));
        header[0] = (byte) 0x81;
        // A CSRC count of 1 needs 4 more bytes after the fixed header, and there are none.
        assertNull("CSRC announced but missing", parser.decode(header, 12));
        header[0] = (byte) 0x90;
        assertNull("extension announced but missing", parser.decode(header, 12));
        header[0] = (byte) 0xA0;
        // With the padding bit set, the last byte (1) is read as the padding count, but no byte
        // follows the fixed header for it to cover.
        assertNull("padding longer than the packet", parser.decode(header, 12));
    }
}

/*
 * Stateless conversion between RtpPacket and the RFC 3550 wire layout: decode reads the 12-byte
 * fixed header in network byte order, then the CSRC list, an optional header extension and
 * trailing padding, checking each against length before reading it. encode sizes one buffer from
 * the same parts and writes them in the same order. Both use the shared 32-bit big-endian helpers,
 * and one instance can serve several threads.
 */
package com.cyridor.phone.rtp;

import java.util.Arrays;

/**
 * Turns RTP packets into datagram bytes and back; decode(encode(p)) gives p again.
 */
public class RtpParser {

    static final int HEADER_SIZE = 12;

    /**
     * Reads the first length bytes of buffer. Returns null when they are not a version 2 RTP
     * packet or are too short for the CSRC list, extension or padding the header announces.
     */
    public RtpPacket decode(byte[] buffer, int length) {
        // The top two bits of the first octet hold the version, and 10 is required: 0x80 and 0x90
        // pass, 0x40 fails.
        if (length < HEADER_SIZE || (buffer[0] & 0xC0) != 0x80) {
            return null;
        }
        RtpPacket packet = new RtpPacket();
        int csrcCount = buffer[0] & 0x0F;
        packet.marker = (buffer[1] & 0x80) != 0;
        packet.payloadType = buffer[1] & 0x7F;
        packet.sequenceNumber = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
        packet.timestamp = readUnsignedInt(buffer, 4);
        packet.ssrc = readUnsignedInt(buffer, 8);

        // Payload start so far, e.g. a CSRC count of 2 gives 12 + 8 = 20.
        int offset = HEADER_SIZE + 4 * csrcCount;
        if (offset > length) {
            return null;
        }
        packet.csrc = new long[csrcCount];
        for (int i = 0; i < csrcCount; i++) {
            packet.csrc[i] = readUnsignedInt(buffer, HEADER_SIZE + 4 * i);
        }

        if ((buffer[0] & 0x10) != 0) {
            // The extension's second word counts the 32-bit words that follow its 4-byte header.
            if (offset + 4 > length) {
                return null;
            }
            // A length word of 2 gives 4 + 8 = 12 extension bytes.
            int extensionSize = 4 + 4 * (((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF));
            if (offset + extensionSize > length) {
                return null;
            }
            packet.extension = Arrays.copyOfRange(buffer, offset, offset + extensionSize);
            offset += extensionSize;
        }

        int end = length;
        if ((buffer[0] & 0x20) != 0) {
            // The last octet counts the padding octets, itself included.
            int padding = buffer[length - 1] & 0xFF;
            // A set P bit needs at least one padding octet, and padding reaching back over the
            // header is rejected; with length 30, offset 12 and padding 4 the payload is bytes 12
            // to 25.
            if (padding == 0 || offset + padding > length) {
                return null;
            }
            packet.padding = padding;
            end -= padding;
        }
        packet.payload = Arrays.copyOfRange(buffer, offset, end);
        return packet;
    }

    public byte[] encode(RtpPacket packet) {
        int csrcCount = packet.csrc.length;
        int extensionSize = packet.extension == null ? 0 : packet.extension.length;
        // Java zero-fills the array, so every padding octet but the last stays 0.
        byte[] buffer = new byte[HEADER_SIZE + 4 * csrcCount + extensionSize + packet.payload.length
                + packet.padding];

        buffer[0] = (byte) (0x80 | (packet.padding > 0 ? 0x20 : 0) | (packet.extension != null ? 0x10 : 0)
                | csrcCount);
        buffer[1] = (byte) ((packet.marker ? 0x80 : 0) | (packet.payloadType & 0x7F));
        // Sequence number in network byte order, high byte first; the casts keep only the low 8
        // bits of each shift.
        buffer[2] = (byte) (packet.sequenceNumber >> 8);
        buffer[3] = (byte) packet.sequenceNumber;
        writeInt(buffer, 4, packet.timestamp);
        writeInt(buffer, 8, packet.ssrc);
        int offset = HEADER_SIZE;
        for (long csrc : packet.csrc) {
            writeInt(buffer, offset, csrc);
            offset += 4;
        }
        if (packet.extension != null) {
            System.arraycopy(packet.extension, 0, buffer, offset, extensionSize);
            offset += extensionSize;
        }
        System.arraycopy(packet.payload, 0, buffer, offset, packet.payload.length);
        if (packet.padding > 0) {
            // Only the last padding octet is written, with the count decode reads back.
            buffer[buffer.length - 1] = (byte) packet.padding;
        }
        return buffer;
    }

    /**
     * The first byte is widened to long before its shift so a high bit of 1 stays positive: FF 00
     * 00 01 reads as 4278190081.
     */
    private static long readUnsignedInt(byte[] buffer, int offset) {
        return ((long) (buffer[offset] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16)
                | ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
    }

    /**
     * Writes the low 32 bits big-endian; higher bits drop out in the byte casts.
     */
    private static void writeInt(byte[] buffer, int offset, long value) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }
}

package com.cyridor.phone.media;

import com.cyridor.phone.media.codec.Decoder;
import com.cyridor.phone.media.codec.PcmaDecoder;
import com.cyridor.phone.media.codec.PcmuDecoder;
import com.cyridor.phone.media.manager.SourceManager;
import com.cyridor.phone.rtp.RFC3551;
import com.cyridor.phone.rtp.RtpListener;
import com.cyridor.phone.rtp.RtpPacket;

import java.io.IOException;

/**
 * Decodes the payload of each received packet of its codec and writes the PCM to a source
 * stream. Packets of other payload types are dropped.
 */
public class IncomingRtpReader implements RtpListener {

    SourceManager.SourceStream mSourceStream;
    int mCodec;
    Decoder mDecoder;

    /**
     * Throws when the codec is neither PCMU nor PCMA.
     */
    public IncomingRtpReader(SourceManager.SourceStream sourceStream, int codec) throws IOException {
        mSourceStream = sourceStream;
        mCodec = codec;
        if (codec == RFC3551.PAYLOAD_TYPE_PCMU) {
            mDecoder = new PcmuDecoder();
        } else if (codec == RFC3551.PAYLOAD_TYPE_PCMA) {
            mDecoder = new PcmaDecoder();
        } else {
            throw new IOException("unsupported codec: " + codec);
        }
    }

    /**
     * Mutes the source stream, so SourceManager may play a later stream instead.
     */
    public void setMute(boolean mute) {
        mSourceStream.setMute(mute);
    }

    @Override
    public void receivedRtpPacket(RtpPacket packet) {
        if (packet.getPayloadType() == mCodec) {
            byte[] pcm = mDecoder.process(packet.getPayload());
            mSourceStream.writeData(pcm, 0, pcm.length);
        }
    }
}

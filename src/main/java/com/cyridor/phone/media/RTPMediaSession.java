/*
 * Manages one call's audio over RTP. It binds a local UDP socket, writes SDP offers and answers,
 * reads the peer's SDP to pick a codec and remote endpoint, and then runs the media.
 * getInviteSDPBody or getResponseSdpBody binds the socket on first use. prepareMediaSession,
 * called directly or by getResponseSdpBody, records the remote address, port and codec.
 * startMediaSession then attaches a capture sender, a playback reader and a recorder to the
 * RtpSession, so it must follow negotiation because the socket and codec are instance state shared
 * by these steps. stopMediaSession_ tears everything down and returns the audio source.
 */
package com.cyridor.phone.media;

import com.cyridor.phone.media.file.RTPFileHeader;
import com.cyridor.phone.media.file.RTPFileWriter;
import com.cyridor.phone.media.manager.SourceManager;
import com.cyridor.phone.rtp.RFC3551;
import com.cyridor.phone.rtp.RtpSession;
import com.cyridor.phone.useragent.UserAgent;

import gov.nist.javax.sdp.MediaDescriptionImpl;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sdp.Connection;
import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.Origin;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;
import javax.sdp.SessionName;
import javax.sdp.Time;
import javax.sdp.Version;

/**
 * Note: This RTPMediaSession isn't suitable to share across different SIP
 * dialogs
 *
 */
public class RTPMediaSession implements MediaSession {

    static final Logger logger = Logger.getLogger(RTPMediaSession.class.getName());
    UserAgent userAgent;
    // state of sound lines
    private boolean mSoundLinesMute = false;
    /**
     * Audio source taken from SourceManager by startMediaSession and returned by
     * stopMediaSession_; a non-null value marks media as running, which isOpen and the start guard
     * rely on.
     */
    SourceManager.SourceStream sourceStream;
    /**
     * Remote media end point ip address
     */
    public String remoteAddress;
    /**
     * Remote RTP audio port
     */
    public int remoteAudioPort;
    /**
     * The sender, reader and file writer exist only between startMediaSession and
     * stopMediaSession_.
     */
    private CaptureRtpSender captureRtpSender;
    private IncomingRtpReader mIncomingRtpReader;
    private RTPFileWriter mIncomingRTPWriter;
    /**
     * Bound by prepareRtpSession and set back to null by killRTPSession, so the next offer or
     * answer binds a fresh socket.
     */
    private RtpSession rtpSession;
    /**
     * SDP Session ID used in outbound offer/answers
     */
    private long sdpSessionID = -1;

    /**
     * Holds the NTP time taken at construction, or -1 if that failed; it is reused as the o=
     * session ID of every offer and answer.
     */
    public long getSDPSessionID() {
        return sdpSessionID;
    }

    public synchronized void setSDPSessionID(long sessionID) {
        this.sdpSessionID = sessionID;
    }
    /**
     * The last generated session description
     */
    SessionDescription mResponseSessionDescription = null;

    /**
     * Payload type chosen by negotiateAudioCodec from the remote SDP; it is null until a common
     * codec is found, which isSessionPrepared reports, and startMediaSession passes it to the
     * sender, reader and recorder.
     */
    public Integer negotiatedAudioCodec = null;

    /**
     * Audio codecs supported by the system
     */
    public final static List<Integer> sSdpSupportedAudioCodecs = new ArrayList<Integer>();

    // add the supported codecs
    static {
        // The order here is the preference order listed in offers by getSdpAudioSupportedCodecs.
        sSdpSupportedAudioCodecs.add(RFC3551.PAYLOAD_TYPE_PCMA);
        sSdpSupportedAudioCodecs.add(RFC3551.PAYLOAD_TYPE_PCMU);
    }

    public static void detectSupportedCodecs() {

    }

    public boolean isSessionPrepared() {
        return negotiatedAudioCodec != null;
    }

    /**
     * Creates a new RTPMediaSession object
     */
    public RTPMediaSession(UserAgent userAgent) {
        this.userAgent = userAgent;
        try {
            // The NTP timestamp of construction serves as the SDP session ID; on failure the field
            // keeps -1.
            this.sdpSessionID = SdpFactory.getNtpTime(new Date());
        } catch (SdpParseException ex) {
            logger.log(Level.WARNING, "Error calculating sessionID");
        }
    }

    /**
     * Binds the local socket if needed, then records the remote audio address and port and
     * negotiates a codec from the remote SDP. On SdpException the fields keep whatever was set
     * before the failure; negotiatedAudioCodec becomes null when nothing in common is offered.
     */
    public void prepareMediaSession(SessionDescription sessionDescription) {
        if (rtpSession == null) {
            this.prepareRtpSession(userAgent.getConfig().contactIPAddress, userAgent.getConfig().rtpPort);
        }

        try {
            SessionDescriptionHelper sessionDescHelper = new SessionDescriptionHelper(sessionDescription);
            this.remoteAddress = sessionDescHelper.getAudioAddress();
            this.remoteAudioPort = sessionDescHelper.getAudioPort();
            List<Integer> audioCodecList = sessionDescHelper.getAudioCodecs();
            logger.info("Remote listening audio port : " + remoteAddress + ":" + remoteAudioPort);
            this.negotiatedAudioCodec = this.negotiateAudioCodec(audioCodecList);
        } catch (SdpException ex) {
            ex.printStackTrace();
        }
    }

    public boolean isConnectedTo(SessionDescription sessionDescription) {
        try {
            SessionDescriptionHelper descHelper = new SessionDescriptionHelper(sessionDescription);
            // Matches only when both the address and the port equal those recorded by the last
            // prepareMediaSession; a parse failure counts as not connected.
            return descHelper.getAudioAddress().equals(this.remoteAddress) && descHelper.mAudioPort == this.remoteAudioPort;
        } catch (SdpException ex) {
            Logger.getLogger(RTPMediaSession.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Extracts info from the Session Description object
     */
    public static class SessionDescriptionHelper {

        /**
         * These fields are filled once by process from the constructor; the getters only read
         * them.
         */
        String mAudioAddress;
        int mAudioPort;
        List<Integer> mAudioCodecs;
        SessionDescription mSessionDescription;

        public SessionDescriptionHelper(SessionDescription sessionDescription) throws SdpException {
            this.mSessionDescription = sessionDescription;
            process();
        }

        public int getAudioPort() {
            return this.mAudioPort;
        }

        public String getAudioAddress() {
            return this.mAudioAddress;
        }

        public List<Integer> getAudioCodecs() {
            return this.mAudioCodecs;
        }

        /**
         * Walks every media description, and each audio one overwrites the port and connection, so
         * the last audio line wins. If that line carries no c= field, the session-level connection
         * is used instead; for example, an m=audio with no c= under a session-level c= line takes
         * the session address.
         */
        private void process() throws SdpException {
            Connection audioConnection = null;
            Vector mediaDescriptions = mSessionDescription.getMediaDescriptions(true);
            for (Object desc : mediaDescriptions) {
                MediaDescriptionImpl mediaDesc = (MediaDescriptionImpl) desc;
                if (mediaDesc.getMedia().getMediaType().equalsIgnoreCase("audio")) {
                    audioConnection = mediaDesc.getConnection();
                    this.mAudioPort = mediaDesc.getMedia().getMediaPort();
                }
            }
            if (audioConnection == null) {
                audioConnection = mSessionDescription.getConnection();
            }

            this.mAudioAddress = audioConnection.getAddress();

            // Codecs are gathered separately by extractAudioCodecs from every audio line, not only
            // the last one.
            this.mAudioCodecs = extractAudioCodecs(mSessionDescription);
        }

        /**
         * Collects the payload formats of every media line whose type is exactly "audio", in SDP
         * order. An SdpException returns what was gathered so far; a non-numeric format makes
         * Integer.parseInt throw NumberFormatException out of the constructor.
         */
        private static List<Integer> extractAudioCodecs(SessionDescription sessionDescription) {
            List<Integer> audioCodecList = new ArrayList<Integer>();
            try {
                Vector mediaDescriptionList = sessionDescription.getMediaDescriptions(true);
                for (int i = 0; i < mediaDescriptionList.size(); i++) {
                    MediaDescription mediaDescription = (MediaDescription) mediaDescriptionList.elementAt(i);
                    Media media = mediaDescription.getMedia();
                    if (media.getMediaType().equals("audio")) {
                        Vector mediaFormats = media.getMediaFormats(true);
                        for (Object obj : mediaFormats) {
                            audioCodecList.add(Integer.parseInt((String) obj));
                        }
                    }
                }
            } catch (SdpException se) {
                se.printStackTrace();
            }

            return audioCodecList;
        }
    }

    /**
     * @return the sdpSupportedAudioCodecs as an array
     */
    public static int[] getSdpAudioSupportedCodecs() {
        // Unboxes the supported list in its preference order for use as the offer's format list.
        int[] result = new int[sSdpSupportedAudioCodecs.size()];
        for (int i = 0; i < sSdpSupportedAudioCodecs.size(); i++) {
            result[i] = sSdpSupportedAudioCodecs.get(i);
        }
        return result;
    }

    /**
     * Returns the first codec in the remote's order that is also supported, so the remote's
     * preference wins: if the remote lists PCMU before PCMA, PCMU is picked. Returns null for an
     * empty list or when nothing overlaps.
     */
    private Integer negotiateAudioCodec(List<Integer> audioCodecList) {
        for (Integer codec : audioCodecList) {
            if (sSdpSupportedAudioCodecs.contains(codec)) {
                return codec;
            }
        }
        return null;
    }

    public SessionDescription getInviteSDPBody() {
        if (rtpSession == null) {
            this.prepareRtpSession(userAgent.getConfig().contactIPAddress, userAgent.getConfig().rtpPort);
        }
        // Stays null when no local port could be bound, and then no offer is produced.
        if (rtpSession != null) {
            try {
                SdpFactory sdpFactory = SdpFactory.getInstance();
                // ======Create a new Session Description========
                SessionDescription sessionDescription = sdpFactory.createSessionDescription();
                // =======Version=======
                Version version = sdpFactory.createVersion(0);
                sessionDescription.setVersion(version);
                // ====Origin====
                Origin origin = sdpFactory.createOrigin(this.userAgent.getUserURI().getUser(), this.sdpSessionID,
                        SdpFactory.getNtpTime(new Date()), "IN", "IP4", userAgent.getConfig().contactIPAddress);
                // The session ID stays fixed across offers while the version field is the current
                // NTP time, so each new body carries a newer origin version.
                sessionDescription.setOrigin(origin);
                // ===Session Name===
                SessionName sessionName = sdpFactory.createSessionName("-");
                sessionDescription.setSessionName(sessionName);

                // ===Connection===
                Connection connection = sdpFactory.createConnection(userAgent.getConfig().contactIPAddress);
                sessionDescription.setConnection(connection);

                // ===Time========
                Time time = sdpFactory.createTime();
                Vector timeDescriptions = new Vector();
                timeDescriptions.add(time);
                sessionDescription.setTimeDescriptions(timeDescriptions);

                // ============Media======
                MediaDescription mediaDescription = sdpFactory.createMediaDescription("audio",
                        rtpSession.getLocalPort(), 1, "RTP/AVP", getSdpAudioSupportedCodecs());

                // The single audio line advertises the local RTP port and every supported codec,
                // with a port count of one.
                Vector mediaDescriptions = new Vector();
                mediaDescriptions.add(mediaDescription);
                sessionDescription.setMediaDescriptions(mediaDescriptions);
                return sessionDescription;
            } catch (SdpException se) {
                se.printStackTrace();

                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the answer last built by getResponseSdpBody, or null if none was built yet.
     */
    public SessionDescription getMyResponseSdpBody() {
        return this.mResponseSessionDescription;
    }

    /**
     * Returns the SDP body for a SIP dialog session
     */
    public SessionDescription getResponseSdpBody(SessionDescription proposedSessionDescription) {

        if (rtpSession == null) {
            this.prepareRtpSession(userAgent.getConfig().contactIPAddress, userAgent.getConfig().rtpPort);
            if (rtpSession != null) {
                logger.info("Local listening audio port : " + rtpSession.getLocalPort());
            }
        }
        if (rtpSession != null) {
            try {
                // Negotiation must run first so that negotiatedAudioCodec is set before the
                // answer's media line is built.
                this.prepareMediaSession(proposedSessionDescription);
                SdpFactory sdpFactory = SdpFactory.getInstance();
                // ======Create a new Session Description ========

                SessionDescription sessionDescription = sdpFactory.createSessionDescription();

                Connection connection = sdpFactory.createConnection(userAgent.getConfig().contactIPAddress);
                sessionDescription.setConnection(connection);

                Origin origin = sdpFactory.createOrigin(userAgent.getUserURI().getUser(), this.sdpSessionID,
                        SdpFactory.getNtpTime(new Date()), "IN", "IP4", userAgent.getConfig().contactIPAddress);
                sessionDescription.setOrigin(origin);

                List<MediaDescription> mediaDescriptions = new ArrayList<MediaDescription>();
                // Create the media descriptions for audio codecs
                MediaDescription mediaDescription = null;
                // An answer lists only the one negotiated codec; with no common codec the answer
                // has no media line at all.
                if (this.negotiatedAudioCodec != null) {
                    logger.fine("Negotiated audio codec " + this.negotiatedAudioCodec + " on Port " + rtpSession.getLocalPort());

                    mediaDescription = sdpFactory.createMediaDescription(
                            "audio", rtpSession.getLocalPort(),
                            1,
                            "RTP/AVP",
                            new String[]{this.negotiatedAudioCodec.toString()});

                    mediaDescriptions.add(mediaDescription);

                } else {
                    logger.fine("No Negotiated audio codec,so no audio media descriptions will be added to the sdp body");
                }

                sessionDescription.setMediaDescriptions(new Vector(mediaDescriptions));
                // Kept so that getMyResponseSdpBody can return this same answer later.
                this.mResponseSessionDescription = sessionDescription;
                return sessionDescription;
            } catch (SdpException ex) {
                logger.log(Level.WARNING, "Error building session description");
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Tries up to 20 consecutive ports starting at localAudioPort and returns the first one bound,
     * or 0 if none is free or the address cannot be resolved. For example, with ports 5000 and
     * 5001 busy, a call with 5000 binds and returns 5002.
     */
    public int prepareRtpSession(String localAddress, int localAudioPort) {

        DatagramSocket datagramSocket = null;
        try {

            InetAddress inetAddress = InetAddress.getByName(localAddress);
            int i = 0;
            while (i < 20) {
                try {
                    datagramSocket = new DatagramSocket(localAudioPort, inetAddress);
                    // Receives on this socket give up after 100 ms instead of blocking.
                    datagramSocket.setSoTimeout(100);
                    rtpSession = new RtpSession(datagramSocket);
                    return localAudioPort;
                } catch (SocketException e) {
                    localAudioPort++;
                    logger.info(i + "cannot create datagram socket on port " + localAudioPort + ", " + e.getMessage());
                    i++;
                }
            }

        } catch (UnknownHostException e) {
            logger.log(Level.SEVERE, "unknown host: " + localAddress, e);
            return 0;
        }

        // can't find a port
        return 0;
    }

    /**
     * Runs only once per open session: a non-null source means media is already running, and false
     * is returned. It needs prepareMediaSession to have set the remote endpoint and codec, and a
     * bound rtpSession.
     */
    @Override
    public synchronized boolean startMediaSession() {
        logger.info("starting media: " + remoteAddress + ":" + remoteAudioPort);

        if (sourceStream == null) {
            sourceStream = SourceManager.getInstance().getSource();

            try {
                // The remote target is set before the sender starts, so captured packets have a
                // destination.
                rtpSession.setRemoteAddress(InetAddress.getByName(remoteAddress));
                rtpSession.setRemotePort(remoteAudioPort);

                /**
                 * Capture and send local audio
                 */
                captureRtpSender = new CaptureRtpSender(rtpSession, this.negotiatedAudioCodec);

                /**
                 * Receive remote audio
                 */
                mIncomingRtpReader = new IncomingRtpReader(sourceStream, this.negotiatedAudioCodec);
                rtpSession.addRtpListener(mIncomingRtpReader);
                // Record the received packets to voice.rtp.
                mIncomingRTPWriter = new RTPFileWriter(new RTPFileHeader(this.negotiatedAudioCodec));
                // Reader and recorder listen on the same session, so every incoming packet is both
                // played and written to file.
                rtpSession.addRtpListener(mIncomingRTPWriter);
                captureRtpSender.start();

                rtpSession.start();
                return true;
            } catch (UnknownHostException e) {
                logger.log(Level.SEVERE, "unknown host: " + remoteAddress, e);
                return false;
            } catch (IOException e) {
                logger.log(Level.SEVERE, "input/output error", e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Unless media was started, only closes the RTP socket that an offer or answer bound. Reader,
     * sender and session are dropped before the source is released.
     */
    public synchronized void stopMediaSession_() {
        if (this.sourceStream != null) {
            // kill everything 
            killRTPReader();
            killRTPSender();
            killRTPSession();

            // The recorder is closed only after the session has stopped, so no further packets
            // reach it.
            if (mIncomingRTPWriter != null) {
                mIncomingRTPWriter.close();
            }
            SourceManager.getInstance().closeSource(sourceStream);
            sourceStream = null;
        }
        // Calling killRTPSession again here is harmless because it returns early once rtpSession
        // is null.
        killRTPSession();
    }

    /**
     * Stops before closing, then drops the reference so that a later offer or answer binds a new
     * socket.
     */
    private void killRTPSession() {
        if (rtpSession != null) {
            logger.fine("killing RTP session");
            rtpSession.stop();
            rtpSession.close();
            rtpSession = null;

        }
    }

    /**
     * Stops the RTP sender if it exists
     */
    private void killRTPSender() {
        if (this.captureRtpSender != null) {
            logger.fine("killing RTP sender");
            this.captureRtpSender.stop();
            captureRtpSender = null;
        }
    }

    /**
     * Stops the RTP reader, if one exists
     */
    private void killRTPReader() {
        if (this.mIncomingRtpReader != null) {
            logger.fine("killing RTP reader");
            this.mIncomingRtpReader = null;
        }
    }

    /**
     * Applies to whichever of the reader and sender exist now; the flag is stored even when
     * neither exists, and isMute reports it.
     */
    public synchronized void muteLines(boolean mute) {

        logger.info("Mute audio status: " + mute);
        if (mIncomingRtpReader != null) {
            mIncomingRtpReader.setMute(mute);
        }

        if (this.captureRtpSender != null) {
            this.captureRtpSender.setMute(mute);
        }
        mSoundLinesMute = mute;
    }

    @Override
    public void close() {
        this.stopMediaSession_();
    }

    @Override
    public boolean isOpen() {
        // Open means media was started and not yet stopped, not merely that a socket is bound.
        return sourceStream != null;
    }

    public boolean isMute() {
        return mSoundLinesMute;
    }

    @Override
    public int getSessionType() {
        return 1;
    }
}

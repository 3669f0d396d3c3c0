package com.cyridor.phone.sip;

import com.cyridor.phone.media.RTPMediaSession;
import com.cyridor.phone.useragent.ProtocolProvider;
import com.cyridor.phone.useragent.UserAgent;
import com.cyridor.phone.useragent.call.AudioCall;
import com.cyridor.phone.useragent.call.Call;

import gov.nist.javax.sip.Utils;
import gov.nist.javax.sip.stack.SIPDialog;

import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.TimeoutEvent;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * For INVITE requests and responses: places and answers calls, and sends and answers the
 * re-INVITEs that put a call on hold or move its media.
 */
public class InviteProcessor extends MethodProcessor {
    static final Logger logger = Logger.getLogger(InviteProcessor.class.getName());

    UserAgent mUserAgent;
    ProtocolProvider sipProvider;

    public InviteProcessor(UserAgent userAgent) {
        mUserAgent = userAgent;
        this.sipProvider = userAgent.sipProvider;
        sipProvider.messageListener.registerMethodProcessor("INVITE", this);
    }

    /**
     * Sends an INVITE with the SDP offer to uri and lists the new call as TRYING.
     */
    public void sendInvite(String uri) {
        AudioCall ac = new AudioCall(mUserAgent);
        try {
            SipURI to = (SipURI) sipProvider.getAddressFactory().createURI(uri);
            Request request = sipProvider.getMessageFactory().createRequest(Request.INVITE, to);
            request.setContent(((RTPMediaSession) ac.getMediaSession()).getInviteSDPBody(), sdpContentType());

            ClientTransaction ct = mUserAgent.getMessageListener().sipProvider.getNewClientTransaction(request);
            ac.setDialog(ct.getDialog());
            ac.setCallee(uri);
            // Listed before sending, so a quick answer finds the call.
            mUserAgent.getCallManager().addAudioCall(ac);
            ct.sendRequest();
            ac.setStatus(Call.TRYING);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Failed to send the INVITE to " + uri, ex);
            if (ac.getDialog() != null) {
                mUserAgent.getCallManager().removeAudioCall(ac);
            }
        }
    }

    /**
     * Answers the pending INVITE of an incoming call with 200 and the SDP answer and starts the
     * media; onHold makes the answer sendonly and mutes the lines.
     */
    public void answer(AudioCall ac, boolean onHold) {
        try {
            ServerTransaction st = (ServerTransaction) ((SIPDialog) ac.getDialog()).getLastTransaction();
            RTPMediaSession media = (RTPMediaSession) ac.getMediaSession();
            SessionDescription answer = media.getResponseSdpBody(ac.getSdpBody());
            if (onHold) {
                setDirection(answer, "sendonly");
            }
            new ResponseHelper(sipProvider).sendOK(st, answer);
            media.startMediaSession();
            if (onHold) {
                media.muteLines(true);
            }
            ac.setStatus(onHold ? Call.ON_HOLD : Call.IN_A_CALL);
        } catch (SdpException ex) {
            logger.log(Level.WARNING, "Failed to answer the call", ex);
        }
    }

    /**
     * Sends a re-INVITE in the call's dialog whose offer is sendonly for hold, sendrecv otherwise;
     * the status and the lines follow when the 200 arrives.
     */
    public void sendReInvite(AudioCall ac, boolean hold) {
        try {
            Dialog dialog = ac.getDialog();
            Request request = dialog.createRequest(Request.INVITE);
            SessionDescription offer = ((RTPMediaSession) ac.getMediaSession()).getInviteSDPBody();
            setDirection(offer, hold ? "sendonly" : "sendrecv");
            request.setContent(offer, sdpContentType());
            dialog.sendRequest(mUserAgent.getMessageListener().sipProvider.getNewClientTransaction(request));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Failed to send the re-INVITE", ex);
        }
    }

    /**
     * A new INVITE is answered 180 and becomes an INCOMING_CALL; a re-INVITE for a listed call is
     * answered 200 with our SDP, and the media moves if the offer names another address or port.
     */
    @Override
    public boolean processRequest(RequestEvent requestEvent) {
        Request request = requestEvent.getRequest();
        try {
            ServerTransaction st = ProtocolProvider.getOrCreateServerTransaction(requestEvent);
            SessionDescription offer = parseSdp(request);
            AudioCall ac = mUserAgent.getCallManager().findAudioCall(st.getDialog());

            if (ac != null) {
                RTPMediaSession media = (RTPMediaSession) ac.getMediaSession();
                boolean moved = !media.isConnectedTo(offer);
                if (moved) {
                    media.close();
                }
                new ResponseHelper(sipProvider).sendOK(st, media.getResponseSdpBody(offer));
                if (moved) {
                    media.startMediaSession();
                }
                return true;
            }

            ac = new AudioCall(mUserAgent);
            ac.setDialog(st.getDialog());
            ac.setCallee(((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().toString());
            ac.setSdpBody(offer);
            mUserAgent.getCallManager().addAudioCall(ac);

            Response ringing = sipProvider.getMessageFactory().createResponse(Response.RINGING, request);
            ringing.addHeader(sipProvider.getContactHeader(mUserAgent.getUserURI()));
            // The stack tags only the 2xx; this tag opens the early dialog and the later answers
            // reuse it.
            ((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag(Utils.getInstance().generateTag());
            st.sendResponse(ringing);
            ac.setStatus(Call.INCOMING_CALL);
            return true;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Failed to process the INVITE", ex);
            return false;
        }
    }

    /**
     * 180 and 183 make a TRYING call RINGING; 200 is acknowledged and either connects the call or
     * completes a hold change; 401/407 is answered with credentials; 486 ends the call as BUSY and
     * any other failure of a call not yet set up reports an error and ends it.
     */
    @Override
    public boolean processResponse(ResponseEvent responseEvent) {
        ClientTransaction ct = responseEvent.getClientTransaction();
        Response response = responseEvent.getResponse();
        if (ct == null) {
            logger.fine("ignoring a transactionless response");
            return false;
        }

        AudioCall ac = mUserAgent.getCallManager().findAudioCall((CallIdHeader) response.getHeader(CallIdHeader.NAME));
        // A call ended by us, e.g. cancelled, is no longer listed.
        if (ac == null) {
            return true;
        }
        int status = response.getStatusCode();
        String callId = ac.getDialog().getCallId().getCallId();
        boolean established = ac.getStatus() == Call.IN_A_CALL || ac.getStatus() == Call.ON_HOLD;

        try {
            if (status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED) {
                ClientTransaction retry = sipProvider.getSipSecurityManager()
                        .handleChallenge(response, ct, mUserAgent.getMessageListener().sipProvider);
                if (retry != null) {
                    ac.setDialog(retry.getDialog());
                    retry.sendRequest();
                    return true;
                }
            } else if (status < 200) {
                if (status > Response.TRYING && ac.getStatus() == Call.TRYING) {
                    ac.setStatus(Call.RINGING);
                }
                return true;
            } else if (status < 300) {
                Dialog dialog = ct.getDialog();
                dialog.sendAck(dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
                RTPMediaSession media = (RTPMediaSession) ac.getMediaSession();
                if (established) {
                    boolean hold = new String(ct.getRequest().getRawContent()).contains("a=sendonly");
                    media.muteLines(hold);
                    ac.setStatus(hold ? Call.ON_HOLD : Call.IN_A_CALL);
                } else {
                    media.prepareMediaSession(parseSdp(response));
                    media.startMediaSession();
                    mUserAgent.mUserAgentListener.calleePickup(response, callId);
                    ac.setStatus(Call.IN_A_CALL);
                }
                return true;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Failed to process the INVITE response", ex);
        }

        // A refused re-INVITE leaves the call as it was.
        if (established) {
            return true;
        }
        if (status == Response.BUSY_HERE) {
            ac.setStatus(Call.BUSY);
        } else {
            mUserAgent.mUserAgentListener.error(response, callId);
        }
        mUserAgent.getCallManager().removeAudioCall(ac);
        return true;
    }

    /**
     * An INVITE that got no answer ends its call with an error.
     */
    @Override
    public boolean processTimeout(TimeoutEvent timeoutEvent) {
        if (timeoutEvent.isServerTransaction()) {
            return false;
        }
        AudioCall ac = mUserAgent.getCallManager().findAudioCall(timeoutEvent.getClientTransaction().getDialog());
        if (ac != null && ac.getStatus() != Call.IN_A_CALL && ac.getStatus() != Call.ON_HOLD) {
            mUserAgent.mUserAgentListener.error(null, ac.getDialog().getCallId().getCallId());
            mUserAgent.getCallManager().removeAudioCall(ac);
        }
        return true;
    }

    private ContentTypeHeader sdpContentType() throws ParseException {
        return sipProvider.getHeaderFactory().createContentTypeHeader("application", "sdp");
    }

    private static SessionDescription parseSdp(Message message) throws SdpException {
        return SdpFactory.getInstance().createSessionDescription(new String(message.getRawContent()));
    }

    /**
     * Sets the direction attribute (sendonly, sendrecv) of the audio line.
     */
    private static void setDirection(SessionDescription sdp, String direction) throws SdpException {
        MediaDescription audio = (MediaDescription) sdp.getMediaDescriptions(false).get(0);
        audio.setAttribute(direction, null);
    }
}

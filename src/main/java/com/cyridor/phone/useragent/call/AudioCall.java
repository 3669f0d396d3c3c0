/*
 * Holds the state of one SIP call: its status, dialog, callee, SDP body and media session.
 * setStatus turns each status change into a dialog state and reports new dialog states and some
 * events to the user agent's listener, but only once a dialog has been set. sendBusy and
 * sendRequestTerminated answer the INVITE held by the dialog's last server transaction, so they
 * need a dialog first. The media session starts as an RTP session and can be replaced through
 * setMediaSession.
 */
package com.cyridor.phone.useragent.call;

import com.cyridor.phone.media.MediaSession;
import com.cyridor.phone.media.RTPMediaSession;
import com.cyridor.phone.useragent.MessageListener;
import com.cyridor.phone.useragent.ProtocolProvider;
import com.cyridor.phone.useragent.UserAgent;

import gov.nist.javax.sip.stack.SIPDialog;
import gov.nist.javax.sip.stack.SIPDialogErrorEvent;
import gov.nist.javax.sip.stack.SIPDialogEventListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sdp.SessionDescription;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.ServerTransaction;
import javax.sip.address.URI;
import javax.sip.header.CallInfoHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class AudioCall implements Call, SIPDialogEventListener
{
	
	UserAgent mUserAgent;

	private int callStatus = 0;

	private String callee = null;

	private Dialog dialog = null;

	private URI url = null;

	private SessionDescription sdpBody = null;
		
	private MediaSession mediaSession = null;
	
	
	
	/**
	 * Last dialog state reported to the listener; -1 until the first report, so the first mapped
	 * state always differs and gets reported.
	 */
	int mDialogState = -1;

	boolean unreportedChange = false;
	

	static final Logger logger = Logger.getLogger(AudioCall.class.getName());

	/**
	 * Creating the RTP session here means getMediaSession returns a session before any is set.
	 */
	public AudioCall(UserAgent ua)
	{
		mUserAgent = ua;
		mediaSession = new RTPMediaSession(ua);
	}
	

	@Override
	public int getStatus()
	{
		return callStatus;
	}

	@Override
	public void setStatus(int callStatus)
	{
		// Setting the same status again changes nothing and reports nothing.
		boolean newstate = (this.callStatus != callStatus);
		
		this.callStatus = callStatus;
		SIPDialog sipDialog = (SIPDialog) dialog;
		// The status is stored even without a dialog, but nothing is reported then; setting that
		// same status again later will not report it either.
		if (newstate && sipDialog != null )
		{
			// Starts from the previous state, so a status missing from the switch below keeps the
			// old dialog state.
			int newDialogState = mDialogState;
			
			if (newstate)
			{
				switch (callStatus)
				{
					case ON_HOLD:
						newDialogState = DialogState._CONFIRMED;
						break;
					case IN_A_CALL:
						newDialogState = DialogState._CONFIRMED;
						break;
					case TRYING:
					case RINGING:
						newDialogState = DialogState._EARLY;
						break;
					case INCOMING_CALL:
						newDialogState=DialogState._EARLY;
						break;
					case TERMINATED:
						newDialogState = DialogState._TERMINATED;
						break;
					case TEMPORARY_UNAVAILABLE:
					case CANCEL:
					case TRANSFERRING:
					case BUSY:
						newDialogState=DialogState._TERMINATED; 
						break;
				}
				
				// A dialog state is reported only when it changes: TRYING then RINGING both map to
				// _EARLY, so only the first of them is reported.
				if ( newDialogState != mDialogState)
				{
					//report
					mDialogState = newDialogState;
					mUserAgent.mUserAgentListener.dialogStateChange(sipDialog.getCallId().getCallId(), mDialogState);
				}
			
			
			
				// Only TRYING, BUSY and INCOMING_CALL raise a listener event, each with the
				// request of the dialog's last transaction; TRYING is reported as ringing.
				switch (callStatus)
				{
					case TRYING:
						mUserAgent.mUserAgentListener.ringing(sipDialog.getLastTransaction().getRequest(), dialog.getCallId().getCallId());
						break;
					case BUSY:
						mUserAgent.mUserAgentListener.remoteBusy(sipDialog.getLastTransaction().getRequest(), dialog.getCallId().getCallId());
					break;
					
					case INCOMING_CALL:
						mUserAgent.mUserAgentListener.incomingCall(sipDialog.getLastTransaction().getRequest(), dialog.getCallId().getCallId());
						break;
				}
				logger.fine(dialog.getCallId() + " status: " + getStatusString(callStatus));				
			}
		}	
	}

	@Override
	public Dialog getDialog()
	{
		return dialog;
	}

	@Override
	public void setDialog(Dialog dialog)
	{
		this.dialog = dialog;
	}

	public MediaSession getMediaSession()
	{
		return mediaSession;
	}

	/**
	 * The SDP session ID is copied only when the old session has type 1 and an ID above zero. The
	 * old session is closed only after the ID has been read, and then it is replaced.
	 */
	public void setMediaSession(MediaSession newMediaSession)
	{
		long sessionID = -1;
		if (mediaSession != null)
		{
			// carry the SDP session ID of an RTP session over to the new session
			if ( mediaSession.getSessionType() == 1)
			{ 
				RTPMediaSession oldRTPMediaSession =(RTPMediaSession)mediaSession;		
				sessionID = oldRTPMediaSession.getSDPSessionID();
				if ( sessionID > 0)
					((RTPMediaSession)newMediaSession).setSDPSessionID(sessionID);
			}
			if ( mediaSession.isOpen())
			{
				mediaSession.close();
			}
		}
		mediaSession = newMediaSession;
	}

	public SessionDescription getSdpBody()
	{
		return sdpBody;
	}

	public void setSdpBody(SessionDescription sdpBody)
	{
		this.sdpBody = sdpBody;
	}

	@Override
	public String getCallee()
	{
		return callee;
	}

	/**
	 * Strips angle brackets and trims the ends only: "Bob <sip:bob@host>" becomes "Bob
	 * sip:bob@host", keeping the inner spaces. The callee must not be null.
	 */
	@Override
	public void setCallee(String callee)
	{
		this.callee = callee;
		this.callee = this.callee.replace('<', ' ');
		this.callee = this.callee.replace('>', ' ');
		this.callee = this.callee.trim();
	}

	public URI getURL()
	{
		return url;
	}

	public void setURL(URI url)
	{
		this.url = url;
	}

	/**
	 * Dialog errors are only logged; call status and dialog state stay as they are.
	 */
	@Override
	public void dialogErrorEvent(SIPDialogErrorEvent event)
	{
		logger.fine("dialog error");
	}
	
	/**
	 * Returns an empty string for codes outside the Call constants, such as the initial status 0.
	 */
	public static String getStatusString(int statusCode)
	{
		switch (statusCode)
		{
			case Call.TRYING:
				return "TRYING";
			case Call.RINGING:
				return "RINGING";
			case Call.ON_HOLD:
				return "ON_HOLD"	;
			case Call.TEMPORARY_UNAVAILABLE:
				return "TEMPORARY_UNAVAILABLE";
			case Call.TERMINATED:
				return "TERMINATED";
			case Call.BUSY:
				return "BUSY";
			case Call.CANCEL:
				return "CANCEL";
			case Call.IN_A_CALL:
				return "IN_A_CALL";
			case Call.TRANSFERRING:
				return "TRANSFERRING";
			case Call.INCOMING_CALL:
				return "INCOMING_CALL";
			default:
				return "";
		}
	}
	
	/**
	 * Sends 486 Busy Here, but only on a server dialog whose last transaction's original request
	 * is an INVITE; any other method returns silently. Send failures are logged, not thrown.
	 */
	public void sendBusy()
	{
		SIPDialog sipDialog = (SIPDialog) getDialog();
		if ( !sipDialog.isServer())
		{
			logger.warning("Problem, this is a client transaction");
			return;
		}
		Request request = sipDialog.getLastTransaction().getOriginalRequest();
		if ( !request.getMethod ( ). equalsIgnoreCase( Request.INVITE))
			return;
		ServerTransaction sTrans = (ServerTransaction)sipDialog.getLastTransaction();
		
		try {
			ProtocolProvider sipProvider = mUserAgent.sipProvider;
			MessageListener msgListener = sipProvider.messageListener;
			Response resp = sipProvider.getMessageFactory().createResponse(Response.BUSY_HERE, request);

			// A Call-Info header is added only when the configuration has an httpBusy URI.
			if ( msgListener.getConfiguration().httpBusy!=null )
			{
		        CallInfoHeader callInfoHeader = sipProvider.getHeaderFactory().createCallInfoHeader
		        (sipProvider.getAddressFactory().createURI(msgListener.getConfiguration().httpBusy));
		        resp.addHeader(callInfoHeader);
			}

			sTrans.sendResponse(resp);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Failed to send the BUSY response ", e);
		}		
	}
	/**
	 * Sends 487 Request Terminated for the pending INVITE. Unlike sendBusy, it logs a warning when
	 * the request is not an INVITE.
	 */
	public void sendRequestTerminated()
	{
		SIPDialog sDialog = (SIPDialog) getDialog();
		if ( !sDialog.isServer())
		{
			logger.warning("Problem, this is a client transaction");
			return;
		}
		Request request = sDialog.getLastTransaction().getOriginalRequest();
		if ( !request.getMethod ( ). equalsIgnoreCase( Request.INVITE))
		{
			logger.warning("Can't termiate non invite");
			return;
		}
		
		ServerTransaction sTrans = (ServerTransaction)sDialog.getLastTransaction();
		
		ProtocolProvider sipProvider = mUserAgent.sipProvider;
		try {
			Response resp = sipProvider.getMessageFactory().createResponse(Response.REQUEST_TERMINATED, request);
			sTrans.sendResponse(resp);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Failed to send the Request Terminated response ", e);
		}
		
	}
	
}

/*
 * Callbacks through which the user agent reports call events, dialog state, errors and its own
 * status to the application. Call events and errors carry the SIP Call-ID that identifies the
 * call.
 */
package com.cyridor.phone.useragent;

import javax.sip.message.Request;
import javax.sip.message.Response;

public interface UserAgentListener
{     
	void incomingCall(Request request, String callId);
	/**
	 * The state passed here is a javax.sip DialogState integer such as DialogState._EARLY, as sent
	 * from AudioCall.setStatus.
	 */
	void dialogStateChange(String callId, int state);
	void ringing(Request request, String callId);
	void calleePickup(Response response, String callId);
	void remoteBusy(Request request, String callId);
	void remoteHangup(Request request, String callId);
	void callEnded(String callId);
	
	void error(Response response, String callId);	
	void fatalError(String description);

	void userAgentStateChange(boolean active);
	void userAgentProgressChange(int state);
	
	void setUserAgentOptions(Response response, String callId);
}

/*
 * Turns user agent callbacks into named JSON events for a subclass. Each callback builds a
 * JSONObject and passes it to handleMessage together with a "phone…" event name. Most events carry
 * the call id under "callId". Some also carry the SIP request or response, converted by
 * Utils.sipToJSON. fatalError and remoteBusy produce no event, so a subclass only has to implement
 * handleMessage.
 */
package com.cyridor.phone.client;

import com.cyridor.phone.Utils;
import com.cyridor.phone.useragent.UserAgentListener;

import javax.sip.message.Request;
import javax.sip.message.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AgentMessageHandler implements UserAgentListener {

    /**
     * Receives every forwarded event. The data always has "callId" except for the two user agent
     * state events, which carry "state" or "progress" instead.
     */
    public abstract void handleMessage(String method, JSONObject data);

    /**
     * Produces no event, so subclasses never see fatal errors through handleMessage.
     */
    @Override
    public void fatalError(String msg) {
    }

    @Override
    public void incomingCall(Request request, String call_id) {
        try {
            JSONObject data = new JSONObject();

            data.put("callId", call_id);
            data.put("request", Utils.sipToJSON(request));
            // If building the payload throws a JSONException, the empty catch drops the event and
            // handleMessage is not called; every other callback here does the same.
            this.handleMessage("phoneIncomingCall", data);
        } catch (JSONException ex) {
        }
    }

    @Override
    public void remoteHangup(Request request, String call_id) {
        try {
            JSONObject data = new JSONObject();

            data.put("callId", call_id);
            // Only the call id is forwarded; the hangup request itself is not included.
            this.handleMessage("phoneRemoteHangup", data);
        } catch (JSONException ex) {
        }
    }

    @Override
    public void callEnded(String call_id) {
        try {
            JSONObject data = new JSONObject();
            data.put("callId", call_id);
            this.handleMessage("phoneCallEnded", data);
        } catch (JSONException ex) {
        }
    }

    @Override
    public void ringing(Request request, String call_id) {
        try {
            JSONObject data = new JSONObject();

            data.put("request", Utils.sipToJSON(request));
            data.put("callId", call_id);
            this.handleMessage("phoneRinging", data);
        } catch (JSONException ex) {
        }
    }

    /**
     * Produces no event.
     */
    @Override
    public void remoteBusy(Request request, String callId) {

    }

    @Override
    public void calleePickup(Response response, String call_id) {
        try {
            JSONObject data = new JSONObject();

            data.put("response", Utils.sipToJSON(response));
            data.put("callId", call_id);

            this.handleMessage("phoneCalleePickup", data);

        } catch (JSONException ex) {
        }
    }

    @Override
    public void error(Response response, String call_id) {
        try {
            JSONObject data = new JSONObject();
            data.put("callId", call_id);
            // Only the call id is sent; the error response is not put into the payload.
            this.handleMessage("phoneError", data);
        } catch (JSONException ex) {
        }
    }

    @Override
    public void dialogStateChange(String call_id, int state) {
        try {
            JSONObject data = new JSONObject();
            data.put("callId", call_id);
            // The dialog state goes out as the raw int received from the caller.
            data.put("state", state);
            this.handleMessage("phoneDialogStateChange", data);
        } catch (JSONException ex) {
        }
    }

    @Override
    public void userAgentStateChange(boolean state) {
        try {
            JSONObject data = new JSONObject();
            data.put("state", state);
            this.handleMessage("phoneUserAgentStateChange", data);
        } catch (JSONException ex) {
        }
    }

    @Override
    public void userAgentProgressChange(int state) {
        try {
            JSONObject data = new JSONObject();
            // The int parameter is sent under the key "progress", not "state".
            data.put("progress", state);
            this.handleMessage("phoneUserAgentProgressChange", data);
        } catch (JSONException ex) {
        }
    }

    /**
     * The Call-ID of the OPTIONS response goes out under "callId", as a call's does.
     */
    @Override
    public void setUserAgentOptions(Response options, String callId) {
        try {
            JSONObject data = new JSONObject();
            data.put("callId", callId);
            data.put("options", Utils.sipToJSON(options));
            this.handleMessage("phoneUserAgentOptions", data);
        } catch (JSONException ex) {
        }
    }

}

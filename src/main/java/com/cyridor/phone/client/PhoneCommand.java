/*
 * Holds one command and its reply as a mutable record. fromJSON fills it from a message, a handler
 * reads method and data and may set responseData, and toJSON writes it back under the same keys.
 * Method lists the accepted method names, which LocalClient resolves with Method.valueOf.
 */
package com.cyridor.phone.client;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneCommand {

    public String method;
    public JSONObject data;
    public String callback;
    public String userData;
    public JSONObject responseData;
    public int channelId = 0;

    public static enum Method {

        register, unregister, accept_call, accept_call_on_hold, 
        reject_call, terminate_call, invite_call, call_on_hold, 
        call_off_hold, trasfer_call, get_mixers, set_mixer, get_interfaces, 
        set_gain, send_log
    }

    public void fromJSON(JSONObject jsonObject) throws JSONException {
        // Only "method" is required: getString throws JSONException if it is missing, while the
        // opt calls return null or "" instead.
        this.method = jsonObject.getString("method");
        this.data = jsonObject.optJSONObject("data");
        this.callback = jsonObject.optString("callback");
        this.userData = jsonObject.optString("userdata");
        this.responseData = jsonObject.optJSONObject("response_data");
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();

        obj.put("method", this.method);
        obj.put("data", this.data);
        obj.putOpt("callback", this.callback);
        obj.putOpt("userdata", this.userData);
        obj.putOpt("response_data", this.responseData);

        return obj;
    }

}

/*
 * Decodes each text message as a JSON envelope holding a string "type" and an object "msg", then
 * hands both to subclasses through handleMessage. makeJsonMsg builds the same envelope for
 * sending, so both directions use one format.
 */
package com.cyridor.phone.client.remote;

import com.cyridor.phone.server.WebSocketServerHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonDataHandler implements DataHandler {
	@Override
	public void handleData(String data, int channelId) {
        try {
            JSONObject json = new JSONObject(data);
            // A missing or wrongly typed "type" or "msg" field throws JSONException, so that
            // message is logged and dropped without reaching handleMessage.
            handleMessage(json.getString("type"), json.getJSONObject("msg"), channelId);
        } catch (JSONException ex) {
            Logger.getLogger(JsonDataHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public abstract void handleMessage(String type, JSONObject msg,int channelId);
    
    public abstract void onChannelRegister(int channelId, WebSocketServerHandler channelHandler);
    public abstract void onChannelUnregister(int channelId);
    
    public static JSONObject makeJsonMsg(String type, JSONObject jsonData) throws JSONException {
        JSONObject jsonMsg = new JSONObject();
        jsonMsg.put("type", type);
        jsonMsg.put("msg", jsonData);
        return jsonMsg;
    }
    
}

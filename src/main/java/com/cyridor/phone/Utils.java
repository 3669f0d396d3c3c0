package com.cyridor.phone;

import java.nio.charset.StandardCharsets;
import java.util.ListIterator;

import javax.sip.header.Header;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.json.JSONObject;

public class Utils {

    /**
     * Gives method and uri, then headers and body as in messageToJSON.
     */
    public static JSONObject sipToJSON(Request request) {
        JSONObject json = messageToJSON(request);
        json.put("method", request.getMethod());
        json.put("uri", request.getRequestURI().toString());
        return json;
    }

    /**
     * Gives status and reason, then headers and body as in messageToJSON.
     */
    public static JSONObject sipToJSON(Response response) {
        JSONObject json = messageToJSON(response);
        json.put("status", response.getStatusCode());
        json.put("reason", response.getReasonPhrase());
        return json;
    }

    /**
     * "headers" maps each header name to its value, e.g. "Call-ID" to "a84b4c76e66710". A header
     * that occurs more than once, such as Via, maps to an array of its values in message order.
     * "body" holds the content as UTF-8 text and is absent when there is none.
     */
    static JSONObject messageToJSON(Message message) {
        JSONObject json = new JSONObject();
        JSONObject headers = new JSONObject();
        ListIterator names = message.getHeaderNames();
        while (names.hasNext()) {
            String name = (String) names.next();
            ListIterator values = message.getHeaders(name);
            while (values.hasNext()) {
                // Header.toString() is "Name: value\r\n".
                String text = ((Header) values.next()).toString();
                headers.accumulate(name, text.substring(text.indexOf(':') + 1).trim());
            }
        }
        json.put("headers", headers);
        byte[] body = message.getRawContent();
        if (body != null && body.length > 0) {
            json.put("body", new String(body, StandardCharsets.UTF_8));
        }
        return json;
    }
}

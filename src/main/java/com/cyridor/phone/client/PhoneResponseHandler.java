package com.cyridor.phone.client;

/**
 * LocalClient calls this once per command, even when the command failed or was skipped.
 */
public interface PhoneResponseHandler {

    /**
     * Receives a command after it has been handled, with any response data.
     *
     * @param response the handled command
     */
    public void handleResponse(PhoneCommand response);

}

package com.cyridor.phone.client;

/**
 * Handles phone commands and relays user agent events to registered
 * listeners.
 */
public interface PhoneClient {

    public void handleCommand(PhoneCommand request);

    public void addListener(AgentMessageHandler listener);

    /**
     * In LocalClient, removing the last listener closes the shared user agent.
     */
    public void removeListener(AgentMessageHandler listener);
}

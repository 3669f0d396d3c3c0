package com.cyridor.phone.useragent;

import com.cyridor.phone.sip.OptionsProcessor;
import com.cyridor.phone.sip.RegisterProcessor;
import com.cyridor.phone.useragent.call.CallManager;

import java.util.logging.Logger;

import javax.sip.address.SipURI;

/**
 * One SIP account: owns the protocol provider, the message listener with its stack, the method
 * processors and the calls.
 */
public class UserAgent {

    static final Logger logger = Logger.getLogger(UserAgent.class.getName());

    public UserAgentListener mUserAgentListener;
    public ProtocolProvider sipProvider;
    public RegisterProcessor mRegisterHandler;

    private final Configuration config;
    private final MessageListener messageListener;
    private final CallManager callManager = new CallManager();

    public UserAgent(Configuration config, UserAgentListener listener) {
        this.config = config;
        this.mUserAgentListener = listener;
        this.sipProvider = new ProtocolProvider(config);
        this.messageListener = new MessageListener(this, config, listener);
        this.sipProvider.messageListener = this.messageListener;
        this.messageListener.start(this.sipProvider);
        this.mRegisterHandler = new RegisterProcessor(this);
        new OptionsProcessor(this.sipProvider);
    }

    public Configuration getConfig() {
        return this.config;
    }

    public CallManager getCallManager() {
        return this.callManager;
    }

    public MessageListener getMessageListener() {
        return this.messageListener;
    }

    public SipURI getUserURI() {
        return this.messageListener.getUserSipURI();
    }

    public boolean isRegistered() {
        return this.mRegisterHandler.registerStatus.isRegistered();
    }

    public void unregister() {
        this.mRegisterHandler.unRegister();
    }

    /**
     * Stops the register timers once queued REGISTERs have gone out, then stops the stack (its
     * listening point and timers) and drops it from the SipFactory, which would otherwise hand
     * the stopped stack of the same name to the next agent.
     */
    public void close() {
        this.mRegisterHandler.close();
        this.messageListener.sipStack.stop();
        MessageListener.sipFactory.resetFactory();
    }

    // ---- calls (issue 5) ----

    public boolean canOpenNewCall() {
        return true;
    }

    public void closeAllActiveCalls() {
    }

    public void call(String uri) {
    }

    public void answerCall(String callId) {
    }

    public void answerCallOnHold(String callId) {
    }

    public void sendBusy(String callId) {
    }

    public void terminateCall(String callId) {
    }

    public void sendInviteOnHold(String callId) {
    }

    public void sendInviteOffHold(String callId) {
    }

    public void sendRefer(String callId, String user, String domain, int port) {
    }
}

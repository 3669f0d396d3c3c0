package com.cyridor.phone.useragent;

import com.cyridor.phone.sip.AckProcessor;
import com.cyridor.phone.sip.ByeProcessor;
import com.cyridor.phone.sip.CancelProcessor;
import com.cyridor.phone.sip.InviteProcessor;
import com.cyridor.phone.sip.NotifyProcessor;
import com.cyridor.phone.sip.OptionsProcessor;
import com.cyridor.phone.sip.ReferProcessor;
import com.cyridor.phone.sip.RegisterProcessor;
import com.cyridor.phone.useragent.call.AudioCall;
import com.cyridor.phone.useragent.call.Call;
import com.cyridor.phone.useragent.call.CallManager;

import gov.nist.javax.sip.stack.SIPDialog;

import java.util.logging.Logger;

import javax.sip.DialogState;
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
        createCallProcessors();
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

    private InviteProcessor mInviteProcessor;
    private ByeProcessor mByeProcessor;
    private CancelProcessor mCancelProcessor;
    private ReferProcessor mReferProcessor;

    /**
     * Creates the processors of the call methods; each registers itself with the message listener.
     */
    private void createCallProcessors() {
        mInviteProcessor = new InviteProcessor(this);
        new AckProcessor(this);
        mByeProcessor = new ByeProcessor(this);
        mCancelProcessor = new CancelProcessor(this);
        mReferProcessor = new ReferProcessor(this);
        new NotifyProcessor(this);
    }

    /**
     * False while a call is being set up or established; calls only ringing here don't count.
     */
    public boolean canOpenNewCall() {
        for (AudioCall ac : callManager.getAllActiveCalls()) {
            if (ac.getStatus() != Call.INCOMING_CALL) {
                return false;
            }
        }
        return true;
    }

    public void closeAllActiveCalls() {
        for (AudioCall ac : callManager.getAllActiveCalls()) {
            terminateCall(ac.getDialog().getCallId().getCallId());
        }
    }

    /**
     * Calls the SIP URI, e.g. "sip:200@pbx".
     */
    public void call(String uri) {
        mInviteProcessor.sendInvite(uri);
    }

    public void answerCall(String callId) {
        AudioCall ac = callManager.findAudioCall(callId);
        if (ac != null && ac.getStatus() == Call.INCOMING_CALL) {
            mInviteProcessor.answer(ac, false);
        }
    }

    public void answerCallOnHold(String callId) {
        AudioCall ac = callManager.findAudioCall(callId);
        if (ac != null && ac.getStatus() == Call.INCOMING_CALL) {
            mInviteProcessor.answer(ac, true);
        }
    }

    /**
     * Refuses an incoming call with 486 Busy Here and ends it.
     */
    public void sendBusy(String callId) {
        AudioCall ac = callManager.findAudioCall(callId);
        if (ac != null && ac.getStatus() == Call.INCOMING_CALL) {
            ac.sendBusy();
            callManager.removeAudioCall(ac);
            mUserAgentListener.callEnded(callId);
        }
    }

    /**
     * Ends the call: BYE once the dialog is confirmed, otherwise 487 for an incoming call and
     * CANCEL for an outgoing one.
     */
    public void terminateCall(String callId) {
        AudioCall ac = callManager.findAudioCall(callId);
        if (ac == null) {
            return;
        }
        if (ac.getDialog().getState() == DialogState.CONFIRMED) {
            mByeProcessor.sendBye(ac);
        } else if (((SIPDialog) ac.getDialog()).isServer()) {
            ac.sendRequestTerminated();
        } else {
            mCancelProcessor.sendCancel(ac);
        }
        callManager.removeAudioCall(ac);
        mUserAgentListener.callEnded(callId);
    }

    public void sendInviteOnHold(String callId) {
        AudioCall ac = callManager.findAudioCall(callId);
        if (ac != null) {
            mInviteProcessor.sendReInvite(ac, true);
        }
    }

    public void sendInviteOffHold(String callId) {
        AudioCall ac = callManager.findAudioCall(callId);
        if (ac != null) {
            mInviteProcessor.sendReInvite(ac, false);
        }
    }

    /**
     * Transfers the call to sip:user@domain:port.
     */
    public void sendRefer(String callId, String user, String domain, int port) {
        AudioCall ac = callManager.findAudioCall(callId);
        if (ac != null) {
            mReferProcessor.sendRefer(ac, "sip:" + user + "@" + domain + ":" + port);
        }
    }
}

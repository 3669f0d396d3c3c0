/*
 * Keeps one UserAgent registered with its SIP registrar. REGISTER requests, challenge retries and
 * OPTIONS keep-alives are all posted to a shared static RunnableThrottler, which init() must start
 * before anything is posted. The registrar's 200 OK supplies the expiry that arms a timer to
 * register again shortly before it runs out. Entering the registered state starts the optional
 * periodic OPTIONS requests. Progress and registered state are kept in registerStatus and echoed
 * to the user agent's listener; CSeq and Call-ID persist across REGISTERs until unRegister resets
 * them.
 */
package com.cyridor.phone.sip;

import com.cyridor.phone.RunnableThrottler;
import com.cyridor.phone.useragent.ProtocolProvider;
import com.cyridor.phone.useragent.RegisterStatus;
import com.cyridor.phone.useragent.UserAgent;

import java.text.ParseException;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionUnavailableException;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * For REGISTER Request
 *
 */
public class RegisterProcessor extends MethodProcessor {
    static final Logger logger = Logger.getLogger(RegisterProcessor.class.getName());

    UserAgent mUserAgent;
    ProtocolProvider sipProvider;
    
    /**
     * Public so other code can read progress and registered state; within this class it changes
     * only through setRegisterProgress and setRegistered.
     */
    public RegisterStatus registerStatus = new RegisterStatus();
    
    /**
     * Used when the config has no register_expires; a configured value below MIN_EXPIRES_SECS is
     * raised to it, e.g. 10 becomes 30.
     */
    public static final int DEFAULT_EXPIRES_SECS = 350;
    public static final int MIN_EXPIRES_SECS = 30;
    
    /**
     * Zero disables the OPTIONS keep-alive; any other configured value is raised to at least
     * MIN_OPTIONS_PERIOD_SECS, so 5 or even -5 becomes 30.
     */
    public static final int DEFAULT_OPTIONS_PERIOD_SECS = 0;
    public static final int MIN_OPTIONS_PERIOD_SECS = 30;

    
    private int EXPIRES_SECS = DEFAULT_EXPIRES_SECS;
    /**
     * Seconds subtracted from the granted expiry when scheduling the next REGISTER.
     */
    private int EXPIRES_MARGIN_SECS = 5;
    private int OPTIONS_PERIOD_SECS = DEFAULT_OPTIONS_PERIOD_SECS;
    
    /**
     * Incremented before each REGISTER, so the first one after creation or unRegister carries CSeq
     * 1; challenge retries move it past the retry's number.
     */
    private long mCSeq = 0;	
    /**
     * Null until the first REGISTER; that request's generated Call-ID is then reused by every
     * later REGISTER.
     */
    private String mCallId = null;
    
    private Timer timer;
    
    
    /**
     * Static, so all instances share one rate limit on what they send.
     */
    static RunnableThrottler sThrottler;
    
    /**
     * Synchronized so concurrent callers cannot start two throttlers; a throttler that has stopped
     * running is replaced by a fresh one.
     */
    public static synchronized void init() {
        if (sThrottler == null || !sThrottler.isRunning()) {
            sThrottler = new RunnableThrottler(333); // limit to 3 REGISTER requests / sec
            sThrottler.start();
        }
        
    }
    
    public RegisterProcessor(UserAgent userAgent) {
        mUserAgent = userAgent;
        this.sipProvider = userAgent.sipProvider;
        sipProvider.messageListener.registerMethodProcessor("REGISTER", this);
        
        // Config is read once here; later changes to register_expires or options_period take
        // effect only in a new instance.
        this.EXPIRES_SECS = mUserAgent.getConfig().getJsonConfig().optInt("register_expires", DEFAULT_EXPIRES_SECS);
        this.EXPIRES_SECS = Math.max(MIN_EXPIRES_SECS, this.EXPIRES_SECS);

        this.OPTIONS_PERIOD_SECS = mUserAgent.getConfig().getJsonConfig().optInt("options_period", DEFAULT_OPTIONS_PERIOD_SECS);
        if (this.OPTIONS_PERIOD_SECS != 0)
            this.OPTIONS_PERIOD_SECS = Math.max(MIN_OPTIONS_PERIOD_SECS, this.OPTIONS_PERIOD_SECS);
    }

    public void register() {
        sendRegister(EXPIRES_SECS);
    }
    
    /**
     * Active calls are closed before the expiry-0 REGISTER is queued; the timers are cancelled on
     * the calling thread, and clearing CSeq and Call-ID makes the next registration start fresh.
     */
    public void unRegister() {
        mUserAgent.closeAllActiveCalls();
        sendRegister(0);
        cancelReRegisterTimer();
        stopOptionsKeepAlive();
        
        mCSeq  = 0;	
        mCallId = null;
    }
    
    /**
     * Waits until what is already queued on the throttler (an unregister's REGISTER) has run, then
     * stops both timers and clears the user agent and provider, so this instance cannot send
     * again.
     */
    public void close() {
        CountDownLatch queued = new CountDownLatch(1);
        sThrottler.post(queued::countDown);
        try {
            // The wait is capped at five seconds; on timeout or interrupt, close continues anyway.
            queued.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
        }
        cancelReRegisterTimer();
        stopOptionsKeepAlive();
        
        mUserAgent  = null;	
        sipProvider = null;        
    }
    
    /**
     * Builds the registrar URI from the configured domain and proxy port, with no user part;
     * returns null if the domain cannot be parsed.
     */
    private SipURI createProxyURI() {
        try {
            SipURI proxyURI = sipProvider.getAddressFactory().createSipURI(null, mUserAgent.getConfig().domain);
            proxyURI.setPort(mUserAgent.getConfig().proxyPort);
            return proxyURI;
        } catch (ParseException pe) {
                    pe.printStackTrace();
                    return null;
        }		
    }
    
    /**
     * Only queues the work: the CSeq increment, request building and sending all happen later on
     * the throttler's thread, not the caller's.
     */
    public void sendRegister(final int expires) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                /* Send REGISTER Request */
                mCSeq++;
                
                SipURI userURI = mUserAgent.getUserURI();
                Request request = sipProvider.getMessageFactory().createRequest("REGISTER", userURI);

                // The request URI is replaced by the registrar URI built from config.
                request.setRequestURI(createProxyURI());
                try {
                    // Update the REGISTER Expire header
                    ContactHeader contact = (ContactHeader) request.getHeader("Contact");
                    // The requested lifetime travels in the Contact's expires parameter; for an
                    // unregister an Expires header of 0 is added below as well.
                    contact.setExpires(expires);
                    request.setHeader(contact);

                    CSeqHeader cseq = sipProvider.getHeaderFactory().createCSeqHeader(mCSeq, "REGISTER");
                    request.setHeader(cseq);

                    if (mCallId == null) {
                        CallIdHeader callID = (CallIdHeader) request.getHeader("Call-ID");
                        mCallId = callID.getCallId();
                    } else {
                        CallIdHeader callID = (CallIdHeader) request.getHeader("Call-ID");
                        callID.setCallId(mCallId);
                        request.setHeader(callID);
                    }

                    request.addHeader(sipProvider.getAllowHeader());

                    logger.info(request.toString());

                    // State changes before sending: an unregister reports unregistering, marks the
                    // agent unregistered and stops re-registration even if the send then fails.
                    if (expires == 0) {
                        ExpiresHeader expiresHeader = sipProvider.getHeaderFactory().createExpiresHeader(0);
                        request.setHeader(expiresHeader);
                        setRegisterProgress(RegisterStatus.PROGRESS_UNREGISTERING);
                        setRegistered(false);
                        cancelReRegisterTimer();
                    }
                    else {
                        setRegisterProgress(RegisterStatus.PROGRESS_REGISTERING);
                    }

                    ClientTransaction regTrans = mUserAgent.getMessageListener().sipProvider.getNewClientTransaction(request);
                    regTrans.sendRequest();
                } 
                catch (TransactionUnavailableException ex) {
                    // Only this failure changes progress; the other exceptions are just logged,
                    // leaving progress at registering or unregistering.
                    setRegisterProgress(RegisterStatus.CANNOT_REACH_THE_SERVER);
                    logger.log(Level.WARNING,"Could not create a register transaction!\nCheck that the Registrar address is correct!",ex);
                }
                catch (SipException ex) {
                    logger.log(Level.WARNING,"Could not send out the register request! ",ex);
                } catch (InvalidArgumentException ia_ex) {
                    logger.log(Level.WARNING,"Failed to create an expires header for the REGISTER request ",ia_ex);
                } catch (ParseException p_ex) {
                    logger.log(Level.WARNING,"Failed to parse for REGISTER request ",p_ex);
                }   
            }
        };
        sThrottler.post(runnable);
    }
        
    /**
     * cancelReRegisterTimer and setReRegisterTimer share the instance lock, so a cancel and a
     * reschedule from different threads cannot interleave.
     */
    private synchronized void cancelReRegisterTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            logger.info("canceled existing register timer");
        }
    }
    
    private synchronized void setReRegisterTimer(int expires) {
        cancelReRegisterTimer();
        if (expires > 0) {
            timer = new Timer();
            // For example an expiry of 350 schedules the next REGISTER after 345 s (345000 ms); an
            // expiry of 3 gives max(-2, 0) = 0, so it fires at once.
            int delay = Math.max(expires - EXPIRES_MARGIN_SECS, 0);
            logger.info("scheduling new register in "+delay+" s");
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    logger.info("running timer invoked register");
                    // Queues a fresh REGISTER, whose 200 OK, handled in processRegisterOK,
                    // schedules the next one.
                    register();
                }
            },delay*1000); /* milliseconds */
        }
    }
        
    /**
     * Non-null exactly while a keep-alive schedule is active.
     */
    Timer mOptionsTimer = null;

    private void startOptionsKeepAlive() {
        stopOptionsKeepAlive();
        if (OPTIONS_PERIOD_SECS > 0) {
            mOptionsTimer = new Timer();

            // The first OPTIONS goes out after one full period and then repeats every period; a
            // period of 60 s gives a 60000 ms delay and interval.
            mOptionsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendOptionsRequest();
                }
            },OPTIONS_PERIOD_SECS*1000,OPTIONS_PERIOD_SECS*1000); /* milliseconds */
        }            
    }
    
    /**
     * Queued on the throttler like REGISTERs; a send failure is logged and the next timer tick
     * simply tries again.
     */
    private void sendOptionsRequest() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Request request = sipProvider.getMessageFactory().createRequest("OPTIONS", mUserAgent.getUserURI());
                    request.setRequestURI(createProxyURI());
                    
                    ClientTransaction regTrans = mUserAgent.getMessageListener().sipProvider.getNewClientTransaction(request);
                    regTrans.sendRequest();                    
                } catch (SipException ex) {
                    Logger.getLogger(RegisterProcessor.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        sThrottler.post(runnable);
    }
    
    private synchronized void stopOptionsKeepAlive() {
        if (mOptionsTimer != null) {
            mOptionsTimer.cancel();
            mOptionsTimer = null;
        }
    }

    /**
     * registerStatus is updated even after close has cleared mUserAgent; only the listener call
     * and the keep-alive handling are skipped then.
     */
    private void setRegistered(boolean registered) {
        registerStatus.setRegistered(registered);

        if (mUserAgent == null)
            return;
        
        mUserAgent.mUserAgentListener.userAgentStateChange(registered);

        if (registered) {
            // Guarded so the 200 OK of each periodic re-register does not restart the keep-alive
            // schedule.
            if (mOptionsTimer == null)
                startOptionsKeepAlive();
        }
        else {
            stopOptionsKeepAlive();
        }
    }
    
    private void setRegisterProgress(int progress) {
        registerStatus.setProgress(progress);
        mUserAgent.mUserAgentListener.userAgentProgressChange(progress);
    }
    
    /**
     * Processes a received response.
     *
     * @param responseEvent the response that we need to process.
     * @return false for a transactionless response, true otherwise.
     */
    @Override
    public boolean processResponse(ResponseEvent responseEvent) {
        
        ClientTransaction clientTransaction = responseEvent.getClientTransaction();
        Response response = responseEvent.getResponse();
        logger.info("received response : " + response);
        

        if (clientTransaction == null) {
            logger.info("ignoring a transactionless response");
            return false;
        }
        
        String method = ((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getMethod();
    
        // Any other status, such as a 403 or a 5xx, changes nothing here and still returns true.
        switch (response.getStatusCode()) {
        case Response.PROXY_AUTHENTICATION_REQUIRED:
        case Response.UNAUTHORIZED:
            //Resolve authentication challenge and resend the request
            processAuthenticationChallenge(clientTransaction, response);
            break;
        case Response.OK:
            processRegisterOK(clientTransaction, response);
            break;
        case Response.TRYING:
            //trying ... so what?
            if (method.equals("REGISTER")) {
                
            }
            break;
        
       }
    
        return true;        
    }
	    	
    /**
     * Process a timeout of a sent request
     *
     * @param timeoutEvent - the timeout response that we need to process
     */
    @Override
    public boolean processTimeout(TimeoutEvent timeoutEvent) {        
        // A timeout while unregistering keeps that progress value; any other timeout reports the
        // server as unreachable, and either way the agent counts as unregistered.
        if (registerStatus.getProgress() != RegisterStatus.PROGRESS_UNREGISTERING) {
            setRegisterProgress(RegisterStatus.CANNOT_REACH_THE_SERVER);
        }
        setRegistered(false);
        
        return true;
    }
    
    /**
     * Process a register reply.
     *
     * @param clientTransaction the transaction that the response arrived on
     * @param registerOK the response we received
     */
    public void processRegisterOK(ClientTransaction clientTransaction, Response registerOK) {
        // Cancelled first so that only a schedule derived from this response remains.
        cancelReRegisterTimer();

        int expiresSecs = 0;

        // A positive Expires header wins; otherwise the lifetime comes from our own Contact in the
        // response. E.g. Expires 0 with a matching Contact expires=300 gives 300.
        ExpiresHeader expires = registerOK.getExpires();
        if (expires != null && expires.getExpires() > 0) {
            expiresSecs = expires.getExpires();
        }
        else { // track by own contact
            ContactHeader responseContact = getMostLikelyContact(clientTransaction,registerOK);
            if (responseContact != null && responseContact.getExpires() > 0)
                expiresSecs = responseContact.getExpires();
        }
        
        // Zero means the registrar granted no lifetime; this is reported as unregistered with
        // authentication-failed progress and no re-register timer.
        if (expiresSecs > 0) {
            setRegistered(true);
            setReRegisterTimer(expiresSecs);
        }
        else {
            setRegistered(false); 
            setRegisterProgress(RegisterStatus.PROGRESS_AUTHENTICATION_FAILED);
        }
    }
    
    /**
     * Chooses the Contact that matches the request's Contact and has the largest expiry, or null
     * if none match: the others are bindings of other devices.
     */
    private ContactHeader getMostLikelyContact(ClientTransaction clientTransaction, Response registerOK) {
        ContactHeader requestContact = (ContactHeader)clientTransaction.getRequest().getHeader("Contact");
        
        ListIterator itContact = registerOK.getHeaders(ContactHeader.NAME);
        ContactHeader requestBestContact = null;
        ContactHeader curContact = null;
        
        while (itContact.hasNext()) {
            curContact = (ContactHeader)itContact.next();
            requestBestContact = getBetterContact(curContact,requestBestContact,requestContact);
        }
            
        return requestBestContact;
    }
    
    /**
     * Returns newContact only when it matches the request Contact and has a strictly larger expiry
     * than prevContact, so on a tie the earlier contact is kept.
     */
    private ContactHeader getBetterContact(ContactHeader newContact,ContactHeader prevContact,ContactHeader requestContact) {
        boolean matches = false;
        
        Address newAddress = newContact.getAddress();
        Address requestAddress = requestContact.getAddress();
        if (newAddress.getURI().equals(requestAddress.getURI())) {
            matches = true;
        }
        else if (newAddress.getURI().isSipURI() && requestAddress.getURI().isSipURI()) {
            SipURI sipURI = (SipURI)newAddress.getURI();
            SipURI requestSipURI = (SipURI)requestAddress.getURI();
            // Fallback when the URIs differ as a whole, for example in parameters: port, host and
            // user must match, and two absent users count as equal.
            if (sipURI.getPort() == requestSipURI.getPort() 
                    && sipURI.getHost().equals(requestSipURI.getHost())
                    && Objects.equals(sipURI.getUser(), requestSipURI.getUser())) {
                matches = true;
            }
        }
            
        if (matches) {
            if (prevContact == null || newContact.getExpires() > prevContact.getExpires())
                return newContact;
        }
        
        return prevContact;
    }
    
    /**
     * Answers an authentication challenge and resends the request.
     * @param clientTransaction - the transaction that the challenge has arrived on.
     * @param response the challenge response.
     */
    private void processAuthenticationChallenge(ClientTransaction clientTransaction, Response response) {
        /* will run these on a background thread */
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    ClientTransaction retryTran = mUserAgent.sipProvider.getSipSecurityManager()
                            .handleChallenge(response, clientTransaction, mUserAgent.getMessageListener().sipProvider);
                    
                    if (retryTran == null) {
                        /* something failed */
                        setRegisterProgress(RegisterStatus.PROGRESS_AUTHENTICATION_FAILED);
                        return;
                    }
                    // Keeps CSeq increasing past the retry: if the retry carries CSeq 2, mCSeq
                    // becomes 3, and the next REGISTER, which increments first, uses 4.
                    updateRegisterSequenceNumber(retryTran);

                    Request request = retryTran.getRequest();
                    logger.info(request.toString());

                    retryTran.sendRequest();
                } catch (Exception exc) {
                    logger.log(Level.WARNING, "failed to answer the challenge", exc);
                    setRegisterProgress(RegisterStatus.PROGRESS_AUTHENTICATION_FAILED);
                }                
            }
        };
        // Challenge answers share the throttler with REGISTERs, so they count against the same
        // rate limit.
        sThrottler.post(runnable);        
    }
        
    
    private void updateRegisterSequenceNumber(ClientTransaction lastClientTran) {
        Request req = lastClientTran.getRequest();
        CSeqHeader cSeqHeader = (CSeqHeader) req.getHeader(CSeqHeader.NAME);
        long sequenceNumber = cSeqHeader.getSeqNumber();
        mCSeq = sequenceNumber + 1;
    }    
    
    
}

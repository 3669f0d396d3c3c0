package com.cyridor.phone.sip;

import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.TimeoutEvent;

/**
 * Base of the processors that MessageListener hands the events of their SIP method to. Each
 * method returns whether the event was handled; the listener stops at the first processor that
 * returns true. Nothing is handled by default.
 */
public abstract class MethodProcessor {

    public boolean processRequest(RequestEvent requestEvent) {
        return false;
    }

    public boolean processResponse(ResponseEvent responseEvent) {
        return false;
    }

    public boolean processTimeout(TimeoutEvent timeoutEvent) {
        return false;
    }
}

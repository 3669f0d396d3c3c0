/*
 * Fans a single UserAgentListener out to many: each callback method loops over the list and calls
 * the same method with the same arguments on each listener. No callback catches anything, so a
 * listener that throws stops the listeners after it from getting that callback, and the exception
 * goes back to the caller.
 */
package com.cyridor.phone;

import com.cyridor.phone.useragent.UserAgentListener;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Passes each callback on to every listener added and not yet removed, in the order they were
 * added. Callbacks come from SIP stack threads while listeners come and go, so each callback walks
 * a snapshot of the list.
 */
public class UserAgentListenerRelay implements UserAgentListener {

    /**
     * The copy-on-write list makes each add or remove copy the array, while a running loop keeps
     * the array it started with, so a listener added during a callback misses that callback and a
     * removed one may still get it.
     */
    final CopyOnWriteArrayList<UserAgentListener> listeners = new CopyOnWriteArrayList<UserAgentListener>();

    public void addListener(UserAgentListener listener) {
        // Nothing prevents duplicates: a listener added twice gets every callback twice.
        listeners.add(listener);
    }

    public void removeListener(UserAgentListener listener) {
        // Removes only the first matching entry; removing a listener that is not there changes
        // nothing.
        listeners.remove(listener);
    }

    @Override
    public void incomingCall(Request request, String callId) {
        // The loop iterates over the array as it stood at this point.
        for (UserAgentListener listener : listeners) {
            listener.incomingCall(request, callId);
        }
    }

    @Override
    public void dialogStateChange(String callId, int state) {
        for (UserAgentListener listener : listeners) {
            listener.dialogStateChange(callId, state);
        }
    }

    @Override
    public void ringing(Request request, String callId) {
        for (UserAgentListener listener : listeners) {
            listener.ringing(request, callId);
        }
    }

    @Override
    public void calleePickup(Response response, String callId) {
        for (UserAgentListener listener : listeners) {
            listener.calleePickup(response, callId);
        }
    }

    @Override
    public void remoteBusy(Request request, String callId) {
        for (UserAgentListener listener : listeners) {
            listener.remoteBusy(request, callId);
        }
    }

    @Override
    public void remoteHangup(Request request, String callId) {
        for (UserAgentListener listener : listeners) {
            listener.remoteHangup(request, callId);
        }
    }

    @Override
    public void callEnded(String callId) {
        for (UserAgentListener listener : listeners) {
            listener.callEnded(callId);
        }
    }

    @Override
    public void error(Response response, String callId) {
        for (UserAgentListener listener : listeners) {
            listener.error(response, callId);
        }
    }

    /**
     * Relayed like the others; the relay itself takes no action on a fatal error.
     */
    @Override
    public void fatalError(String description) {
        for (UserAgentListener listener : listeners) {
            listener.fatalError(description);
        }
    }

    @Override
    public void userAgentStateChange(boolean active) {
        for (UserAgentListener listener : listeners) {
            listener.userAgentStateChange(active);
        }
    }

    /**
     * The state number is passed on unchanged; the relay does not interpret it.
     */
    @Override
    public void userAgentProgressChange(int state) {
        for (UserAgentListener listener : listeners) {
            listener.userAgentProgressChange(state);
        }
    }

    @Override
    public void setUserAgentOptions(Response response, String callId) {
        for (UserAgentListener listener : listeners) {
            listener.setUserAgentOptions(response, callId);
        }
    }
}

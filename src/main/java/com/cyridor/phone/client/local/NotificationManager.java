/*
 * Rings for incoming calls by reacting to user agent events. Dialog state, user agent state and
 * progress changes all call refresh, which starts a RingerThread when ringing should begin and
 * stops it when it should end. All other callbacks are ignored. At most one ringer thread exists
 * per manager, and LocalClient calls stop when it closes the user agent.
 */
package com.cyridor.phone.client.local;

import com.cyridor.phone.useragent.UserAgent;
import com.cyridor.phone.useragent.UserAgentListener;
import com.cyridor.phone.useragent.call.Call;

import java.applet.Applet;
import java.applet.AudioClip;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Plays the ring sound while hasCallInState(Call.INCOMING_CALL) holds and a new call can still be
 * opened. The decision is re-evaluated on dialog and user agent state changes.
 */
public class NotificationManager implements UserAgentListener {

    static final Logger logger = Logger.getLogger(NotificationManager.class.getName());

    UserAgent userAgent;
    AudioClip mRingClip;
    /**
     * Non-null exactly while ringing. refresh relies on this to avoid starting a second thread or
     * stopping a stopped one.
     */
    RingerThread mRingerThread;

    void stop() {
        if (mRingerThread != null) {
            mRingerThread.stopRinger();
            mRingerThread = null;
        }
    }

    @Override
    public void fatalError(String msg) {
    }

    @Override
    public void incomingCall(Request request, String callId) {
    }

    @Override
    public void remoteHangup(Request request, String callId) {
    }

    @Override
    public void ringing(Request request, String callId) {

    }

    @Override
    public void calleePickup(Response response, String callId) {
    }

    @Override
    public void callEnded(String callId) {
    }

    @Override
    public void error(Response response, String callId) {
    }

    @Override
    public void dialogStateChange(String callId, int state) {
        refresh();
    }

    @Override
    public void userAgentStateChange(boolean state) {
        refresh();
    }

    @Override
    public void userAgentProgressChange(int state) {
        refresh();
    }

    @Override
    public void setUserAgentOptions(Response options, String callId) {

    }

    @Override
    public void remoteBusy(Request request, String callId) {

    }

    class RingerThread extends Thread {

        /**
         * Volatile so that the ringer thread sees a stop requested from another thread.
         */
        public volatile boolean mStop = false;
        int mInterval;
        AudioClip mAudioClip;

        public void stopRinger() {
            mStop = true;
            // Stopping the clip ends the sound at once instead of letting the current play finish.
            mAudioClip.stop();
        }

        public RingerThread(AudioClip clip, int interval) {
            mInterval = interval;
            mAudioClip = clip;
        }

        @Override
        public void run() {
            // Starting at 0 makes the first pass play at once. After that the clip restarts once
            // more than mInterval ms have passed, checked every 200 ms. With 4000 ms that is at 0,
            // about 4000–4200 ms, and so on, and a stop takes effect within about 200 ms.
            long nextStart = 0;
            while (!mStop) {
                long now = System.currentTimeMillis();
                if (now > nextStart) {
                    mAudioClip.play();
                    nextStart = now + mInterval;
                }
                try {
                    sleep(200);
                } catch (InterruptedException ex) {
                    // An interrupt is only logged; the loop keeps running until mStop is set.
                    Logger.getLogger(NotificationManager.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    public NotificationManager(UserAgent userAgent) {
        this.userAgent = userAgent;
        try {
            // Loads the clip from the classpath. If loading throws, the exception is ignored and
            // mRingClip stays null.
            mRingClip = Applet.newAudioClip(getClass().getResource("/resource/ring.wav"));
        } catch (Exception ex) {
        }
    }

    void refresh() {
        boolean incoming = false;
        boolean inCall = false;

        if (userAgent != null) {
            incoming = userAgent.getCallManager().hasCallInState(Call.INCOMING_CALL);
            // Counts as in a call whenever the user agent cannot open another call.
            inCall = !userAgent.canOpenNewCall();
        }

        // Rings only when a call is in INCOMING_CALL and a new call could still be opened. If
        // either flips, the next refresh stops the ringer.
        boolean playRinger = incoming && !inCall;

        if (playRinger && mRingerThread == null) {
            logger.fine("Start ringing");
            // A new thread is created each time, because a stopped thread cannot be restarted.
            mRingerThread = new RingerThread(mRingClip, 4000);
            mRingerThread.start();
        } else if (!playRinger && mRingerThread != null) {
            logger.fine("Stop ringing");
            mRingerThread.stopRinger();
            mRingerThread = null;
        }
    }
}

/*
 * Runs a console audio session from command-line options: main walks the arguments through
 * parseArg, which sets static gain, codec, mixer indexes or a playback file. It then either
 * replays the given file until the player stops running, or opens an RTP media session to
 * localhost port 10000 and blocks indefinitely. Arguments must be parsed first, since both
 * branches read the static fields that parseArg fills.
 */
package dalmelia;

import com.cyridor.phone.media.RTPMediaSession;
import com.cyridor.phone.media.RtpPlayback;
import com.cyridor.phone.media.manager.SoundManager;
import com.cyridor.phone.rtp.RFC3551;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A simple console phone. Codec audio routed to/from
 * local socket port 10000.
 */
public class DalmeLia {

    static final Logger logger = Logger.getLogger(DalmeLia.class.getName());
    
    /**
     * Returns the index of the next argument to read: a recognised option with a usable value
     * consumes two slots, anything else consumes one. For example, args {"gain","150","codec","8"}
     * gives 2 from index 0, then 4 from index 2.
     */
    private static int parseArg( String args[], int arg ) {
        int next = arg+1;
        String nextString = null;
        if( next < args.length) {
            nextString = args[next];
        }
        String command = args[arg];
        try {
            if( command.equals("gain")) {
                if( nextString != null) {
                    mGain = Integer.parseInt(nextString);
                    logger.info("set mic gain to "+nextString);
                    return next + 1;
                }
            }
            else if( command.equals("codec")) {
                // With no value after codec, inmix or outmix, Integer.parseInt(null) throws
                // NumberFormatException, which is logged below and the option is skipped.
                mCodec = Integer.parseInt(nextString);
                logger.info("set codec to "+nextString);
                return next + 1;
            }
            else if( command.equals("inmix")) {
                SoundManager.INPUT_MIXER_INDEX = Integer.parseInt(nextString);
                logger.info("set input mixer to "+nextString);
                return next + 1;
            }
            else if( command.equals("outmix")) {
                SoundManager.OUTPUT_MIXER_INDEX = Integer.parseInt(nextString);
                logger.info("set output mixer to "+nextString);
                return next + 1;
            }
            else if( command.equals("play")) {
                if( nextString != null) {
                    mPlaybackFile = nextString;
                    return next + 1;
                }
            }
        }
        catch( NumberFormatException ex ) {
            logger.info("failed to parse "+command+" "+nextString);
        }
        // Reached for unknown words, for gain or play without a value, and after failed parses, so
        // the loop in main still advances by one.
        return next;
    }

    /**
     * Percent value that main divides by 100, so the default 100 gives an input gain of 1.0 and
     * 150 gives 1.5.
     */
    static int mGain = 100;
    static int mCodec = RFC3551.PAYLOAD_TYPE_PCMA;
    static String mPlaybackFile;
    static RtpPlayback mRtpPlayback;

    
    public static void main( String args[] ) {

        // parse args
        int arg = 0;
        while( arg < args.length ) {
            arg = parseArg(args, arg);
        }
        
        RTPMediaSession mediaSession = null;

        if( mPlaybackFile != null ) {

            // play a session file, then exit
            mRtpPlayback = new RtpPlayback();
            mRtpPlayback.startMediaSession(mPlaybackFile);
            // Polls the player's running flag every 50 ms; the gain and codec options are not
            // applied on this path.
            while( mRtpPlayback.mRunning ) {
                try {
                    Thread.sleep(50);
                }
                catch( InterruptedException ex) {
                    // ignore
                }
            }
            
        } else {

            // set input gain
            SoundManager.INPUT_GAIN = (float)mGain / 100.f;
            
            // start a session
            mediaSession = new RTPMediaSession(null);
            mediaSession.remoteAudioPort = mediaSession.prepareRtpSession("localhost", 10000);
            mediaSession.remoteAddress = "localhost";
            mediaSession.negotiatedAudioCodec = mCodec;
            mediaSession.startMediaSession();
            
            // wait (forever) for a notify() that never comes
            Object obj = new Object();
            synchronized( obj ) {
                try {
                    // No code here calls notify on this local object, so the thread stays here
                    // until it is interrupted, keeping the session open.
                    obj.wait();
                } catch (InterruptedException ex) {
                    Logger.getLogger(DalmeLia.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            
            mediaSession.close();
        }
 
        
    }
}

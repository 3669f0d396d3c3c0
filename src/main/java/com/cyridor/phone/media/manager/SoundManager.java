/*
 * Holds audio device settings and opens lines. Static fields hold the selected mixer indexes, the
 * input gain that SampleFilter reads, and the shared 8 kHz, 16-bit, signed, mono, little-endian
 * format. The singleton opens capture and playback lines on the selected mixer, falls back to a
 * system line when that mixer lacks the format, and can set a port's input volume.
 */
package com.cyridor.phone.media.manager;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.CompoundControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class SoundManager {

    public final static String MEDIA_DIR = "media";
    /**
     * These indexes point into AudioSystem.getMixerInfo(), and an out-of-range value falls back to
     * index 0.
     */
    public static int OUTPUT_MIXER_INDEX = 0;
    public static int INPUT_MIXER_INDEX = 0;
    public static float INPUT_GAIN = 1.0f;
    final static Logger logger = Logger.getLogger(
            SoundManager.class.getName());
    /**
     * At 8000 samples per second and 2 bytes per sample, this format carries 16000 bytes per
     * second.
     */
    public static final AudioFormat audioFormat = new AudioFormat(
            8000.0f, 16, 1, true, false);
    public static final DataLine.Info targetInfo =
            new DataLine.Info(TargetDataLine.class, SoundManager.audioFormat);
    public static final DataLine.Info sourceInfo =
            new DataLine.Info(SourceDataLine.class, SoundManager.audioFormat);
    static SoundManager instance = new SoundManager();

    private SoundManager() {
    }

    public static SoundManager getInstance() {
        return instance;
    }

    private void mixerTest() {

        Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
        for (int i = 0; i < mixerInfo.length; i++) {
            Mixer.Info info = mixerInfo[i];
            logger.fine("mixer: " + i + " = " + info.getName()
                    + ", " + info.getDescription());

            try {

                Mixer mixer = AudioSystem.getMixer(info);
                Port lineIn = (Port) mixer.getLine(Port.Info.HEADPHONE);
                lineIn.open();
                FloatControl volCtrl = (FloatControl) lineIn.getControl(FloatControl.Type.VOLUME);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Failed trying to find LINE_IN VOLUME control", e);
            }
        }
    }

    public synchronized Mixer.Info getOutputMixerInfo() {
        Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
        // With no mixers at all, mixerInfo[0] throws ArrayIndexOutOfBoundsException.
        int outputMixerIndex = (OUTPUT_MIXER_INDEX < mixerInfo.length)
                ? OUTPUT_MIXER_INDEX : 0;
        return mixerInfo[outputMixerIndex];
    }

    public synchronized TargetDataLine openTargetDataLine() {
        TargetDataLine targetDataLine = null;

        Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
        // With no mixers, null is returned without trying a system line.
        if (mixerInfo.length > 0) {
            int inputMixerIndex = (INPUT_MIXER_INDEX < mixerInfo.length)
                    ? INPUT_MIXER_INDEX : 0;
            Mixer targetMixer = AudioSystem.getMixer(mixerInfo[inputMixerIndex]);
            try {
                // The selected mixer is used when it supports the format; otherwise
                // AudioSystem.getLine picks any matching line.
                if (targetMixer.getTargetLineInfo(targetInfo).length > 0) {
                    targetDataLine = (TargetDataLine) targetMixer.getLine(targetInfo);
                } else {
                    targetDataLine = (TargetDataLine) AudioSystem.getLine(targetInfo);
                }
                // The line is opened but not started, so the caller must call start, as
                // CaptureManager does.
                targetDataLine.open(audioFormat);
            } catch (Exception e) {
                // Any failure, such as an unsupported format or a busy device, is logged and
                // yields null, which callers treat as no device.
                logger.log(Level.SEVERE, "target line unavailable: "
                        + targetInfo.toString(), e);
                targetDataLine = null;
            }
        }
        return targetDataLine;
    }

    public synchronized SourceDataLine openSourceDataLine() {
        SourceDataLine sourceDataLine = null;
        Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
        if (mixerInfo.length > 0) {
            int outputMixerIndex = (OUTPUT_MIXER_INDEX < mixerInfo.length)
                    ? OUTPUT_MIXER_INDEX : 0;
            Mixer sourceMixer = AudioSystem.getMixer(mixerInfo[outputMixerIndex]);
            try {
                // The selection and fallback here mirror openTargetDataLine, using the output
                // index and source lines.
                if (sourceMixer.getSourceLineInfo(sourceInfo).length > 0) {
                    sourceDataLine = (SourceDataLine) sourceMixer.getLine(sourceInfo);
                } else {
                    sourceDataLine = (SourceDataLine) AudioSystem.getLine(sourceInfo);
                }
                sourceDataLine.open(audioFormat);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "source line unavailable: "
                        + sourceMixer.toString(), e);
                sourceDataLine = null;
            }
        }




        return sourceDataLine;
    }

    /**
     * Sets a port's input volume. LINE_IN is preferred over MICROPHONE, and the method returns
     * early if the mixer offers neither. The sensitivity is divided by 100, so 75 becomes 0.75.
     */
    public void setDeviceSensitivity(int sensitivity, Mixer.Info info) {
        Mixer mixer = AudioSystem.getMixer(info);
        Port lineIn = null;
        try {
            if (mixer.isLineSupported(Port.Info.LINE_IN)) {
                lineIn = (Port) mixer.getLine(Port.Info.LINE_IN);
                lineIn.open();
            } else if (mixer.isLineSupported(Port.Info.MICROPHONE)) {
                lineIn = (Port) mixer.getLine(Port.Info.MICROPHONE);
                lineIn.open();
            } else {
                logger.info("Unable to get Input Port");
                return;
            }

            lineIn.getControls();
            if (lineIn.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                logger.info("master gain supported");
            }

            // If the first control is not a CompoundControl, or there are no controls, the cast or
            // index fails and the exception is logged as a warning below.
            CompoundControl cc = (CompoundControl) lineIn.getControls()[0];

            Control[] memberControls = cc.getMemberControls();
            for (Control c : memberControls) {
                if (c instanceof FloatControl) {
                    logger.fine("BEFORE LINE_IN VOL = "
                            + ((FloatControl) c).getValue());
                    ((FloatControl) c).setValue(sensitivity / 100.0f);
                    logger.fine("AFTER LINE_IN VOL = "
                            + ((FloatControl) c).getValue());
                }
            }



        } catch (Exception e) {
            logger.log(Level.WARNING, "failed to set device sensitivity", e);
        } finally {
            if (lineIn != null) {
                // The port is closed here on every path after it was opened, including after an
                // exception.
                lineIn.close();
            }
        }
    }
}

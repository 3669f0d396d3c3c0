/*
 * Applies a fixed-point gain to little-endian 16-bit PCM bytes and returns the result as shorts.
 * Each call first re-reads the shared SoundManager.INPUT_GAIN, so a gain change takes effect on
 * the next buffer.
 */
package com.cyridor.phone.media.codec;

import com.cyridor.phone.media.manager.SoundManager;

public class SampleFilter {

    float mGain = 1.0f;
    int mFactor = 1024;

    public SampleFilter(float gain) {
        setGain(gain);

    }

    public void setGain(float gain) {
        mGain = gain;
        // The gain is stored in 1/1024 steps: a gain of 1.5 gives 1536, so a sample of 1000
        // becomes 1000*1536/1024 = 1500.
        mFactor = (int) (mGain * 1024);

    }

    private void refresh_() {
        if (mGain != SoundManager.INPUT_GAIN) {
            setGain(SoundManager.INPUT_GAIN);
        }
    }

    short[] getFilteredSamples(byte[] raw) {

        this.refresh_();
        // An odd trailing byte is ignored.
        short[] filtered = new short[raw.length / 2];

        int j = 0;
        for (int i = 0; i < filtered.length; i++) {
            // The low byte is masked and the high byte is sign-extended, which yields a signed
            // sample.
            int fsample = ((raw[j++]) & 0xFF) | (raw[j++] << 8);
            fsample = fsample * this.mFactor / 1024;
            short sample = (short) ((fsample > 32767) ? 32767
                    : ((fsample < -32767) ? -32767 : fsample));
            filtered[i] = sample;
        }

        return filtered;
    }
}

/*
 * Runs sound commands through LocalClient.handleCommand and reads the results. One test lists
 * mixers, which needs an ALSA configuration. The other shows that set_gain changes
 * SoundManager.INPUT_GAIN, which an already built PcmaEncoder applies to its next buffer.
 */
package com.cyridor.phone.client.local;

import static org.junit.Assert.*;

import com.cyridor.phone.client.PhoneCommand;
import com.cyridor.phone.media.codec.PcmaDecoder;
import com.cyridor.phone.media.codec.PcmaEncoder;
import com.cyridor.phone.media.manager.SoundManager;

import org.json.JSONObject;
import org.junit.Assume;
import org.junit.Test;

public class SoundCommandsTest {

    static JSONObject handle(String json) throws Exception {
        PhoneCommand command = new PhoneCommand();
        command.fromJSON(new JSONObject(json));
        // Each command runs on a new client, and the result is the responseData the command object
        // was given.
        new LocalClient(c -> { }).handleCommand(command);
        return command.responseData;
    }

    /**
     * Needs ALSA_CONFIG_PATH naming stubs/asound.conf, as the test run sets it.
     */
    @Test
    public void getMixersListsTheStandInForInputAndOutput() throws Exception {
        // Skipped rather than failed when the variable is not set.
        Assume.assumeNotNull(System.getenv("ALSA_CONFIG_PATH"));
        JSONObject mixers = handle("{\"method\":\"get_mixers\"}");
        assertEquals("[default]", mixers.getJSONArray("input").getJSONObject(0).getString("name").trim());
        assertEquals("[default]", mixers.getJSONArray("output").getJSONObject(0).getString("name").trim());
    }

    /**
     * An input gain set by command scales the next buffer an already running encoder takes.
     */
    @Test
    public void setGainScalesTheNextCapturedBuffer() throws Exception {
        PcmaEncoder encoder = new PcmaEncoder(null, null, null);
        byte[] frame = new byte[320];
        for (int i = 0; i < frame.length; i += 2) {
            // 160 samples of 8000, written low byte first as 16-bit PCM.
            frame[i] = (byte) 8000;
            frame[i + 1] = (byte) (8000 >> 8);
        }
        try {
            handle("{\"method\":\"set_gain\",\"data\":{\"type\":\"input\",\"value\":0.5}}");
            byte[] decoded = new PcmaDecoder().process(encoder.process(frame));
            // Half of 8000 is 4000, allowed off by 8 + 4000 / 32 = 133 for A-law quantisation.
            assertEquals(4000, (short) ((decoded[0] & 0xFF) | (decoded[1] << 8)), 8 + 4000 / 32);
        } finally {
            // The gain is static, so it is restored for other tests even when the assertion fails.
            SoundManager.INPUT_GAIN = 1.0f;
        }
    }
}

/*
 * Runs the DalmeLia console program in child JVMs, the way a user would. Environment variables
 * point its sound input and output at files in a temporary directory. runLoop makes one loop
 * recording, voice.rtp and loop.raw, that every test reads. The play tests then start further
 * processes on that recording and compare what they write. Every process is recorded so cleanUp
 * can kill any still running and delete the directory.
 */
package dalmelia;

import static org.junit.Assert.*;

import com.cyridor.phone.media.file.RTPFileHeader;
import com.cyridor.phone.media.file.RTPFileReader;
import com.cyridor.phone.rtp.RtpPacket;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the console phone as a user would, in child JVMs on the sound stand-in of stubs/asound.conf:
 * capture reads a 1 s 440 Hz tone file (silence after it), playback writes a raw file.
 */
public class DalmeLiaTest {

    static File dir;
    /**
     * 8000 samples make one second at the 8 kHz rate used throughout.
     */
    static short[] tone = new short[8000];
    static List<Process> processes = new ArrayList<Process>();

    static Process start(String playback, String... args) throws Exception {
        // Builds java -cp <this test classpath> dalmelia.DalmeLia followed by the given arguments.
        String[] command = new String[4 + args.length];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = DalmeLia.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // Running in the temporary directory makes relative names such as voice.rtp resolve there.
        // Output goes to a log named after the playback file, for example loop.raw.log.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, playback + ".log"));
        builder.environment().put("ALSA_CONFIG_PATH", new File("stubs/asound.conf").getAbsolutePath());
        builder.environment().put("PHONE_SOUND_IN", new File(dir, "tone.raw").getPath());
        builder.environment().put("PHONE_SOUND_OUT", new File(dir, playback).getPath());
        processes.add(builder.start());
        return processes.get(processes.size() - 1);
    }

    /**
     * Reads a file as 16-bit little-endian samples. The integer division drops an odd trailing
     * byte.
     */
    static short[] samples(String file) throws Exception {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(new File(dir, file).toPath()));
        short[] samples = new short[bytes.capacity() / 2];
        bytes.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /**
     * The loop as DalmeLia starts it with codec 0, run until it has recorded 2 s.
     */
    @BeforeClass
    public static void runLoop() throws Exception {
        // Without the sound configuration every test is skipped rather than failed.
        Assume.assumeTrue(new File("stubs/asound.conf").exists());
        dir = Files.createTempDirectory("dalmelia").toFile();
        ByteBuffer bytes = ByteBuffer.allocate(tone.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < tone.length; i++) {
            // A 440 Hz sine wave at amplitude 8000, sampled at 8000 Hz.
            tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            bytes.putShort(tone[i]);
        }
        Files.write(new File(dir, "tone.raw").toPath(), bytes.array());
        Process loop = start("loop.raw", "codec", "0");
        File voice = new File(dir, "voice.rtp");
        // Waits at most 300 × 50 ms = 15 s for voice.rtp to pass its 8-byte header plus 100
        // records of 174 bytes. 100 packets of 160 samples make the 2 s named above.
        for (int i = 0; i < 300 && voice.length() < 8 + 100 * 174; i++) {
            Thread.sleep(50);
        }
        // Waiting for the process to exit after destroy ensures it has finished writing before the
        // tests read its files.
        loop.destroy();
        loop.waitFor();
    }

    @AfterClass
    public static void cleanUp() {
        for (Process process : processes) {
            process.destroyForcibly();
        }
        if (dir != null) {
            for (File file : dir.listFiles()) {
                file.delete();
            }
            dir.delete();
        }
    }

    /**
     * The captured tone goes out as PCMU packets to localhost:10000, comes back to the playback
     * file within G.711 error, and voice.rtp records the packets in order.
     */
    @Test
    public void loopSendsCaptureAndRecordsIt() throws Exception {
        RTPFileReader reader = new RTPFileReader();
        reader.load(new File(dir, "voice.rtp").getPath());
        assertEquals(0, reader.mHeader.mCodec);
        List<RtpPacket> packets = reader.mPackets;
        assertTrue(packets.size() >= 100);
        // Each packet is compared with the one before it, so the first packet only supplies the
        // reference SSRC.
        for (int i = 1; i < packets.size(); i++) {
            assertEquals(0, packets.get(i).getPayloadType());
            assertEquals(160, packets.get(i).getPayload().length);
            assertEquals(packets.get(0).getSsrc(), packets.get(i).getSsrc());
            // The mask lets the sequence wrap, so 0xFFFF is followed by 0.
            assertEquals((packets.get(i - 1).getSequenceNumber() + 1) & 0xFFFF, packets.get(i).getSequenceNumber());
            // Each packet carries 160 samples, 20 ms at 8 kHz, and the mask lets the 32-bit
            // timestamp wrap.
            assertEquals((packets.get(i - 1).getTimestamp() + 160) & 0xFFFFFFFFL, packets.get(i).getTimestamp());
        }
        short[] played = samples("loop.raw");
        assertTrue(played.length >= tone.length);
        for (int i = 0; i < tone.length; i++) {
            // The allowed error grows with amplitude as G.711 error does. A sample of 8000 may be
            // off by 8 + 250 = 258.
            assertEquals("sample " + i, tone[i], played[i], 8 + Math.abs(tone[i]) / 32);
        }
    }

    /**
     * Playing the recording lasts as long as the recording, plays what the loop played, and ends.
     */
    @Test
    public void playReplaysRecordingAtItsPace() throws Exception {
        RTPFileReader reader = new RTPFileReader();
        reader.load(new File(dir, "voice.rtp").getPath());
        List<RtpPacket> packets = reader.mPackets;
        // Dividing by 8 turns samples into milliseconds at 8 kHz. For example, 100 packets span 99
        // × 160 = 15840 samples, which is 1980 ms.
        long millis = (packets.get(packets.size() - 1).getTimestamp() - packets.get(0).getTimestamp()) / 8;
        long begin = System.nanoTime();
        Process play = start("play.raw", "play", "voice.rtp");
        assertTrue(play.waitFor(millis + 10000, TimeUnit.MILLISECONDS));
        // Finishing more than 200 ms before the recording's span would mean playback was not
        // paced.
        assertTrue(System.nanoTime() - begin >= (millis - 200) * 1000000);
        short[] played = samples("loop.raw");
        short[] replayed = samples("play.raw");
        // Only the common length is compared, so the two files may differ in length.
        for (int i = 0; i < Math.min(played.length, replayed.length); i++) {
            assertEquals("sample " + i, played[i], replayed[i]);
        }
        // At least 160 samples must be played for every recorded packet.
        assertTrue(replayed.length >= packets.size() * 160);
    }

    @Test
    public void playOfFileWithNothingToPlayEnds() throws Exception {
        // A file that does not exist must make the process log the error and exit, not hang.
        Process play = start("none.raw", "play", "missing.rtp");
        assertTrue(play.waitFor(10, TimeUnit.SECONDS));
        String log = new String(Files.readAllBytes(new File(dir, "none.raw.log").toPath()));
        assertTrue(log, log.contains("couldn't load file: missing.rtp"));
        // a recording that ended before any packet came
        Files.write(new File(dir, "empty.rtp").toPath(), ByteBuffer.allocate(8).putInt(RTPFileHeader.MAGIC_1).putInt(0).array());
        assertTrue(start("empty.raw", "play", "empty.rtp").waitFor(10, TimeUnit.SECONDS));
    }
}

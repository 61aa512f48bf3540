/*
 * Checks speech output: startRead plays the speech and saves it, startSynthesize only saves it,
 * and the pause, resume, stop and error paths each send their events. startReading starts the host
 * with no microphone sound, creates the utility, registers every read event and applies
 * readConfig, in that order, so events sent as soon as a read starts already have listeners.
 * Results are found with awaitReply, which keeps the main looper running while it polls.
 */
package com.dorrobex.sdk.voiceRecognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadTest extends Hosted {
    private void startReading(String config) throws Exception {
        host.start(null);
        host.call("createUtility", "{\"android_appid\":\"demo\"}");
        for (String event : new String[] {"readBegin", "readProgress", "readPause", "readResumed", "readCancel", "readComplete"}) {
            host.call("addEventListener", "{\"name\":\"" + event + "\"}");
        }
        host.call("readConfig", "{\"config\":" + config + "}");
    }

    /** Whether some 16-bit sample from offset on is louder than quiet. */
    private static boolean loud(byte[] audio, int offset) {
        // Reads little-endian 16-bit samples as WAV stores them; an offset of 44 skips the
        // canonical WAV header, and an odd trailing byte is ignored.
        ByteBuffer samples = ByteBuffer.wrap(audio, offset, audio.length - offset).order(ByteOrder.LITTLE_ENDIAN);
        while (samples.remaining() >= 2) {
            // A single sample above 1000 in magnitude is enough to count the audio as loud.
            if (Math.abs(samples.getShort()) > 1000) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startReadPlaysAndSavesAWavAtTheConfiguredRate() throws Exception {
        startReading("{\"rate\":\"8000\"}");
        host.call("startRead", "{\"readString\":\"hello world\",\"audioFileName\":\"read.wav\"}");
        // Waits for the readComplete line holding "code", which is the one carrying the error
        // object; code 0 means success.
        JSONObject complete = new JSONObject(awaitReply("readComplete", "code", 20000));
        assertEquals(0, complete.getJSONObject("error").getInt("code"));
        assertEquals(1, replies("readBegin").size());
        // Only the last readProgress line is checked, and it must have reached 100.
        assertTrue(replies("readProgress").toString(), replies("readProgress").get(replies("readProgress").size() - 1).contains("\"progress\":100"));
        String path = complete.getJSONObject("readComplete").getString("audioFilePath");
        assertTrue(path, path.endsWith("/read.wav"));
        byte[] wav = Files.readAllBytes(Paths.get(path));
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // Bytes 24-27 of a canonical WAV header hold the sample rate, so this shows that
        // readConfig's rate of 8000 reached the file.
        assertEquals(8000, ByteBuffer.wrap(wav, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertTrue(loud(wav, 44));
    }

    @Test
    public void startSynthesizeSavesSamplesOnly() throws Exception {
        startReading("{}");
        host.call("startSynthesize", "{\"readString\":\"go forward ten meters\",\"audioFileName\":\"said.pcm\"}");
        JSONObject complete = new JSONObject(awaitReply("readComplete", "code", 20000));
        assertEquals(0, complete.getJSONObject("error").getInt("code"));
        byte[] pcm = Files.readAllBytes(Paths.get(complete.getJSONObject("readComplete").getString("audioFilePath")));
        // A .pcm name gets raw samples, so the file must not begin with a RIFF header, and
        // loudness is checked from byte 0.
        assertNotEquals("RIFF", new String(pcm, 0, 4, "US-ASCII"));
        assertTrue(loud(pcm, 0));
        // Synthesis plays nothing, so readBegin never fires.
        assertEquals(0, replies("readBegin").size());
    }

    @Test
    public void aNameOutsideTheCacheSynthesizesNothing() throws Exception {
        startReading("{}");
        // A name with ../ would point outside the cache directory; within 3 s the module must send
        // neither readComplete nor a startSynthesize reply.
        host.call("startSynthesize", "{\"readString\":\"go\",\"audioFileName\":\"../escaped.pcm\"}");
        host.pass(3000);
        assertEquals(0, replies("readComplete").size() + replies("startSynthesize").size());
    }

    @Test
    public void pauseResumeAndStopReportTheirEvents() throws Exception {
        startReading("{}");
        host.call("startRead", "{\"readString\":\"one two three four five six seven eight nine ten\"}");
        // Waits for readBegin so that pauseRead acts on playback that has really started.
        awaitReply("readBegin", "null", 20000);
        host.call("pauseRead", "{}");
        awaitReply("readPause", "null", 1000);
        host.call("isReading", "{}");
        host.call("resumeRead", "{}");
        awaitReply("readResumed", "null", 1000);
        host.call("stopRead", "{}");
        host.call("isReading", "{}");
        // isReading stays true while the read is paused and turns false right after stopRead.
        assertEquals(Arrays.asList("{\"reading\":true}", "{\"reading\":false}"), replies("isReading"));
        assertEquals(Arrays.asList("null"), replies("readCancel"));
        host.pass(1000);
        // A stopped read must not send readComplete later; a second of looper time gives a late
        // one the chance to show up.
        assertEquals(0, replies("readComplete").size());
    }

    @Test
    public void anEmptyTextCompletesWithAnError() throws Exception {
        startReading("{}");
        host.call("startRead", "{\"readString\":\"\"}");
        JSONObject error = new JSONObject(awaitReply("readComplete", "code", 10000)).getJSONObject("error");
        assertNotEquals(0, error.getInt("code"));
        // Empty text ends in a readComplete with a non-zero code, and playback never begins.
        assertFalse(replies("readBegin").size() > 0);
    }
}

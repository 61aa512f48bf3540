/*
 * Checks recognition fed by the host's microphone source. startRecognizing registers the result
 * listener it is given, plus onError and recognizeCancel, then configures, and only then starts,
 * so no event is sent before its listener exists. goforwardTwice gives two utterances with half a
 * second of silence between them, and the first two tests expect both to show up in one session's
 * results.
 */
package com.dorrobex.sdk.voiceRecognizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecognizeTest extends Hosted {
    private void startRecognizing(byte[] sound, String resultListener, String config, String start) throws Exception {
        host.start(sound);
        host.call("createUtility", "{\"android_appid\":\"demo\"}");
        host.call("addEventListener", resultListener);
        host.call("addEventListener", "{\"name\":\"onError\"}");
        host.call("addEventListener", "{\"name\":\"recognizeCancel\"}");
        host.call("recognizeConfig", "{\"config\":" + config + "}");
        host.call("recognizeStart", start);
    }

    @Test
    public void theResultJoinsEverySegmentAndTheAudioIsSaved() throws Exception {
        byte[] sound = goforwardTwice();
        startRecognizing(sound, "{\"name\":\"recognizeResult\"}",
                "{\"language\":\"en_us\",\"vadeos\":\"2000\"}", "{\"audioFileName\":\"heard.wav\"}");
        JSONObject result = new JSONObject(awaitReply("recognizeResult", "isLast", 30000)).getJSONObject("recognizeResult");
        // Splitting on "forward" gives 3 pieces only when the joined text holds the word twice,
        // once from each segment.
        assertEquals(result.toString(), 3, result.getString("result").split("forward").length);
        byte[] saved = Files.readAllBytes(Paths.get(result.getString("audioFilePath")));
        assertEquals("RIFF", new String(saved, 0, 4, "US-ASCII"));
        // The bytes after the 44-byte WAV header must equal what the microphone gave, so the saved
        // file is the raw recording.
        assertArrayEquals(sound, Arrays.copyOfRange(saved, 44, 44 + sound.length));
        // Without realTime, the whole session sends a single recognizeResult.
        assertEquals(1, replies("recognizeResult").size());
    }

    @Test
    public void realTimeSendsEachSegmentWithItsIsLast() throws Exception {
        startRecognizing(goforwardTwice(), "{\"name\":\"recognizeResult\",\"realTime\":true}",
                "{\"language\":\"en_us\",\"vadeos\":\"2000\"}", "{}");
        awaitReply("recognizeResult", "\"isLast\":true", 30000);
        List<String> results = replies("recognizeResult");
        // With realTime, each segment arrives on its own; the first is marked isLast false, and
        // the wait above already found the true one.
        assertEquals(results.toString(), 2, results.size());
        assertTrue(results.get(0), results.get(0).contains("\"isLast\":false") && results.get(0).contains("forward"));
        assertTrue(results.get(1), results.get(1).contains("forward"));
    }

    @Test
    public void silenceGivesTheNoSpeechErrorAndNoResult() throws Exception {
        // With no sound, the microphone gives only zeros, so no speech is heard and the session
        // must end through onError.
        startRecognizing(null, "{\"name\":\"recognizeResult\"}", "{\"vadbos\":\"1000\"}", "{}");
        JSONObject error = new JSONObject(awaitReply("onError", "code", 10000)).getJSONObject("error");
        assertEquals(10118, error.getInt("code"));
        host.pass(500);
        // Half a second lets the session wind down before the check that listening has stopped.
        host.call("recogizeListening", "{}");
        assertEquals(Arrays.asList("{\"listening\":false}"), replies("recogizeListening"));
        assertEquals(0, replies("recognizeResult").size());
    }

    @Test
    public void recognizeCancelSendsItsEventAndNoResult() throws Exception {
        startRecognizing(goforward(), "{\"name\":\"recognizeResult\"}", "{\"vadeos\":\"500\"}", "{}");
        host.pass(1000);
        host.call("recognizeCancel", "{}");
        // the event, then the call's own reply
        assertEquals(Arrays.asList("null", "{\"status\":true,\"msg\":\"\"}"), replies("recognizeCancel"));
        // Four seconds of looper time give a late result or error the chance to appear; after a
        // cancel, none may come.
        host.pass(4000);
        assertEquals(0, replies("recognizeResult").size() + replies("onError").size());
    }
}

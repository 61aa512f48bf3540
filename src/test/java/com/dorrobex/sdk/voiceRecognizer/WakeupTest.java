/*
 * Checks wake-word listening. The word file is read, goforward is heard, the matching keyword is
 * reported, and wakeupStop ends listening. configure creates the utility, registers the three
 * wakeup events and then applies the config, so all listeners exist before wakeupStart.
 */
package com.dorrobex.sdk.voiceRecognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WakeupTest extends Hosted {
    private void configure(String config) throws Exception {
        host.call("createUtility", "{\"android_appid\":\"demo\"}");
        for (String event : new String[] {"wakeupResult", "onEndOfWakeupSpeech", "onWakeupError"}) {
            host.call("addEventListener", "{\"name\":\"" + event + "\"}");
        }
        host.call("wakeupConfig", config);
    }

    @Test
    public void theWordFromAndroidWordPathWakesUntilStopped() throws Exception {
        host.start(goforward());
        File words = new File(host.module.getContext().getFilesDir(), "words.txt");
        Files.write(words.toPath(), "forward\n".getBytes("UTF-8"));
        // android_wordPath must take precedence, since wordPath names a file the test never
        // writes.
        configure("{\"android_wordPath\":\"fs://words.txt\",\"wordPath\":\"fs://missing.txt\"}");
        host.call("wakeupStart", "{}");
        // A msg of "0" marks a successful start, as the second test's non-zero check shows.
        assertEquals(Arrays.asList("{\"status\":true,\"msg\":\"0\"}"), replies("wakeupStart"));
        JSONObject hit = new JSONObject(awaitReply("wakeupResult", "keyword", 15000)).getJSONObject("wakeupResult");
        // forward is the first and only line of the word file, so its id is 0.
        assertEquals(0, hit.getInt("id"));
        assertEquals("forward", hit.getString("keyword"));
        host.call("wakeupStop", "{}");
        host.call("wakeupIsListening", "{}");
        // wakeupStop sends onEndOfWakeupSpeech once, and listening is off afterwards.
        assertEquals(Arrays.asList("null"), replies("onEndOfWakeupSpeech"));
        assertEquals(Arrays.asList("{\"listening\":false}"), replies("wakeupIsListening"));
    }

    @Test
    public void aMissingWordFileFailsWakeupStart() throws Exception {
        host.start(goforward());
        // An absolute path to a file that does not exist must make wakeupStart reply with a
        // non-zero msg and leave listening off.
        configure("{\"wordPath\":\"/nonexistent/words.txt\"}");
        host.call("wakeupStart", "{}");
        host.call("wakeupIsListening", "{}");
        assertNotEquals("0", new JSONObject(replies("wakeupStart").get(0)).getString("msg"));
        assertEquals(Arrays.asList("{\"listening\":false}"), replies("wakeupIsListening"));
    }
}

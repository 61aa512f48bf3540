package com.dorrobex.sdk.voiceRecognizer;

import static org.junit.Assert.fail;

import com.dorrobex.example.ExampleRun;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Runs the module as the example start joins it, and reads its replies. */
abstract class Hosted {
    final ExampleRun host = new ExampleRun();

    /** "go forward ten meters", 16 kHz 16-bit mono, from Debian's pocketsphinx-testdata. */
    static byte[] goforward() throws Exception {
        return Files.readAllBytes(Paths.get("/usr/share/pocketsphinx/test/data/goforward.raw"));
    }

    /** goforward twice, half a second apart. */
    static byte[] goforwardTwice() throws Exception {
        ByteArrayOutputStream sound = new ByteArrayOutputStream();
        sound.write(goforward());
        sound.write(new byte[16000]);
        sound.write(goforward());
        return sound.toByteArray();
    }

    /** The JSON of every reply to name (a call, or an event), in order. */
    List<String> replies(String name) {
        List<String> found = new ArrayList<String>();
        synchronized (host.replies) {
            for (String line : host.replies) {
                if (line.startsWith(name + " ")) {
                    found.add(line.substring(name.length() + 1));
                }
            }
        }
        return found;
    }

    /** Lets time pass until a reply to name holds text, and returns that reply's JSON. */
    String awaitReply(String name, String text, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            for (String reply : replies(name)) {
                if (reply.contains(text)) {
                    return reply;
                }
            }
            host.pass(50);
        }
        fail("no " + name + " reply holding " + text + " in " + host.replies);
        return null;
    }
}

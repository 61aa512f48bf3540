package com.dorrobex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dorrobex.sdk.voiceRecognizer.UzVoiceRecognizer;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The example start. It does the hybrid-app engine's part for the module and no more: an
 * Activity whose window is a UZWebView, the module made on it, and a calls file run line by
 * line. "method {json}" calls jsmethod_method with a UZModuleContext of those params; "wait MS"
 * lets that much time pass while the main looper runs; "$id" in params stands for the last id that
 * a reply gave, as a script keeps addHUD's id. Every reply is printed as one line: the
 * call's name (the event's name for addEventListener), then its JSON. The microphone hears the
 * -Dsound file (16 kHz 16-bit mono samples), then silence. At the end, the audio files that the
 * module saved in the app's cache are copied to target/example-audio, as Robolectric deletes them.
 *
 * mvn test -Dtest=ExampleRun -Dcalls=example/recognize.calls -Dsound=/usr/share/pocketsphinx/test/data/goforward.raw
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /** Every reply's printed line, in order. */
    public final List<String> replies = Collections.synchronizedList(new ArrayList<String>());
    public UZWebView window;
    public UzVoiceRecognizer module;
    private String lastId = "";

    /** Makes the window and the module; the microphone hears sound (none when null), then silence. */
    public void start(final byte[] sound) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        window = new UZWebView(activity);
        activity.setContentView(window);
        module = new UzVoiceRecognizer(window);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int heard = 0;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++) {
                    audioData[offsetInBytes + i] = sound != null && heard < sound.length ? sound[heard++] : 0;
                }
                return sizeInBytes;
            }
        });
    }

    /** Calls module.method(params) as a page's script does. */
    public void call(String method, String params) throws Exception {
        JSONObject json = new JSONObject(params.isEmpty() ? "{}" : params.replace("$id", lastId));
        final String name = method.equals("addEventListener") ? json.optString("name") : method;
        UZModuleContext context = new UZModuleContext(json, (reply, delete) -> {
            if (reply != null && reply.has("id")) {
                lastId = reply.optString("id");
            }
            String line = name + " " + reply;
            System.out.println(line);
            replies.add(line);
        });
        UzVoiceRecognizer.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
    }

    /** Lets ms pass while the main looper runs what is posted to it. */
    public void pass(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        String sound = System.getProperty("sound", "");
        start(sound.isEmpty() ? null : Files.readAllBytes(Paths.get(sound)));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] methodParams = line.trim().split("\\s+", 2);
            if (methodParams[0].isEmpty() || methodParams[0].startsWith("#")) {
                continue;
            }
            String params = methodParams.length > 1 ? methodParams[1] : "";
            if (methodParams[0].equals("wait")) {
                pass(Long.parseLong(params.trim()));
            } else {
                call(methodParams[0], params);
            }
        }
        File saved = new File("target/example-audio");
        saved.mkdirs();
        for (File file : module.getContext().getExternalCacheDir().listFiles()) {
            Files.copy(file.toPath(), new File(saved, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}

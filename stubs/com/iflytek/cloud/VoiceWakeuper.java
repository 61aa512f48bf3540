/*
 * Wake-up runs on the device. The phrases and any ivw_threshold values are written to a temporary
 * pocketsphinx keyword file. Each hit line that pocketsphinx prints becomes one JSON result.
 * Without keep_alive, the first hit ends listening.
 */
package com.iflytek.cloud;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the speech SDK's wakeuper, which no registry serves. Its wake-word resource
 * (ivw_res_path, see ResourceUtil) is a text file, one wake phrase a line in words of the US
 * English dictionary; the phrase on line i, from 0, is word id i. Debian's
 * pocketsphinx_continuous spots the phrases in its keyword mode.
 */
public class VoiceWakeuper extends SpeechEngine {
    /** The wake-word resource can't be read. */
    static final int ERROR_RESOURCE = 20996;
    /** A hit as pocketsphinx prints it with -time yes: phrase, start s, end s, confidence. */
    private static final Pattern HIT = Pattern.compile("(.+?)\\s+(\\d+\\.\\d+)\\s+(\\d+\\.\\d+)\\s+(\\S+)");

    private static VoiceWakeuper sWakeuper;
    private Wakeup mSession;

    private VoiceWakeuper(Context context, InitListener listener) {
        super(context, listener);
    }

    /** Makes the one wakeuper; listener may be null. */
    public static VoiceWakeuper createWakeuper(Context context, InitListener listener) {
        sWakeuper = new VoiceWakeuper(context, listener);
        return sWakeuper;
    }

    public static VoiceWakeuper getWakeuper() {
        return sWakeuper;
    }

    public int startListening(WakeuperListener listener) {
        if (isListening()) {
            return ERROR_BUSY;
        }
        List<String> phrases = new ArrayList<String>();
        File keywords;
        try {
            String resource = getParameter("ivw_res_path");
            String path = resource.substring(resource.indexOf('|') + 1);
            InputStream in = resource.startsWith("assets|") ? mContext.getAssets().open(path) : new FileInputStream(path);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    phrases.add(line.trim());
                }
            }
            Map<Integer, String> thresholds = new HashMap<Integer, String>();
            String threshold = getParameter("ivw_threshold");
            for (String entry : (threshold == null ? "" : threshold).split(";")) {
                String[] idValue = entry.split(":");
                if (idValue.length == 2) {
                    thresholds.put(Integer.parseInt(idValue[0].trim()), idValue[1].trim());
                }
            }
            keywords = File.createTempFile("wakeup", ".kws", mContext.getCacheDir());
            try (Writer out = new FileWriter(keywords)) {
                for (int id = 0; id < phrases.size(); id++) {
                    if (!phrases.get(id).isEmpty()) {
                        String t = thresholds.get(id);
                        // A threshold t from ivw_threshold becomes the pocketsphinx keyword
                        // threshold 1e<t>. This is a power of ten, not the SDK's score scale, so a
                        // value tuned for the SDK does not mean the same here.
                        out.write(phrases.get(id) + (t == null ? "" : " /1e" + t + "/") + "\n");
                    }
                }
            }
        } catch (Exception e) {
            return ERROR_RESOURCE;
        }
        mSession = new Wakeup(listener, phrases, keywords);
        mSession.mRecording.start();
        return 0;
    }

    public void stopListening() {
        if (mSession != null) {
            mSession.mRecording.finish();
        }
    }

    /** Stops listening; nothing more is reported. */
    public void cancel() {
        if (mSession != null) {
            mSession.mRecording.cancel();
            mSession = null;
        }
    }

    public boolean isListening() {
        return mSession != null && mSession.mRecording.isRecording();
    }

    private class Wakeup implements ListeningSession.Listener {
        final WakeuperListener mListener;
        final List<String> mPhrases;
        final File mKeywords;
        final boolean mKeepAlive = !"0".equals(getParameter("keep_alive"));
        final ListeningSession mRecording;
        boolean mStarted;

        Wakeup(WakeuperListener listener, List<String> phrases, File keywords) {
            mListener = listener;
            mPhrases = phrases;
            mKeywords = keywords;
            mRecording = new ListeningSession(intParameter("sample_rate", 16000),
                    Arrays.asList("-kws", keywords.getPath(), "-time", "yes"), null, this);
        }

        /** Posts call to the main looper, where it runs while this is still the session. */
        void report(final Runnable call) {
            post(new Runnable() {
                public void run() {
                    if (mSession == Wakeup.this) {
                        call.run();
                    }
                }
            });
        }

        public boolean onFrame(byte[] frame, final int level) {
            if (!mStarted) {
                mStarted = true;
                report(new Runnable() {
                    public void run() {
                        mListener.onBeginOfSpeech();
                    }
                });
            }
            report(new Runnable() {
                public void run() {
                    mListener.onVolumeChanged(level);
                }
            });
            return true;
        }

        public synchronized void onLine(String line) {
            Matcher hit = HIT.matcher(line);
            if (!hit.matches() || (!mKeepAlive && !mRecording.isRecording())) {
                return;
            }
            final String json;
            try {
                json = new JSONObject().put("sst", "wakeup").put("id", mPhrases.indexOf(hit.group(1)))
                        .put("keyword", hit.group(1))
                        .put("bos", Math.round(Double.parseDouble(hit.group(2)) * 1000))
                        .put("eos", Math.round(Double.parseDouble(hit.group(3)) * 1000))
                        .put("score", Double.parseDouble(hit.group(4))).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            if (!mKeepAlive) {
                mRecording.finish();
            }
            report(new Runnable() {
                public void run() {
                    mListener.onResult(new WakeuperResult(json));
                }
            });
        }

        public void onEnd(final SpeechError error) {
            mKeywords.delete();
            if (error != null) {
                report(new Runnable() {
                    public void run() {
                        mListener.onError(error);
                    }
                });
            }
        }
    }
}

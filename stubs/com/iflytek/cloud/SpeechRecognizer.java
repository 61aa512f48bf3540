/*
 * Recognition runs on the device. The frames from ListeningSession drive the silence and timeout
 * counters. The listener gets every result only after the recording has ended, one result for each
 * line that pocketsphinx printed. The SDK, unlike this stub, sends its audio to its cloud service.
 */
package com.iflytek.cloud;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the speech SDK's recognizer, which no registry serves. Recognition is done by
 * Debian's pocketsphinx_continuous with its US English model, whatever the language parameter
 * says, as no other model is served. Each line that pocketsphinx prints is one result.
 */
public class SpeechRecognizer extends SpeechEngine {
    static final int ERROR_NO_SPEECH = 10118;

    private Recognition mSession;

    private SpeechRecognizer(Context context, InitListener listener) {
        super(context, listener);
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        return new SpeechRecognizer(context, listener);
    }

    public int startListening(RecognizerListener listener) {
        if (mSession != null) {
            return ERROR_BUSY;
        }
        mSession = new Recognition(listener);
        mSession.mRecording.start();
        return 0;
    }

    /** Ends the recording; the results still come. */
    public void stopListening() {
        if (mSession != null) {
            mSession.mRecording.finish();
        }
    }

    /** Ends the session; nothing more is reported. */
    public void cancel() {
        if (mSession != null) {
            mSession.mRecording.cancel();
            mSession = null;
        }
    }

    public boolean isListening() {
        return mSession != null;
    }

    /** {"sn":n,"ls":last,"ws":[{"cw":[{"w":word}]}, ...]}, every word after the session's first led by a space. */
    static String result(int sn, boolean last, String[] words, boolean firstOfSession) {
        try {
            JSONArray ws = new JSONArray();
            for (String word : words) {
                String w = firstOfSession && ws.length() == 0 ? word : " " + word;
                ws.put(new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", w))));
            }
            // The SDK's dictation results also carry "bg" and "ed" fields, and a "sc" score for
            // each word. This stub leaves them out.
            return new JSONObject().put("sn", sn).put("ls", last).put("ws", ws).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private class Recognition implements ListeningSession.Listener {
        final RecognizerListener mListener;
        final int mVadBos = intParameter("vad_bos", 5000);
        final int mVadEos = intParameter("vad_eos", 5000);
        final int mTimeout = intParameter("speech_timeout", 30000);
        final List<String> mLines = Collections.synchronizedList(new ArrayList<String>());
        final ListeningSession mRecording;
        int mElapsed;
        int mQuiet;
        boolean mHeard;
        boolean mNoSpeech;

        Recognition(RecognizerListener listener) {
            mListener = listener;
            mRecording = new ListeningSession(intParameter("sample_rate", 16000),
                    Collections.<String>emptyList(), getParameter("asr_audio_path"), this);
        }

        /** Posts call to the main looper, where it runs while this is still the session. */
        void report(final Runnable call, final boolean ends) {
            post(new Runnable() {
                public void run() {
                    if (mSession == Recognition.this) {
                        if (ends) {
                            mSession = null;
                        }
                        call.run();
                    }
                }
            });
        }

        public boolean onFrame(final byte[] frame, final int level) {
            if (mElapsed == 0) {
                report(new Runnable() {
                    public void run() {
                        mListener.onBeginOfSpeech();
                    }
                }, false);
            }
            report(new Runnable() {
                public void run() {
                    if (mRecording.isRecording()) {
                        mListener.onVolumeChanged(level, frame);
                    }
                }
            }, false);
            mElapsed += ListeningSession.FRAME_MS;
            if (level >= ListeningSession.SPEECH_LEVEL) {
                mHeard = true;
                mQuiet = 0;
            } else {
                mQuiet += ListeningSession.FRAME_MS;
            }
            if (!mHeard && mElapsed >= mVadBos) {
                mNoSpeech = true;
                return false;
            }
            return !(mHeard && mQuiet >= mVadEos) && mElapsed < mTimeout;
        }

        public void onLine(String line) {
            mLines.add(line);
        }

        public void onEnd(final SpeechError error) {
            if (mNoSpeech || error != null) {
                final SpeechError reported = error != null ? error
                        : new SpeechError(ERROR_NO_SPEECH, "no speech heard within " + mVadBos + " ms");
                report(new Runnable() {
                    public void run() {
                        mListener.onError(reported);
                    }
                }, true);
                return;
            }
            report(new Runnable() {
                public void run() {
                    mListener.onEndOfSpeech();
                }
            }, false);
            List<String> lines = new ArrayList<String>(mLines);
            if (lines.isEmpty()) {
                lines.add("");
            }
            for (int i = 0; i < lines.size(); i++) {
                final boolean last = i == lines.size() - 1;
                String text = lines.get(i).trim();
                final String json = result(i + 1, last, text.isEmpty() ? new String[0] : text.split("\\s+"), i == 0);
                report(new Runnable() {
                    public void run() {
                        mListener.onResult(new RecognizerResult(json), last);
                    }
                }, last);
            }
        }
    }
}

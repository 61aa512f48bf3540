package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in for the speech SDK, which no registry serves: what its recognizer,
 * synthesizer and wakeuper share. Each keeps its own parameters, and every listener call is
 * posted to the main looper, as the SDK's are.
 */
abstract class SpeechEngine {
    /** A local engine (pocketsphinx, espeak-ng, sox, the audio devices) failed. */
    static final int ERROR_ENGINE = 20999;
    /** A session is already running. */
    static final int ERROR_BUSY = 20998;
    /** createUtility has not succeeded. */
    static final int ERROR_NOT_INITIALISED = 20997;

    final Context mContext;
    private final Map<String, String> mParams = new HashMap<String, String>();
    private final Handler mMain = new Handler(Looper.getMainLooper());

    SpeechEngine(Context context, final InitListener listener) {
        mContext = context;
        if (listener != null) {
            final int code = SpeechUtility.sUtility != null ? 0 : ERROR_NOT_INITIALISED;
            post(new Runnable() {
                public void run() {
                    listener.onInit(code);
                }
            });
        }
    }

    /** A null value removes the key; ("params", null) removes every key. */
    public void setParameter(String key, String value) {
        if (value != null) {
            mParams.put(key, value);
        } else if ("params".equals(key)) {
            mParams.clear();
        } else {
            mParams.remove(key);
        }
    }

    public String getParameter(String key) {
        return mParams.get(key);
    }

    int intParameter(String key, int fallback) {
        try {
            return Integer.parseInt(mParams.get(key).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    void post(Runnable call) {
        mMain.post(call);
    }

    /** Writes 16-bit mono samples to path: as a WAV file when wav, else the samples alone. */
    static void saveAudio(String path, byte[] samples, boolean wav, int sampleRate) throws IOException {
        File parent = new File(path).getAbsoluteFile().getParentFile();
        parent.mkdirs();
        try (OutputStream out = new FileOutputStream(path)) {
            if (wav) {
                ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                header.put("RIFF".getBytes()).putInt(36 + samples.length).put("WAVEfmt ".getBytes())
                        .putInt(16).putShort((short) 1).putShort((short) 1).putInt(sampleRate)
                        .putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16)
                        .put("data".getBytes()).putInt(samples.length);
                out.write(header.array());
            }
            out.write(samples);
        }
    }
}

/*
 * Synthesis runs on the device, in one thread per call. espeak-ng and sox make all of the audio
 * first. The audio is then saved and, for startSpeaking, played in chunks of one frame each. The
 * SDK instead does its synthesis with its cloud service.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the speech SDK's synthesizer, which no registry serves. Debian's espeak-ng
 * speaks the text (voice_name where espeak-ng has that voice, else cmn, which reads Mandarin
 * and reads Latin letters as English) and sox makes it 16-bit mono at sample_rate. It plays
 * through AudioTrack.
 */
public class SpeechSynthesizer extends SpeechEngine {
    private Speaking mSession;

    private SpeechSynthesizer(Context context, InitListener listener) {
        super(context, listener);
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        return new SpeechSynthesizer(context, listener);
    }

    /** Speaks text, saving it to tts_audio_path when that is set; stops one that is speaking. */
    public int startSpeaking(String text, SynthesizerListener listener) {
        stopSpeaking();
        mSession = new Speaking(text, getParameter("tts_audio_path"), true, listener);
        mSession.start();
        return 0;
    }

    /** Saves text as speech to path, in audio_format; nothing plays. */
    public int synthesizeToUri(String text, String path, SynthesizerListener listener) {
        new Speaking(text, path, false, listener).start();
        return 0;
    }

    public void pauseSpeaking() {
        final Speaking session = mSession;
        if (session != null && !session.mPaused) {
            session.hold(true);
            session.report(new Runnable() {
                public void run() {
                    session.mListener.onSpeakPaused();
                }
            }, false);
        }
    }

    public void resumeSpeaking() {
        final Speaking session = mSession;
        if (session != null && session.mPaused) {
            session.hold(false);
            session.report(new Runnable() {
                public void run() {
                    session.mListener.onSpeakResumed();
                }
            }, false);
        }
    }

    /** Ends the speaking with no onCompleted. */
    public void stopSpeaking() {
        if (mSession != null) {
            mSession.mStopped = true;
            mSession.hold(false);
            mSession = null;
        }
    }

    public boolean isSpeaking() {
        return mSession != null;
    }

    private class Speaking extends Thread {
        final String mText;
        final String mPath;
        final boolean mPlay;
        final SynthesizerListener mListener;
        /**
         * The SDK's own speaker names, such as its default xiaoyan, are not espeak-ng voices. With
         * those names, synthesis here falls back to cmn.
         */
        final String mVoice = getParameter("voice_name") == null ? "cmn" : getParameter("voice_name");
        final int mSampleRate = intParameter("sample_rate", 16000);
        final boolean mWav = !"pcm".equals(getParameter("audio_format"));
        /** espeak-ng's -s, -p and -a: speed, pitch and volume 0-100 moved around its defaults. */
        final String mSpeed = String.valueOf(Math.round(175 * (intParameter("speed", 50) + 50) / 100.0));
        final String mPitch = String.valueOf(Math.min(99, intParameter("pitch", 50)));
        final String mAmplitude = String.valueOf(2 * intParameter("volume", 50));
        volatile boolean mPaused;
        volatile boolean mStopped;

        Speaking(String text, String path, boolean play, SynthesizerListener listener) {
            mText = text;
            mPath = path;
            mPlay = play;
            mListener = listener;
        }

        /** Posts call to the main looper; a playing session's calls run only while it is the session. */
        void report(final Runnable call, final boolean ends) {
            post(new Runnable() {
                public void run() {
                    if (!mPlay || mSession == Speaking.this) {
                        if (ends && mPlay) {
                            mSession = null;
                        }
                        call.run();
                    }
                }
            });
        }

        synchronized void hold(boolean paused) {
            mPaused = paused;
            notifyAll();
        }

        void complete(final SpeechError error) {
            report(new Runnable() {
                public void run() {
                    mListener.onCompleted(error);
                }
            }, true);
        }

        /** The text as 16-bit mono samples at mSampleRate, or an exception saying what failed. */
        byte[] synthesize(String voice) throws Exception {
            List<ProcessBuilder> steps = Arrays.asList(
                    new ProcessBuilder("espeak-ng", "-v", voice, "-s", mSpeed, "-p", mPitch, "-a", mAmplitude, "--stdout"),
                    new ProcessBuilder("sox", "-t", "wav", "-", "-t", "raw", "-r", String.valueOf(mSampleRate),
                            "-b", "16", "-c", "1", "-e", "signed-integer", "-"));
            for (ProcessBuilder step : steps) {
                step.redirectError(ProcessBuilder.Redirect.DISCARD);
            }
            List<Process> pipeline = ProcessBuilder.startPipeline(steps);
            try (OutputStream in = pipeline.get(0).getOutputStream()) {
                in.write(mText.getBytes("UTF-8"));
            }
            ByteArrayOutputStream samples = new ByteArrayOutputStream();
            try (InputStream out = pipeline.get(1).getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = out.read(buffer)) > 0; ) {
                    samples.write(buffer, 0, n);
                }
            }
            for (int i = 0; i < pipeline.size(); i++) {
                int exit = pipeline.get(i).waitFor();
                if (exit != 0) {
                    throw new Exception(steps.get(i).command().get(0) + " exited with " + exit);
                }
            }
            return samples.toByteArray();
        }

        @Override
        public void run() {
            final byte[] audio;
            try {
                if (mText == null || mText.trim().isEmpty()) {
                    throw new Exception("the text is empty");
                }
                byte[] spoken;
                try {
                    spoken = synthesize(mVoice);
                } catch (Exception noVoice) {
                    if (mVoice.equals("cmn")) {
                        throw noVoice;
                    }
                    spoken = synthesize("cmn");
                }
                audio = spoken;
                if (mPath != null) {
                    saveAudio(mPath, audio, mWav, mSampleRate);
                }
            } catch (Exception e) {
                complete(new SpeechError(ERROR_ENGINE, e.getMessage()));
                return;
            }
            // Buffering is reported only once, at 100 percent and with null info, after all of the
            // audio is made. The SDK reports buffering step by step as its audio arrives.
            report(new Runnable() {
                public void run() {
                    mListener.onBufferProgress(100, 0, mText.length(), null);
                }
            }, false);
            if (mPlay) {
                play(audio);
            }
            if (!mStopped) {
                complete(null);
            }
        }

        private void play(byte[] audio) {
            int chunk = mSampleRate * ListeningSession.FRAME_MS / 1000 * 2;
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, chunk * 4, AudioTrack.MODE_STREAM);
            track.play();
            report(new Runnable() {
                public void run() {
                    mListener.onSpeakBegin();
                }
            }, false);
            try {
                int percent = 0;
                int reached = 0;
                for (int played = 0; played < audio.length && !mStopped; ) {
                    synchronized (this) {
                        if (mPaused) {
                            track.pause();
                            while (mPaused) {
                                wait();
                            }
                            track.play();
                        }
                    }
                    if (mStopped) {
                        break;
                    }
                    int n = Math.min(chunk, audio.length - played);
                    track.write(audio, played, n);
                    played += n;
                    Thread.sleep(ListeningSession.FRAME_MS);
                    if (played * 100L / audio.length > percent) {
                        percent = (int) (played * 100L / audio.length);
                        final int from = reached;
                        final int to = (int) ((long) mText.length() * played / audio.length);
                        final int now = percent;
                        reached = to;
                        report(new Runnable() {
                            public void run() {
                                mListener.onSpeakProgress(now, from, to);
                            }
                        }, false);
                    }
                }
            } catch (InterruptedException e) {
                mStopped = true;
            } finally {
                track.release();
            }
        }
    }
}

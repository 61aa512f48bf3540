package com.iflytek.cloud;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the stand-in for the speech SDK, which no registry serves: one listening session of
 * its recognizer or wakeuper. It records 16-bit mono through AudioRecord in 40 ms frames, at
 * the pace of the sample rate, and streams the frames to Debian's pocketsphinx_continuous
 * (pocketsphinx-en-us is its default model), whose printed lines it hands on.
 */
class ListeningSession extends Thread {
    static final int FRAME_MS = 40;
    /** Frames at this volume level or above are speech; room noise stays below it. */
    static final int SPEECH_LEVEL = 8;

    interface Listener {
        /** Each recorded frame with its volume level 0-30, on the session's thread; false stops recording. */
        boolean onFrame(byte[] frame, int level);

        /** Each line that pocketsphinx prints, on its reader thread. */
        void onLine(String line);

        /** Once recording stopped and pocketsphinx ended: null, or what failed. */
        void onEnd(SpeechError error);
    }

    private final int mSampleRate;
    private final List<String> mDecoderArgs;
    private final String mAudioPath;
    private final Listener mListener;
    private volatile boolean mRecording = true;
    private volatile boolean mCancelled;

    /** audioPath, when not null, gets the recorded audio: a WAV file for a ".wav" name, else samples alone. */
    ListeningSession(int sampleRate, List<String> decoderArgs, String audioPath, Listener listener) {
        mSampleRate = sampleRate;
        mDecoderArgs = decoderArgs;
        mAudioPath = audioPath;
        mListener = listener;
    }

    boolean isRecording() {
        return mRecording;
    }

    /** Stops recording; pocketsphinx still reads what it was sent. */
    void finish() {
        mRecording = false;
    }

    /** Stops recording and pocketsphinx. */
    void cancel() {
        mCancelled = true;
        mRecording = false;
    }

    /** 0 for silence up to 30 for a full-scale frame, 2 dB a step from -60 dBFS. */
    static int level(byte[] frame) {
        double sum = 0;
        for (int i = 0; i + 1 < frame.length; i += 2) {
            double sample = (short) ((frame[i] & 0xff) | (frame[i + 1] << 8));
            sum += sample * sample;
        }
        double rms = Math.sqrt(sum / (frame.length / 2));
        double dbfs = 20 * Math.log10(Math.max(rms, 1e-9) / 32768);
        return (int) Math.max(0, Math.min(30, Math.round((dbfs + 60) / 2)));
    }

    @Override
    public void run() {
        SpeechError error = null;
        AudioRecord record = null;
        Process decoder = null;
        List<String> command = new ArrayList<String>(Arrays.asList("pocketsphinx_continuous",
                "-infile", "/dev/stdin", "-samprate", String.valueOf(mSampleRate), "-logfn", "/dev/null"));
        command.addAll(mDecoderArgs);
        try {
            decoder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            final Process lines = decoder;
            Thread reader = new Thread() {
                @Override
                public void run() {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(lines.getInputStream()))) {
                        for (String line; (line = in.readLine()) != null; ) {
                            if (!line.trim().isEmpty()) {
                                mListener.onLine(line.trim());
                            }
                        }
                    } catch (IOException e) {
                        // pocketsphinx was stopped; its exit code tells the rest
                    }
                }
            };
            reader.start();
            byte[] frame = new byte[mSampleRate * FRAME_MS / 1000 * 2];
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(frame.length * 4, AudioRecord.getMinBufferSize(
                    mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
            record.startRecording();
            ByteArrayOutputStream recorded = new ByteArrayOutputStream();
            long start = System.nanoTime();
            try (OutputStream toDecoder = decoder.getOutputStream()) {
                for (long frames = 1; mRecording; frames++) {
                    for (int got = 0; got < frame.length; ) {
                        int read = record.read(frame, got, frame.length - got);
                        if (read <= 0) {
                            throw new IOException("AudioRecord.read gave " + read);
                        }
                        got += read;
                    }
                    toDecoder.write(frame);
                    if (mAudioPath != null) {
                        recorded.write(frame);
                    }
                    if (!mListener.onFrame(frame.clone(), level(frame))) {
                        mRecording = false;
                    }
                    long due = start + frames * FRAME_MS * 1000000L - System.nanoTime();
                    if (due > 0) {
                        Thread.sleep(due / 1000000L, (int) (due % 1000000L));
                    }
                }
            }
            if (mAudioPath != null) {
                SpeechEngine.saveAudio(mAudioPath, recorded.toByteArray(), mAudioPath.endsWith(".wav"), mSampleRate);
            }
            if (mCancelled) {
                decoder.destroy();
            }
            reader.join();
            int exit = decoder.waitFor();
            if (exit != 0 && !mCancelled) {
                error = new SpeechError(SpeechEngine.ERROR_ENGINE, "pocketsphinx_continuous exited with " + exit);
            }
        } catch (Exception e) {
            if (decoder != null) {
                decoder.destroy();
            }
            error = new SpeechError(SpeechEngine.ERROR_ENGINE, "pocketsphinx_continuous: " + e.getMessage());
        } finally {
            mRecording = false;
            if (record != null) {
                record.release();
            }
        }
        mListener.onEnd(error);
    }
}

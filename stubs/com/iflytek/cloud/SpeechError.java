package com.iflytek.cloud;

/** Stand-in for the speech SDK's error, which no registry serves: a code and its message. */
public class SpeechError {
    private final int mCode;
    private final String mMessage;

    public SpeechError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getErrorCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}

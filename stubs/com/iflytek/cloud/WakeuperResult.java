package com.iflytek.cloud;

/** Stand-in for the speech SDK's wake-up result, which no registry serves: one hit as JSON text. */
public class WakeuperResult {
    private final String mResult;

    public WakeuperResult(String result) {
        mResult = result;
    }

    public String getResultString() {
        return mResult;
    }
}

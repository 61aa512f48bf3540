package com.iflytek.cloud;

import android.content.Context;

/**
 * Stand-in for the speech SDK's entry point, which no registry serves. There is no cloud
 * service here: creating the utility only checks that an app id is given.
 */
public class SpeechUtility {
    static SpeechUtility sUtility;

    private SpeechUtility() {
    }

    /** params is comma-separated "key=value" pairs; null when appid is missing or empty. */
    public static SpeechUtility createUtility(Context context, String params) {
        for (String pair : params.split(",")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2 && keyValue[0].trim().equals("appid") && !keyValue[1].trim().isEmpty()) {
                sUtility = new SpeechUtility();
                return sUtility;
            }
        }
        return null;
    }
}

package com.iflytek.cloud;

import android.os.Bundle;

/** Stand-in for the speech SDK's wake-up callbacks, which no registry serves. */
public interface WakeuperListener {
    void onBeginOfSpeech();

    void onResult(WakeuperResult result);

    void onError(SpeechError error);

    void onEvent(int eventType, int isLast, int arg2, Bundle obj);

    void onVolumeChanged(int volume);
}

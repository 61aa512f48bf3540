package com.iflytek.cloud;

/** Stand-in for the speech SDK's init callback, which no registry serves: code 0 is success. */
public interface InitListener {
    void onInit(int code);
}

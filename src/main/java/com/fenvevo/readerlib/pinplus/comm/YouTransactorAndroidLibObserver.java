/*
 * Callbacks the audio library invokes for received bytes, errors, sent messages and readiness.
 */
package com.fenvevo.readerlib.pinplus.comm;

public interface YouTransactorAndroidLibObserver {
    void onReceive(byte message[]);

    void onError(Exception exception);

    void onMessageSent(String msg);

    void onLibReady();
}

/*
 * Wraps an audio library singleton as a PinPlusTransport. The constructor gets the instance with
 * an observer that passes receive, sent, ready and error events to the listener, while sendData
 * and cleanup delegate to the library. Connection state comes from the inherited audio plug
 * manager, not from the library.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.content.Context;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.pinplus.comm.YouTransactorAndroidLib;
import com.fenvevo.readerlib.pinplus.comm.YouTransactorAndroidLibObserver;

public class UbidreamsAudioTransport extends AudioTransport implements PinPlusTransport {

    private final YouTransactorAndroidLib mYouTransactorAndroidLib;

    public UbidreamsAudioTransport(Context context, final TransportListener transportListener) {
        super(context);

        mYouTransactorAndroidLib = YouTransactorAndroidLib.getInstance(context, new YouTransactorAndroidLibObserver() {

            @Override
            public void onReceive(byte[] data) {
                transportListener.onReceive(data);
            }

            // The exception is discarded, and the error is reported as the non-fatal
            // onTransportError, unlike the fatal paths of the other transports.
            @Override
            public void onError(Exception e) {
                transportListener.onTransportError();
            }

            @Override
            public void onMessageSent(String encodedMessage) {
                transportListener.onMessageSent();
            }

            @Override
            public void onLibReady() {
                transportListener.onTransportReady();
            }
        });

        // Logs the version reported by the library once it has been obtained.
        Log.i("Ubidreams library Version: " + mYouTransactorAndroidLib.getVersion());
    }

    @Override
    public void sendData(byte[] data) {
        mYouTransactorAndroidLib.sendData(data);
    }

    @Override
    public void cleanup() {
        mYouTransactorAndroidLib.cleanup();
    }

    @Override
    public boolean isConnected() {
        return mAudioPlugStateManager.isTrrsConnected();
    }
}

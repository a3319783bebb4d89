/*
 * Links a reader over the audio jack through the native Manchester wrapper singleton. The
 * constructor sets the sample-rate divider, OpenSL use and audio source from the reader
 * parameters, then starts the wrapper and reports ready to the listener after a fixed one second
 * delay. Sends go straight to the wrapper. Its receive and sent callbacks are forwarded to the
 * listener with the status dropped, and the connection state comes from the plug-state manager
 * inherited from AudioTransport.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.utils.HexUtils;

import de.iosphere.sumup.pinplus.manchesterlib.NativeManchesterListener;
import de.iosphere.sumup.pinplus.manchesterlib.NativeManchesterWrapper;

import java.io.IOException;

public class ManchesterTransport extends AudioTransport implements PinPlusTransport, NativeManchesterListener {

    private TransportListener mTransportListener;
	private NativeManchesterWrapper mNativeManchesterWrapper;
	private Handler mHandler;

    public ManchesterTransport(Context context, TransportListener transportListener,
                               ReaderParameters readerParameters) {
        super(context);

        mHandler = new Handler();
        mTransportListener = transportListener;

        try {
			mNativeManchesterWrapper = NativeManchesterWrapper.getInstance();
			mNativeManchesterWrapper.setDelegate(this);

            int sampleRateDivider = readerParameters.getTxSampleRateDivider();
			mNativeManchesterWrapper.setSampleRateDivider(sampleRateDivider);

            Log.d("Using OpenSL: " + readerParameters.isUseOpenSL());
            mNativeManchesterWrapper.setUseOpenSL(readerParameters.isUseOpenSL());

            // Chooses the VOICE_RECOGNITION audio source when the parameters ask for it, and the
            // plain microphone source otherwise.
            if (readerParameters.isUseVoiceRecognitionMode()) {
                mNativeManchesterWrapper.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
            } else {
                mNativeManchesterWrapper.setAudioSource(MediaRecorder.AudioSource.MIC);
            }

			mNativeManchesterWrapper.start(context);

			// Readiness is time-based only. Nothing from the reader confirms it before
			// onTransportReady is sent.
			mHandler.postDelayed (new Runnable() {
				@Override
				public void run() {
					mTransportListener.onTransportReady();
				}
			}, 1000);

		} catch (IOException e) {
			Log.e("Error initializing Manchester transport " + e);
            mTransportListener.onFatalTransportError();
		}
	}

	@Override
	public void sendData(byte[] data) {
		Log.d("Sending Data() data: " + HexUtils.bsToString(data));
		mNativeManchesterWrapper.send(data);
	}

	/**
	 * Removes a ready post that has not fired yet, so a transport cleaned up within the first
	 * second never reports ready.
	 */
	@Override
	public void cleanup() {
		mHandler.removeCallbacksAndMessages(null);
        mNativeManchesterWrapper.release();
	}

	/**
	 * The status code is not checked, so data is forwarded whatever the status.
	 */
	@Override
	public void onReceived(int status, byte[] data) {
		mTransportListener.onReceive(data);
	}

	@Override
	public void onSent(int status) {
		mTransportListener.onMessageSent();
	}

    @Override
    public boolean isConnected() {
        return mAudioPlugStateManager.isTrrsConnected();
    }
}

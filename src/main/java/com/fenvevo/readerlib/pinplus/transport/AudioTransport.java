package com.fenvevo.readerlib.pinplus.transport;

import android.content.Context;

import com.fenvevo.readerlib.AudioPlugStateManager;

/**
 * Base of the transports over the audio cable: follows the headset plug.
 */
public abstract class AudioTransport {

    protected final AudioPlugStateManager mAudioPlugStateManager;

    public AudioTransport(Context context) {
        mAudioPlugStateManager = new AudioPlugStateManager(context, null);
    }
}

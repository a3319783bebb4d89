/*
 * At construction, subclasses get a headset-plug tracker and an AudioReaderWrapper, both built
 * from the manager's context. isConnected judges the link only by the jack, so it stays true while
 * the tracker reports a TRRS plug, even with no reader answering.
 */
package com.fenvevo.readerlib.Devices;

import com.fenvevo.readerlib.AudioPlugStateManager;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.mirivo.AudioReaderFactoryImpl;
import com.fenvevo.readerlib.mirivo.AudioReaderWrapper;

/**
 * Base of the Mirivo audio-jack readers: follows the headset plug and holds the reader wrapper.
 */
public abstract class AbstractMirivoReaderDevice extends CardReaderDevice {

    protected final AudioPlugStateManager mAudioPlugStateManager;
    private final AudioReaderWrapper mAudioReaderWrapper;

    public AbstractMirivoReaderDevice(CardReaderManager manager, DeviceId deviceId) {
        super(manager, deviceId);
        // The listener is null because this class only queries the tracker through
        // isTrrsConnected.
        mAudioPlugStateManager = new AudioPlugStateManager(getContext(), null);
        // The wrapper gets its AudioReader through the factory, which asks the SDK's
        // AudioReaderManager for the same context.
        mAudioReaderWrapper = new AudioReaderWrapper(new AudioReaderFactoryImpl(getContext()));
    }

    public AudioReaderWrapper getAudioReaderWrapper() {
        return mAudioReaderWrapper;
    }

    @Override
    public boolean isConnected() {
        return mAudioPlugStateManager.isTrrsConnected();
    }
}

/*
 * Subclasses do the reader work on this thread and report failures through sendError. sendError
 * forwards to the listener given at construction and does nothing when that listener is null.
 */
package com.fenvevo.readerlib.Devices;

import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

/**
 * Worker thread of a reader device, reporting to the listener the device was started with.
 */
public abstract class BaseReaderThread extends Thread {

    protected final CardReaderDevice.OnCardReaderListener mCardReaderListener;

    public BaseReaderThread(CardReaderDevice.OnCardReaderListener listener) {
        mCardReaderListener = listener;
    }

    protected void sendError(CardReaderDevice device, ReaderError error) {
        // The listener's onError gets a null response list here.
        sendError(device, error, null);
    }

    protected void sendError(CardReaderDevice device, ReaderError error, List<ReaderResponse> responses) {
        if (mCardReaderListener != null) {
            mCardReaderListener.onError(device, responses, error);
        }
    }
}

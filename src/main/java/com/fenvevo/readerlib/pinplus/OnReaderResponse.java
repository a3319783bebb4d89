/*
 * Callback for an asynchronous reader command, receiving either the response bytes or a reader
 * error.
 */
package com.fenvevo.readerlib.pinplus;

import com.fenvevo.readerlib.model.PinPlusReaderError;

public abstract class OnReaderResponse {
    public abstract void onResult(final byte[] response);
    public abstract void onError(final PinPlusReaderError error);
}

/*
 * Picks the transport class from the reader type and then the connection mode. PINPLUS_AIR
 * supports only Bluetooth Smart. PINPLUS_GMX supports Bluetooth Smart or cable, where cable uses
 * Manchester coding when isUseManchester is set. Any other reader type or mode throws
 * IllegalStateException, so TransportController.init fails during prepare().
 */
package com.fenvevo.readerlib.pinplus;

import android.content.Context;

import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.pinplus.transport.BtSmartAirTransport;
import com.fenvevo.readerlib.pinplus.transport.BtSmartGmxTransport;
import com.fenvevo.readerlib.pinplus.transport.ManchesterTransport;
import com.fenvevo.readerlib.pinplus.transport.PinPlusTransport;
import com.fenvevo.readerlib.pinplus.transport.TransportListener;
import com.fenvevo.readerlib.pinplus.transport.UbidreamsAudioTransport;

public class TransportFactory {

    public static PinPlusTransport getTransport(Context context, TransportListener transportListener,
                                                ReaderParameters readerParameters) {

        // The reader type is checked first, so an unknown type throws before its connection mode
        // is ever read.
        switch (readerParameters.getReaderType()) {
            case PINPLUS_GMX:
                return getGmxTransport(context, transportListener, readerParameters);
            case PINPLUS_AIR:
                return getAirTransport(context, transportListener, readerParameters);
            default:
                throw new IllegalStateException("Invalid reader type " + readerParameters.getReaderType());
        }
    }

    private static PinPlusTransport getAirTransport(Context context, TransportListener transportListener,
                                                    ReaderParameters readerParameters) {
        switch (readerParameters.getConnectionMode()) {
            case BLUETOOTH_SMART:
                return new BtSmartAirTransport(context, transportListener, readerParameters);
            default:
                throw new IllegalStateException("Invalid connection mode " + readerParameters
                        .getConnectionMode());
        }
    }

    private static PinPlusTransport getGmxTransport(Context context, TransportListener transportListener,
                                                    ReaderParameters readerParameters) {
        switch (readerParameters.getConnectionMode()) {
            case BLUETOOTH_SMART:
                return new BtSmartGmxTransport(context, transportListener, readerParameters);
            case CABLE:
                // When the flag is off, cable mode uses the audio transport that takes no reader
                // parameters.
                if (readerParameters.isUseManchester()) {
                    return new ManchesterTransport(context, transportListener, readerParameters);
                }
                return new UbidreamsAudioTransport(context, transportListener);
            default:
                throw new IllegalStateException("Invalid connection mode " + readerParameters
                        .getConnectionMode());
        }

    }

}

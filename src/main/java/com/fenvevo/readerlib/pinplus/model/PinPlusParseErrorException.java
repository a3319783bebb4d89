package com.fenvevo.readerlib.pinplus.model;

/**
 * Thrown when bytes from a PIN+ reader can't be parsed; may carry the bytes.
 */
public class PinPlusParseErrorException extends RuntimeException {

    private final byte[] mData;

    public PinPlusParseErrorException(String message) {
        this(message, null);
    }

    public PinPlusParseErrorException(String message, byte[] data) {
        super(message);
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}

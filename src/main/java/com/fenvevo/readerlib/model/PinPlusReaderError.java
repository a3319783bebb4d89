/*
 * Each constant carries a fixed code, 1 to 6 in declaration order. getErrorCode returns that code,
 * so callers can tell errors apart.
 */
package com.fenvevo.readerlib.model;

/**
 * Errors of a PIN+ reader and its transport.
 */
public enum PinPlusReaderError implements ReaderError {
    GENERAL_ERROR(1),
    TRANSPORT_ERROR(2),
    TRANSPORT_DISCONNECTED(3),
    TRANSMISSION_ERROR(4),
    INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE(5),
    NOT_ALLOWED(6);

    private final int mErrorCode;

    PinPlusReaderError(int errorCode) {
        mErrorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }
}

package com.fenvevo.readerlib.model;

/**
 * Error of a Mirivo reader: 1 for a reader or I/O failure, 2 for a read finishing while the reader
 * stops, otherwise the status the reader's SDK reported.
 */
public class ChipSigReaderError implements ReaderError {

    private final int mErrorCode;

    public ChipSigReaderError(int errorCode) {
        mErrorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return "ChipSigReaderError{mErrorCode=" + mErrorCode + '}';
    }
}

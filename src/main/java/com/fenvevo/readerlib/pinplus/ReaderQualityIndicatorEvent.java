package com.fenvevo.readerlib.pinplus;

/**
 * Posted on the bus after each exchange with a PIN+ reader, with the reader's framed response
 * (null when the exchange failed).
 */
public class ReaderQualityIndicatorEvent {

    private final ReaderQualityIndicator mReaderQualityIndicator;
    private final byte[] mResponse;

    public ReaderQualityIndicatorEvent(ReaderQualityIndicator readerQualityIndicator, byte[] response) {
        mReaderQualityIndicator = readerQualityIndicator;
        mResponse = response;
    }

    public ReaderQualityIndicator getReaderQualityIndicator() {
        return mReaderQualityIndicator;
    }

    public byte[] getResponse() {
        return mResponse;
    }
}

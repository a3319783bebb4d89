/*
 * Holds four ints, a start and a stop divider for each of the phone side and the reader side,
 * fixed in the constructor and read back through getters; no range or order between them is
 * checked.
 */
package com.fenvevo.readerlib.pinplus.manchester.negotiation.model;

public class NegotiationParameters {
    private final int mPhoneDividerStart;
    private final int mReaderDividerStart;

    private final int mPhoneDividerStop;
    private final int mReaderDividerStop;

    /**
     * The order is phone start, reader start, phone stop, reader stop, and all four are int, so
     * swapping two arguments still compiles.
     */
    public NegotiationParameters(int phoneDividerStart, int readerDividerStart, int phoneDividerStop, int readerDividerStop) {
        this.mPhoneDividerStart = phoneDividerStart;
        this.mReaderDividerStart = readerDividerStart;
        this.mPhoneDividerStop = phoneDividerStop;
        this.mReaderDividerStop = readerDividerStop;
    }

    public int getPhoneDividerStart() {
        return mPhoneDividerStart;
    }

    public int getReaderDividerStart() {
        return mReaderDividerStart;
    }

    public int getPhoneDividerStop() {
        return mPhoneDividerStop;
    }

    public int getReaderDividerStop() {
        return mReaderDividerStop;
    }

    @Override
    public String toString() {
        return "NegotationParameters{" +
                "mPhoneDividerStart=" + mPhoneDividerStart +
                ", mReaderDividerStart=" + mReaderDividerStart +
                ", mPhoneDividerStop=" + mPhoneDividerStop +
                ", mReaderDividerStop=" + mReaderDividerStop +
                '}';
    }
}

/*
 * Holds one set of speed values as final fields, all set in the constructor and returned unchanged
 * by getters: an int pre-carrier value, receive and transmit dividers as ints, and receive and
 * transmit frequencies as floats. It also keeps a ReaderParameters and a PinPlusDeviceInfo
 * reference exactly as passed in. Neither reference is checked, so null is accepted.
 */
package com.fenvevo.readerlib.pinplus.manchester.negotiation.model;

import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.pinplus.model.PinPlusDeviceInfo;

public class SpeedNegotiationInfo {
    private final int mPreCarrier;
    private final int mRxDivider;
    private final int mTxDivider;
    private final float mRxFrequency;
    private final float mTxFrequency;
    private final ReaderParameters mParameters;
    private final PinPlusDeviceInfo mPinPlusDeviceInfo;

    /**
     * No divider is derived from a frequency or checked against one here, so each divider and its
     * matching frequency stay consistent only if the caller passes them that way.
     */
    public SpeedNegotiationInfo(int preCarrier, int rxDivider, int txDivider, float rxFrequency, float txFrequency, ReaderParameters parameters, PinPlusDeviceInfo info) {
        this.mPreCarrier = preCarrier;
        this.mRxDivider = rxDivider;
        this.mTxDivider = txDivider;
        this.mRxFrequency = rxFrequency;
        this.mTxFrequency = txFrequency;
        this.mParameters = parameters;
        this.mPinPlusDeviceInfo = info;
    }

    public int getPreCarrier() {
        return mPreCarrier;
    }

    public int getRxDivider() {
        return mRxDivider;
    }

    public int getTxDivider() {
        return mTxDivider;
    }

    public float getRxFrequency() {
        return mRxFrequency;
    }

    public float getTxFrequency() {
        return mTxFrequency;
    }

    public ReaderParameters getParameters() {
        return mParameters;
    }

    public PinPlusDeviceInfo getPinPlusDeviceInfo() {
        return mPinPlusDeviceInfo;
    }

    /**
     * String concatenation calls the two nested objects' own toString output, and a null reference
     * is printed as "null".
     */
    @Override
    public String toString() {
        return "SpeedNegotiationInfo{" +
                "mPreCarrier=" + mPreCarrier +
                ", mRxDivider=" + mRxDivider +
                ", mTxDivider=" + mTxDivider +
                ", mRxFrequency=" + mRxFrequency +
                ", mTxFrequency=" + mTxFrequency +
                ", mParameters=" + mParameters +
                ", mPinPlusDeviceInfo=" + mPinPlusDeviceInfo +
                '}';
    }
}

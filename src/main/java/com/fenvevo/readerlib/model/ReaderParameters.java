/*
 * Carries the settings a reader connection is opened with: transport mode, reader type, address,
 * Bluetooth name, signalling flags and a transmit sample-rate divider. Instances are made through
 * the nested Builder, whose create() passes each collected value to the private constructor. After
 * that, only the connection mode can change, through setConnectionMode.
 */
package com.fenvevo.readerlib.model;

public class ReaderParameters {

    private final ReaderType mReaderType;
    private final String mAddress;
    private final boolean mUseManchester;
    private final boolean mUseVoiceRecognitionMode;
    private final String mBluetoothName;
    private final boolean mIsWubleReader;
    private final boolean mIsPinCSR;
    private final boolean mIsPinLite;
    private final int mTxSampleRateDivider;
    private boolean mUseOpenSL;

    /**
     * Not final because setConnectionMode can replace it after the instance is built.
     */
    private ConnectionMode mConnectionMode;

    private ReaderParameters(final ConnectionMode connectionMode, final ReaderType readerType, final String address, String bluetoothName, boolean useManchester, boolean useVoiceRecognitionMode, final boolean useOpenSL, final int txSampleRateDivider, boolean isWubleReader, boolean isPinCSR, boolean isPinLite) {
        mConnectionMode = connectionMode;
        mBluetoothName = bluetoothName;
        mReaderType = readerType;
        mAddress = address;
        mUseManchester = useManchester;
        mUseVoiceRecognitionMode = useVoiceRecognitionMode;
        mIsWubleReader = isWubleReader;
        mIsPinCSR = isPinCSR;
        mIsPinLite = isPinLite;
        // A divider below 4 falls back to 20. This includes the Builder's default 0 when
        // setTxSampleRateDivider is never called. For example, 0 becomes 20, 3 becomes 20 and 4
        // stays 4.
        if (txSampleRateDivider < 4) {
            mTxSampleRateDivider = 20;
        } else {
            mTxSampleRateDivider = txSampleRateDivider;
        }
        mUseOpenSL = useOpenSL;
    }

    /**
     * Fields start at Java defaults (null, false, 0), and any value left unset reaches the
     * constructor that way.
     */
    public static class Builder {

        private ReaderType mReaderType;
        private String mAddress;
        private String mBluetoothName;
        private boolean mUseManchester;
        private boolean mUseVoiceRecognitionMode;
        private boolean mIsWubleReader;
        private boolean mIsPinLite;
        private boolean mIsPinCSR;
        private ConnectionMode mConnectionMode;
        private int mTxSampleRateDivider;
        private boolean mUseOpenSL;

        public Builder setConnectionMode(final ConnectionMode connectionMode) {
            mConnectionMode = connectionMode;
            return this;
        }

        public Builder setReaderType(final ReaderType readerType) {
            mReaderType = readerType;
            return this;
        }

        public Builder setAddress(final String address) {
            mAddress = address;
            return this;
        }

        public Builder setBluetoothName(String bluetoothName) {
            mBluetoothName = bluetoothName;
            return this;
        }

        public Builder setUseManchester(final boolean useManchester) {
            mUseManchester = useManchester;
            return this;
        }

        public Builder setUseVoiceRecognitionMode(final boolean useVoiceRecognitionMode) {
            mUseVoiceRecognitionMode = useVoiceRecognitionMode;
            return this;
        }

        public Builder setUseOpenSL(final boolean useOpenSL) {
            mUseOpenSL = useOpenSL;
            return this;
        }

        /**
         * Any value below 4 passed here is replaced with 20 by the constructor.
         */
        public Builder setTxSampleRateDivider(int txSampleRateDivider) {
            mTxSampleRateDivider = txSampleRateDivider;
            return this;
        }

        /**
         * This setter and the two after it return void, unlike the others, so they cannot be
         * chained and must be called as separate statements before create().
         */
        public void setIsPinCSR(boolean isPinCSR) {
            mIsPinCSR = isPinCSR;
        }

        public void setIsWubleReader(final boolean isWubleReader) {
            mIsWubleReader = isWubleReader;
        }

        public void setIsPinLite(final boolean isPinLite) {
            mIsPinLite = isPinLite;
        }

        /**
         * Each call builds a new instance from the current builder values, so one builder can
         * produce several parameter sets.
         */
        public ReaderParameters create() {
            return new ReaderParameters(mConnectionMode, mReaderType, mAddress, mBluetoothName, mUseManchester, mUseVoiceRecognitionMode, mUseOpenSL, mTxSampleRateDivider, mIsWubleReader, mIsPinCSR, mIsPinLite);
        }
    }

    public ConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public ReaderType getReaderType() {
        return mReaderType;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getBluetoothName() {
        return mBluetoothName;
    }

    public boolean isUseManchester() {
        return mUseManchester;
    }

    public boolean isUseVoiceRecognitionMode() {
        return mUseVoiceRecognitionMode;
    }

    /**
     * The only mutator; it lets an already built parameter set switch to another connection mode.
     */
    public void setConnectionMode(ConnectionMode connectionMode) {
        mConnectionMode = connectionMode;
    }

    public int getTxSampleRateDivider() {
        return mTxSampleRateDivider;
    }

    public boolean isWubleReader() {
        return mIsWubleReader;
    }

    public boolean isPinCSR() {
        return mIsPinCSR;
    }

    public boolean isPinLite() {
        return mIsPinLite;
    }

    public boolean isUseOpenSL() {
        return mUseOpenSL;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ReaderParameters{");
        sb.append("mAddress='").append(mAddress).append('\'');
        sb.append(", mBluetoothName='").append(mBluetoothName).append('\'');
        sb.append(", mUseManchester=").append(mUseManchester);
        sb.append(", mUseVoiceRecognitionMode=").append(mUseVoiceRecognitionMode);
        sb.append(", mIsWubleReader=").append(mIsWubleReader);
        sb.append(", mIsPinCSR=").append(mIsPinCSR);
        sb.append(", mTxSampleRateDivider=").append(mTxSampleRateDivider);
        sb.append(", mUseOpenSL=").append(mUseOpenSL);
        sb.append(", mConnectionMode=").append(mConnectionMode);
        sb.append(", mReaderType=").append(mReaderType);
        sb.append('}');
        return sb.toString();
    }
}

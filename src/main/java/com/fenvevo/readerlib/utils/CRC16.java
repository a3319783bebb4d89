package com.fenvevo.readerlib.utils;

/**
 * CRC-16/CCITT: polynomial 0x1021, initial value 0xFFFF, no reflection and no final XOR.
 */
public class CRC16 {

    private int mValue = 0xFFFF;

    public void update(byte[] bytes, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            mValue ^= (bytes[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                mValue = (mValue & 0x8000) != 0 ? (mValue << 1) ^ 0x1021 : mValue << 1;
            }
            mValue &= 0xFFFF;
        }
    }

    public long getValue() {
        return mValue;
    }

    /**
     * @return the value high byte first
     */
    public byte[] toByteArray() {
        return new byte[]{(byte) (mValue >> 8), (byte) mValue};
    }

    /**
     * @return the value low byte first
     */
    public byte[] toInvertedByteArray() {
        return new byte[]{(byte) mValue, (byte) (mValue >> 8)};
    }
}

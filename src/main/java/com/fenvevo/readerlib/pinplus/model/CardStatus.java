/*
 * Decodes a reader response byte array into card status flags, all in the constructor. Bytes 6 and
 * 7 are the command status: both zero means the response is ok, and the pair 0xFF then 0xD5 sets
 * the mute flag. Byte 8 is tested bit by bit for chip card presence, chip source and magnetic
 * stripe source. Getters then return the stored flags, and two setters can overwrite the ok and
 * mute flags afterwards.
 */
package com.fenvevo.readerlib.pinplus.model;

import com.fenvevo.readerlib.pinplus.util.Utils;

public class CardStatus {

    /**
     * These are offsets into the whole array given to the constructor.
     */
    public static final int COMMAND_STATUS_BYTE_ONE_POSITION = 6;
    public static final int COMMAND_STATUS_BYTE_TWO_POSITION = 7;
    public static final int CARD_STATUS_BYTE_ONE_POSITION = 8;

    private boolean mResponseStatusOk;
    private boolean mChipCardAvailable;

    private boolean mMagneticStripeSource;
    private boolean mChipSource;

    //TODO: Add track1, track2 & track3 support
    private boolean mTrack1Available;
    private boolean mTrack2Available;
    private boolean mTrack3Available;
    private boolean mCardMute;

    private int mCardAvailableMask = 0x01;
    private int mTrack3AvailableMask = 0x04;
    private int mTrack2AvailableMask = 0x08;
    private int mTrack1AvailableMask = 0x10;
    private int mChipSourceMask = 0x40;
    private int mMagneticStripeSourceMask = 0x80;

    public boolean isChipCardAvailable() {
        return mChipCardAvailable;
    }

    public boolean isChipSource() {
        return mChipSource;
    }

    public boolean isMagneticStripeSource() {
        return mMagneticStripeSource;
    }

    /**
     * The array must hold at least 9 bytes or an ArrayIndexOutOfBoundsException is thrown.
     */
    public CardStatus(byte[] commandData) {
        // Any other pair of status bytes, including the mute pair, leaves the ok flag false.
        if (commandData[COMMAND_STATUS_BYTE_ONE_POSITION] == 0x00 && commandData[COMMAND_STATUS_BYTE_TWO_POSITION] == 0x00) {
            mResponseStatusOk = true;
        } else {
            mResponseStatusOk = false;
        }

        // A Java byte ranges from -128 to 127, so comparing a raw byte with the int 0xFF would
        // never match. Each status byte goes through Utils.unsignedByte before the comparison.
        if (Utils.unsignedByte(commandData[COMMAND_STATUS_BYTE_ONE_POSITION]) == 0xFF
                && Utils.unsignedByte(commandData[COMMAND_STATUS_BYTE_TWO_POSITION]) == 0xD5) {
            // Card mute response
            mCardMute = true;
        } else {
            mCardMute = false;
        }

        // The byte is sign-extended before the &, but each mask keeps only low bits. For byte
        // 0x41, 0x41 & 0x01 gives 0x01, which sets chip card available, and 0x41 & 0x80 gives 0,
        // so magnetic stripe source stays false.
        mChipCardAvailable = (commandData[CARD_STATUS_BYTE_ONE_POSITION] & mCardAvailableMask) == mCardAvailableMask;
        mChipSource = (commandData[CARD_STATUS_BYTE_ONE_POSITION] & mChipSourceMask) == mChipSourceMask;
        mMagneticStripeSource = (commandData[CARD_STATUS_BYTE_ONE_POSITION] & mMagneticStripeSourceMask) == mMagneticStripeSourceMask;
    }

    public boolean isResponseStatusOk() {
        return mResponseStatusOk;
    }

    /**
     * This overwrites the value the constructor derived from the status bytes.
     */
    public void setResponseStatusOk(boolean mResponseStatusOk) {
        this.mResponseStatusOk = mResponseStatusOk;
    }

    @Override
    public String toString() {
        return "CardStatus{" +
                "mResponseStatusOk=" + mResponseStatusOk +
                ", mChipCardAvailable=" + mChipCardAvailable +
                ", mMagneticStripeSource=" + mMagneticStripeSource +
                ", mChipSource=" + mChipSource +
                ", mTrack1Available=" + mTrack1Available +
                ", mTrack2Available=" + mTrack2Available +
                ", mTrack3Available=" + mTrack3Available +
                ", mCardMute=" + mCardMute +
                ", mCardAvailableMask=" + mCardAvailableMask +
                ", mTrack3AvailableMask=" + mTrack3AvailableMask +
                ", mTrack2AvailableMask=" + mTrack2AvailableMask +
                ", mTrack1AvailableMask=" + mTrack1AvailableMask +
                ", mChipSourceMask=" + mChipSourceMask +
                ", mMagneticStripeSourceMask=" + mMagneticStripeSourceMask +
                '}';
    }

    public boolean isCardMute() {
        return mCardMute;
    }

    public void setCardMute(boolean mCardMute) {
        this.mCardMute = mCardMute;
    }
}

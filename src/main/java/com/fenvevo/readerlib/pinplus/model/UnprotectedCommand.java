/*
 * Value object that pairs a command Type with its command data and an application timeout. The
 * command data is handled as Base64 text: toString decodes it with android.util.Base64 and prints
 * the bytes as hex, so toString needs decodable Base64.
 */
package com.fenvevo.readerlib.pinplus.model;

import android.util.Base64;

import com.fenvevo.readerlib.utils.HexUtils;

/**
 * An object holding the command to be send unprotected
 */
public class UnprotectedCommand {

    private Type mType;

    private String mCommandData;

    private int mAppTimeout;

    /**
     * Known unprotected commands.
     * The order is alphabetically.
     */
    public enum Type {
        CardStatus("card_status"),
        CardWait("card_wait"),
        DisplayInsertCard("display_text_insert_card"),
        DisplayPleaseWait("display_text_please_wait"),
        DisplayTxAborted("display_text_tx_aborted"),
        EnterProtectedSession("enter_protected_session"),
        InitTransaction("init");

        /**
         * Each constant carries a lower-case text label, returned by getText.
         */
        final private String mText;

        Type(String text) {
            mText = text;
        }

        public final String getText() {
            return mText;
        }
    }

    public UnprotectedCommand(Type type, String commandData, int appTimeout) {
        mType = type;
        mCommandData = commandData;
        mAppTimeout = appTimeout;
    }

    public Type getType() {
        return mType;
    }

    public String getCommandData() {
        return mCommandData;
    }

    public int getAppTimeout() {
        return mAppTimeout;
    }

    @Override
    public String toString() {
        return "UnprotectedCommand{" +
                "mType='" + mType + '\'' +
                ", mCommandData='" + HexUtils.bsToString(Base64.decode(mCommandData, Base64.DEFAULT), false) + '\'' +
                ", mAppTimeout='" + mAppTimeout + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        UnprotectedCommand command = (UnprotectedCommand) o;

        if (mAppTimeout != command.mAppTimeout)
            return false;
        // Both equals and hashCode dereference mCommandData and mType, so they rely on the
        // constructor receiving non-null values.
        if (!mCommandData.equals(command.mCommandData))
            return false;
        if (mType != command.mType)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The hash combines type, data and timeout with a 31 multiplier over the same three fields
        // equals compares, so equal commands share a hash.
        int result = mType.hashCode();
        result = 31 * result + mCommandData.hashCode();
        result = 31 * result + mAppTimeout;
        return result;
    }
}

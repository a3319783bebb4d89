/*
 * Pairs the raw bytes of a reader command with its timeout. The command can be given as Base64
 * text, which is decoded once here, or as a byte array, which is stored as given.
 */
package com.fenvevo.readerlib.model;

import android.util.Base64;

import com.fenvevo.readerlib.utils.HexUtils;

public class CommandWithTimeout {

    private final byte[] mCommandBytes;
    private final int mTimeout;

    public CommandWithTimeout(String command, int timeout) {
        mTimeout = timeout;
        // Android's Base64.decode throws IllegalArgumentException on malformed input, so a bad
        // string fails at construction, not at send time.
        mCommandBytes = Base64.decode(command, Base64.NO_WRAP);
    }

    public CommandWithTimeout(byte[] command, int timeout) {
        mCommandBytes = command;
        mTimeout = timeout;
    }

    public byte[] getCommandBytes() {
        return mCommandBytes;
    }

    public int getTimeout() {
        return mTimeout;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CommandWithTimeout{");
        // Shows the bytes as hex so logs are readable.
        sb.append("mCommandBytes=").append(HexUtils.bsToString(mCommandBytes));
        sb.append(", mTimeout=").append(mTimeout);
        sb.append('}');
        return sb.toString();
    }
}

/*
 * Wraps the raw bytes returned by a reader together with an optional error. A response counts as
 * successful exactly when no error was given. The bytes can be read raw, as hex or as Base64.
 */
package com.fenvevo.readerlib.model;

import android.support.annotation.Nullable;
import android.util.Base64;

import com.fenvevo.readerlib.utils.HexUtils;

public class ReaderResponse {

    private final byte[] mResponse;
    private final ReaderError mReaderError;

    public ReaderResponse(final byte[] response) {
        this(response, null);
    }

    public ReaderResponse(final byte[] response, @Nullable final ReaderError error) {
        mResponse = response;
        mReaderError = error;
    }

    public boolean isSuccessful() {
        return mReaderError == null;
    }

    public String getBase64String() {
        // A null or empty payload gives null rather than an empty string.
        if (mResponse == null || mResponse.length == 0) {
            return null;
        }
        try {
            return Base64.encodeToString(mResponse, Base64.NO_WRAP);
        } catch (AssertionError assertionError) {
            return null;
        }
    }

    public String getHexString() {
        return HexUtils.bsToString(mResponse);
    }

    public byte[] getBytes() {
        return mResponse;
    }

    public ReaderError getReaderError() {
        return mReaderError;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ReaderResponse{");
        // Appending a byte array prints its identity string, not its contents; getHexString gives
        // the contents.
        sb.append(", mResponse='").append(mResponse).append('\'');
        sb.append(", mReaderError='").append(mReaderError).append('\'');
        sb.append('}');
        return sb.toString();
    }
}

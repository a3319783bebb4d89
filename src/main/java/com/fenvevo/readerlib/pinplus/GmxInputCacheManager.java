/*
 * Splits an incoming byte stream into messages that end with two consecutive 0x0E bytes. Bytes are
 * buffered across chunks, and each complete message, terminator included, goes to the listener.
 */
package com.fenvevo.readerlib.pinplus;

import java.io.ByteArrayOutputStream;

public class GmxInputCacheManager implements CacheManager {

    private CacheManager.MessageCompleteListener mOnCompleteListener;
    private ByteArrayOutputStream mByteOut;
    /**
     * Whether the last byte was a first terminator byte; kept per instance and cleared by reset().
     */
    private boolean mFirstHalfofEOMRead = false;

    public GmxInputCacheManager(final CacheManager.MessageCompleteListener onCompleteListener) {
        mOnCompleteListener = onCompleteListener;
        mByteOut = new ByteArrayOutputStream();
    }

    @Override
    public void reset() {
        if (mByteOut != null) {
            mByteOut.reset();
        }
        mFirstHalfofEOMRead = false;
    }

    public void addChunk(byte[] bytes) {
        int nSize = bytes.length;
        // Scans byte by byte with the flag kept in a field, so a terminator split across two
        // chunks is still detected.
        for (int i = 0; i < nSize; i++) {
            mByteOut.write(bytes[i]);

            if (bytes[i] == 0x0E) {
                // Message terminator: two consecutive 0x0E bytes
                if (mFirstHalfofEOMRead) {
                    mFirstHalfofEOMRead = false;
                    byte[] chunk = mByteOut.toByteArray();
                    // The buffer is cleared after copying and before the callback, so the next
                    // message starts empty. For example, 0E 0E 0E ends a message at the second
                    // byte, and the third byte then sets the flag again.
                    mByteOut.reset();
                    mOnCompleteListener.onMessageComplete(chunk);
                } else {
                    mFirstHalfofEOMRead = true;
                }
            } else {
                // Any other byte clears the flag, so 0E 41 0E does not end a message.
                mFirstHalfofEOMRead = false;
            }
        }
    }
}

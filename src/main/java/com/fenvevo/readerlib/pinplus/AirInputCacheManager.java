/*
 * Reassembles framed messages from a byte stream that arrives in chunks of any size. Each addChunk
 * appends to the cache, then reads the header at the start of the cache to compute the full frame
 * length. Each complete frame is cut off and passed to the MessageListener, and a partial
 * remainder waits for later chunks. addChunk is synchronized, so appending and splitting from
 * different threads do not interleave.
 */
package com.fenvevo.readerlib.pinplus;

import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.pinplus.util.Utils;

import java.util.Arrays;

public class AirInputCacheManager implements CacheManager {

    MessageListener mMessageListener;
    byte[] mResponseCache;

    public AirInputCacheManager(final MessageListener messageListener) {
        mMessageListener = messageListener;
        // Starts with an empty array so the first concatenation has something to append to.
        reset();
    }

    @Override
    public void reset() {
        mResponseCache = new byte[0];
    }

    @Override
    public synchronized void addChunk(final byte[] chunk) {
        mResponseCache = Utils.concatByteArrays(mResponseCache, chunk);
        checkCacheForMessages();
    }

    private void checkCacheForMessages() {
        while (true) {
            if (mResponseCache.length == 0) {
                return;
            }
            int messageLength = 0;
            try {
                // If the header is still too short to parse, the length stays 0 and the loop
                // returns to wait for more bytes.
                messageLength = Utils.getPayloadLengthForFramedMessageFromHeader(mResponseCache);
            } catch (PinPlusParseErrorException e) {
                // message length could not be determined yet
            }
            if (messageLength <= 0) {
                return;
            }
            // payload + headers + 3 footer bytes
            int bytesExpectedForMessageInCache = messageLength + Utils.getExpectedCommandHeaderPlusProtocolHeaderLength(mResponseCache) + 3;
            if (Utils.isProtected(mResponseCache, true)) {
                // protected messages carry a 4 byte MAC
                bytesExpectedForMessageInCache += 4;
            }
            if (bytesExpectedForMessageInCache <= 0) {
                return;
            }
            // One chunk can complete several frames, and the loop delivers them in order. It stops
            // when the cache is empty or the next frame is still incomplete.
            if (mResponseCache.length >= bytesExpectedForMessageInCache) {
                byte[] bytesInCache = Arrays.copyOf(mResponseCache, bytesExpectedForMessageInCache);
                mResponseCache = Arrays.copyOfRange(mResponseCache, bytesExpectedForMessageInCache, mResponseCache.length);
                // The cache is trimmed before the callback, so the listener runs on the adding
                // thread, with the lock held, after this frame has been removed.
                mMessageListener.onMessageComplete(bytesInCache);
            }
            else {
                break;
            }
        }
    }

    public interface MessageListener {
        void onMessageComplete(final byte[] message);
    }
}

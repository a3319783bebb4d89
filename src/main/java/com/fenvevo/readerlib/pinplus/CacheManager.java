package com.fenvevo.readerlib.pinplus;

/**
 * Reassembles whole messages from the chunks a Bluetooth Smart transport receives.
 */
public interface CacheManager {

    void reset();

    void addChunk(byte[] chunk);

    interface MessageCompleteListener {
        void onMessageComplete(byte[] message);
    }
}

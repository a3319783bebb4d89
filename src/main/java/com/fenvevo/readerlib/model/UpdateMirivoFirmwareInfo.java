/*
 * An immutable progress report of bytes sent out of a total, for example 128/300 partway through
 * an update. The tests expect 0/0 when an update is stopped.
 */
package com.fenvevo.readerlib.model;

/**
 * Progress of a Mirivo firmware update.
 */
public class UpdateMirivoFirmwareInfo {

    private final int mBytesSent;
    private final int mTotalBytes;

    public UpdateMirivoFirmwareInfo(int bytesSent, int totalBytes) {
        mBytesSent = bytesSent;
        mTotalBytes = totalBytes;
    }

    public int getBytesSent() {
        return mBytesSent;
    }

    public int getTotalBytes() {
        return mTotalBytes;
    }

    @Override
    public String toString() {
        return "UpdateMirivoFirmwareInfo{" + mBytesSent + "/" + mTotalBytes + '}';
    }
}

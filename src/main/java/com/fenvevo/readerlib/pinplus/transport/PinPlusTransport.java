/*
 * Contract shared by the reader transports: send bytes, tear down, query connection.
 */
package com.fenvevo.readerlib.pinplus.transport;

public interface PinPlusTransport {
    void sendData(byte[] data);
    void cleanup();
    boolean isConnected();
}

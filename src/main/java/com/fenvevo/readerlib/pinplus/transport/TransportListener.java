/*
 * Transport events for the owner: messages, send completion, readiness, disconnects, errors,
 * init-timeout control.
 */
package com.fenvevo.readerlib.pinplus.transport;

public interface TransportListener {
    void onReceive(byte[] data);

    void onMessageSent();
    void onTransportReady();
    void onTransportDisconnected();

    void onTransportError();

    void onFatalTransportError();

    void installInitTimeout();
    void cancelInitTimeout();
}

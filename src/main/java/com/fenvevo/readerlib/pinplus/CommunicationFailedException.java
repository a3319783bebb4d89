package com.fenvevo.readerlib.pinplus;

/**
 * Thrown by a TransportState when an exchange can no longer succeed.
 */
public class CommunicationFailedException extends Exception {

    public CommunicationFailedException(String message) {
        super(message);
    }
}

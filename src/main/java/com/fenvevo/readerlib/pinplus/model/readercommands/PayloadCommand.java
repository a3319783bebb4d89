/*
 * Adds a byte payload to a queued command. The array is stored and returned as is, with no copy,
 * so anyone sharing it sees later changes.
 */
package com.fenvevo.readerlib.pinplus.model.readercommands;

import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.pinplus.OnReaderResponse;

public class PayloadCommand extends BaseReaderCommand {

    private final byte[] mMessage;

    public PayloadCommand(ReaderCommandType type, byte[] message, OnReaderResponse callback) {
        super(type, callback);
        mMessage = message;
    }

    public byte[] getMessage() {
        return mMessage;
    }
}

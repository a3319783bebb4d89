package com.fenvevo.readerlib.pinplus.model.readercommands;

import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.pinplus.OnReaderResponse;

/**
 * A command queued to the PIN+ reader thread, with the callback that receives its answer.
 */
public class BaseReaderCommand {

    private final ReaderCommandType mType;
    private final OnReaderResponse mCallback;

    public BaseReaderCommand(ReaderCommandType type, OnReaderResponse callback) {
        mType = type;
        mCallback = callback;
    }

    public ReaderCommandType getType() {
        return mType;
    }

    public OnReaderResponse getCallback() {
        return mCallback;
    }
}

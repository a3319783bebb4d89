/*
 * A payload command whose type is always LoadFile. It carries one block of bytes and a flag that
 * marks whether it is the last block.
 */
package com.fenvevo.readerlib.pinplus.model.readercommands;

import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.pinplus.OnReaderResponse;

public class LoadFileCommand extends PayloadCommand {

    private final boolean mIsLastBlock;

    public LoadFileCommand(byte[] message, boolean isLastBlock, OnReaderResponse callback) {
        super(ReaderCommandType.LoadFile, message, callback);
        mIsLastBlock = isLastBlock;
    }

    public boolean isLastBlock() {
        return mIsLastBlock;
    }
}

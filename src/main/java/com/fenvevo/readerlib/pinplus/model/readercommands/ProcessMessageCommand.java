/*
 * Its type is always ProcessMessage, and its content is a CommandWithTimeout object rather than
 * bytes. That is why it extends BaseReaderCommand directly instead of PayloadCommand.
 */
package com.fenvevo.readerlib.pinplus.model.readercommands;

import com.fenvevo.readerlib.model.CommandWithTimeout;
import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.pinplus.OnReaderResponse;

public class ProcessMessageCommand extends BaseReaderCommand {

    private final CommandWithTimeout mCommandWithTimeout;

    public ProcessMessageCommand(OnReaderResponse callback, CommandWithTimeout commandWithTimeout) {
        super(ReaderCommandType.ProcessMessage, callback);
        mCommandWithTimeout = commandWithTimeout;
    }

    public CommandWithTimeout getCommandWithTimeout() {
        return mCommandWithTimeout;
    }
}

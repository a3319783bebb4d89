package com.fenvevo.readerlib.Devices;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.model.CommandWithTimeout;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.pinplus.OnReaderResponse;
import com.fenvevo.readerlib.pinplus.PinPlusAdapter;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.pinplus.model.readercommands.BaseReaderCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.EchoCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.LoadFileCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.PayloadCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.ProcessMessageCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.SetComParamsCommand;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Worker thread that feeds queued reader commands to the PIN+ adapter one at a time, and only
 * proceeds to the next command after next() has been called.
 */
public class PinPlusReaderThread extends BaseReaderThread {

    private final PinPlusAdapter mPinPlusAdapter;
    private final PinPlusReaderDevice mDevice;
    private LinkedBlockingQueue<BaseReaderCommand> mMessageQueue = new LinkedBlockingQueue<BaseReaderCommand>();
    /**
     * One-shot latch, replaced for each command taken, so next() releases exactly one waiting
     * command. Volatile so that next() on a response thread sees the latch now in use.
     */
    private volatile CountDownLatch mBarrier;

    public PinPlusReaderThread(PinPlusReaderDevice device, PinPlusAdapter pinPlusAdapter, CardReaderDevice.OnCardReaderListener listener) {
        super(listener);
        this.mDevice = device;
        this.mPinPlusAdapter = pinPlusAdapter;
        // A latch from the start, so a next() or clearQueue() before the first command has one to
        // count down; each command taken then gets its own.
        this.mBarrier = new CountDownLatch(1);
    }

    /**
     * onStarted is always reported. If the device is not connected, a transport error and
     * onStopped follow without any commands being taken. Once connected, the loop runs until the
     * thread is interrupted, and onStopped is not reached.
     */
    public void run() {
        if( mCardReaderListener != null ) {
            mCardReaderListener.onStarted(mDevice);
        }

        if( this.mDevice.isConnected() ) {
            if( mCardReaderListener != null ) {
                mCardReaderListener.onReady(mDevice);
            }

            while (true) {
                try {
                    // Blocks until a command is queued. An interrupt ends the thread.
                    BaseReaderCommand command = mMessageQueue.take();
                    // A fresh latch for this command, made before it is sent, so a next() that
                    // came while no command was waiting does not release it.
                    mBarrier = new CountDownLatch(1);

                    switch (command.getType()) {
                        case DeviceInfo:
                            sendDeviceInfo(command.getCallback());
                            break;
                        case SetComParams:
                            // The type tag decides the cast, so a command whose type does not
                            // match its class throws ClassCastException here and is reported as a
                            // general error.
                            SetComParamsCommand setComParamsCommand = (SetComParamsCommand) command;
                            sendSetComParams(command.getCallback(), setComParamsCommand.getPreCarrierMs(), setComParamsCommand.getRxDivider());
                            break;
                        case EnterProtectedMode:
                            sendEnterProtectedMode(command.getCallback());
                            break;
                        case ProcessMessage:
                            ProcessMessageCommand processMessageCommand = (ProcessMessageCommand) command;
                            sendData(processMessageCommand.getCommandWithTimeout(), processMessageCommand.getCallback());
                            break;
                        case WaitForCard:
                            sendWaitForCard(command.getCallback());
                            break;
                        case CardStatus:
                            sendCardStatus(command.getCallback());
                            break;
                        case InitTransaction:
                            sendInitTransaction(command.getCallback());
                            break;
                        case DisplayTextPleaseWait:
                            sendDisplayTextPleaseWait(command.getCallback());
                            break;

                        case Echo:
                            EchoCommand echoCommand = (EchoCommand) command;
                            sendEcho(echoCommand.getMessage(), echoCommand.getResponseLength(), echoCommand.getCallback());
                            break;

                        case PrepareFileLoad:
                            PayloadCommand payloadCommand = (PayloadCommand) command;
                            sendPrepareFileLoad(payloadCommand.getMessage(), payloadCommand.getCallback());
                            break;

                        case LoadFile:
                            LoadFileCommand loadFileCommand = (LoadFileCommand) command;
                            sendLoadFile(loadFileCommand.getMessage(), loadFileCommand.isLastBlock(), loadFileCommand.getCallback());
                            break;
                        case LeaveProtectedModeUnencrypted:
                            sendLeaveProtectedModeUnencrypted(command.getCallback());
                            break;
                        // The unknown type is thrown and caught just below, so it is reported as a
                        // general error and the loop continues.
                        default:
                            Log.e("Unknown reader command received ");
                            throw new RuntimeException("Unknown reader command received "+command.getType());
                    }

                    // Wait until next() is called before taking the next command from the queue
                    mBarrier.await();
                } catch (InterruptedException ex) {
                    return;
                } catch (Exception ex) {
                    // Any other failure, including adapter IOExceptions, is reported and the loop
                    // keeps running; the next command gets a fresh latch when it is taken.
                    sendError(mDevice, PinPlusReaderError.GENERAL_ERROR);
                }
            }
        }

        // Device is not connected: report a transport error and stop
        sendError(mDevice, PinPlusReaderError.TRANSPORT_ERROR);

        if( mCardReaderListener != null ) {
            mCardReaderListener.onStopped(mDevice);
        }
    }

    private void sendLeaveProtectedModeUnencrypted(OnReaderResponse callback) {
        this.mPinPlusAdapter.leaveProtectedModeUnencrypted(callback);
    }

    public void sendError(CardReaderDevice device, PinPlusReaderError error) {
        sendError(device, error, null);
    }

    private void sendDeviceInfo(OnReaderResponse callback) {
        this.mPinPlusAdapter.getDeviceInfo(callback);
    }

    /**
     * Unlike the other callers, this one does not check for a null listener.
     */
    public void sendDeviceInfoError(PinPlusParseErrorException exception, ConnectionMode mode) {
        mCardReaderListener.onDeviceInfoError(exception, mode);
    }

    private void sendSetComParams(final OnReaderResponse callback, int preCarrierMs, int rxDivider) {
        this.mPinPlusAdapter.setComParameters(callback, preCarrierMs, rxDivider );
    }

    private void sendPrepareFileLoad(final byte[] message, final OnReaderResponse onReaderResponse) throws IOException {
        this.mPinPlusAdapter.prepareFileLoad(message, onReaderResponse);
    }

    private void sendCardStatus(final OnReaderResponse onReaderResponse) {
        this.mPinPlusAdapter.cardStatus(onReaderResponse);
    }

    private void sendInitTransaction(final OnReaderResponse onReaderResponse) {
        this.mPinPlusAdapter.initTransaction(onReaderResponse);
    }

    private void sendEcho(final byte[] message, final int responseLength, final OnReaderResponse onReaderResponse) {
        this.mPinPlusAdapter.echoCommand(message, responseLength, onReaderResponse);
    }

    private void sendEnterProtectedMode(OnReaderResponse onReaderResponse) throws IOException {
        this.mPinPlusAdapter.enterProtectedMode(onReaderResponse);
    }

    private void sendLoadFile(byte[] message, boolean lastBlock, OnReaderResponse onReaderResponse) throws IOException {
        this.mPinPlusAdapter.loadFile(message, lastBlock, onReaderResponse);
    }

    private void sendWaitForCard(final OnReaderResponse onReaderResponse) {
        this.mPinPlusAdapter.waitForCard(onReaderResponse);
    }

    private void sendDisplayTextPleaseWait(final OnReaderResponse onReaderResponse) {
        this.mPinPlusAdapter.displayTextPleaseWait(onReaderResponse);
    }

    private void sendData(final CommandWithTimeout commandWithTimeout, final OnReaderResponse onReaderResponse) {
        this.mPinPlusAdapter.sendData(commandWithTimeout.getCommandBytes(), onReaderResponse, commandWithTimeout.getTimeout());
    }

    /**
     * Blocks only if the queue is bounded. The queue here has no limit, so put returns at once.
     */
    public void queue(BaseReaderCommand command) throws InterruptedException {
        mMessageQueue.put(command);
    }

    /**
     * Releases the command loop to take the next queued command. Calls made while no command is
     * waiting are lost, since each command taken gets a fresh latch.
     */
    public void next() {
        mBarrier.countDown();
    }

    /**
     * Drops pending commands and releases the one now waiting, so the loop does not stay blocked
     * on a reply that will not come.
     */
    public void clearQueue() {
        mMessageQueue.clear();
        this.next();
    }
}

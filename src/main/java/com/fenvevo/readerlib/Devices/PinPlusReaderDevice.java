/*
 * Drives a PIN+ card reader through a PinPlusAdapter transport and a PinPlusReaderThread command
 * queue. attachDevice must run first: it creates the adapter, which reports transport events back
 * to onTransportReady and onTransportError. Once the transport is connected, startReaderThread can
 * start the queue thread. Each public command method builds an OnReaderResponse callback, wraps it
 * in a command object and queues it through queueReaderCommand. Each queued callback first calls
 * mReaderThread.next() and then reports to mListener. The DeviceInfo response is parsed and
 * cached, and the cached info feeds getDeviceInfo, the battery level and the switch to new EOM
 * support.
 */
package com.fenvevo.readerlib.Devices;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.CommandWithTimeout;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.OnReaderResponse;
import com.fenvevo.readerlib.pinplus.PinPlusAdapter;
import com.fenvevo.readerlib.pinplus.TransportController;
import com.fenvevo.readerlib.pinplus.model.PinPlusDeviceInfo;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.pinplus.model.UnprotectedCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.BaseReaderCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.EchoCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.LoadFileCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.PayloadCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.ProcessMessageCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.SetComParamsCommand;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PinPlusReaderDevice extends CardReaderDevice implements TransportController.TransportControllerListener {

    /**
     * Compared with the integer firmware version from the parsed device info. A GMX reader on
     * Bluetooth Smart at or above this value gets new EOM support turned on in the adapter.
     */
    public static final int FIRST_FIRMWARE_WITH_NEW_EOM_SUPPORT = 16786440;
    /**
     * Passed to the adapter when it is created, used to build the CardReaderDeviceInfo, and read
     * for the reader type and connection mode after a DeviceInfo response.
     */
    protected ReaderParameters mReaderParameters;
    /**
     * Null until attachDevice and null again after stopReaderThread. isReady, isConnected and the
     * adapter accessors all depend on whether it is null.
     */
    private PinPlusAdapter mPinPlusAdapter;

    /**
     * Replaced by startReaderThread and set to null by stopReaderThread. The response callbacks
     * dereference it, so they assume a thread is still assigned when a response arrives.
     */
    private PinPlusReaderThread mReaderThread = null;

    /**
     * Only stored and returned through its two accessors here. Callers use it to record whether a
     * leave-protected-mode attempt was made.
     */
    private boolean mHasTriedToLeaveProtected;

    /**
     * Null until a DeviceInfo response parses successfully. Replaced each time a new DeviceInfo
     * response is parsed.
     */
    private PinPlusDeviceInfo mPinPlusDeviceInfo;

    public PinPlusReaderDevice(CardReaderManager readerManager, DeviceId deviceId, ReaderParameters readerParameters) {
        super(readerManager, deviceId);
        this.mReaderParameters = readerParameters;
    }

    public PinPlusDeviceInfo getPinPlusDeviceInfo() {
        return mPinPlusDeviceInfo;
    }

    @Override
    public CardReaderDeviceInfo getDeviceInfo() {
        // Callers get null until the first DeviceInfo response has been parsed.
        if (mPinPlusDeviceInfo == null) {
            return null;
        } else {
            return mPinPlusDeviceInfo.getCardReaderDeviceInfo(mReaderParameters);
        }
    }

    public void attachDevice() {
        // Passes this device as the TransportControllerListener, so transport readiness and
        // transport errors come back to this object.
        mPinPlusAdapter = new PinPlusAdapter(getContext(), mReaderParameters, this);
    }

    @Override
    protected boolean startReaderThread() {
        // A second thread is refused only while the current one is alive. A thread that has
        // finished is replaced by a new one.
        if (mReaderThread != null && mReaderThread.isAlive()) {
            return false;
        }

        // Needs a connected transport, so attachDevice must have run and the transport must be up
        // before commands can be queued.
        if (!isConnected()) return false;

        mReaderThread = new PinPlusReaderThread(this, mPinPlusAdapter, mListener);
        mReaderThread.start();
        return true;
    }

    @Override
    protected boolean stopReaderThread() {
        // Returns true only if a thread reference existed. The adapter is stopped and dropped in
        // either case, which makes isReady and isConnected false afterwards.
        boolean threadWasStopped = false;
        if (mReaderThread != null) {
            mReaderThread = null;
            threadWasStopped = true;
        }
        if (mPinPlusAdapter != null) {
            mPinPlusAdapter.stop();
            mPinPlusAdapter = null;
        }
        return threadWasStopped;
    }

    @Override
    public boolean isReady() {
        // Requires both an adapter and the started state. queueReaderCommand turns any other case
        // into a GENERAL_ERROR instead of queueing.
        return mPinPlusAdapter != null && mReaderState == ReaderState.STATE_STARTED;
    }

    @Override
    public boolean isConnected() {
        return mPinPlusAdapter != null && mPinPlusAdapter.isTransportConnected();
    }

    // Returns false only when queuing was interrupted; a not-ready reader is reported as an error instead.
    private boolean queueReaderCommand(BaseReaderCommand pinPlusCommand) {
        try {
            if (isReady()) {
                mReaderThread.queue(pinPlusCommand);
            } else {
                onCardReaderError(PinPlusReaderError.GENERAL_ERROR);
            }
            return true;
        } catch (InterruptedException ignored) {
            return false;
        }
    }

    @Override
    public void onTransportReady() {
        // The transport coming up is what reports this device to the manager as attached.
        getManager().deviceAttached(this);
    }

    @Override
    public void onTransportError(PinPlusReaderError readerError) {
        onTransportError(readerError, null);
    }

    private void onTransportError(PinPlusReaderError readerError, List<ReaderResponse> responses) {
        Log.e("onTransportError() " + readerError);
        // An error before the reader is ready is treated as failed detection. The device is
        // stopped and the manager receives a null attachment.
        if (!isReady()) {
            Log.i("Device not ready, failing detection");
            stop();
            getManager().deviceAttached(null);
            return;
        }
        // The queue is cleared before the error is sent, so commands still waiting do not run
        // after a failure. Any responses already collected are passed along with the error.
        mReaderThread.clearQueue();
        mReaderThread.sendError(this, readerError, responses);
    }

    public boolean setComParameters(int preCarrierMs, int rxDivider) {
        // As in every queued callback below, next() runs first to release the thread for the
        // following command, and only then is the listener notified.
        OnReaderResponse onReaderResponse = new OnReaderResponse() {
            @Override
            public void onResult(byte[] response) {
                mReaderThread.next();
                if (mListener != null) {
                    mListener.onSetComParams(PinPlusReaderDevice.this);
                }
            }

            @Override
            public void onError(PinPlusReaderError readerError) {
                onTransportError(readerError);
            }
        };

        SetComParamsCommand setComParamsCommand = new SetComParamsCommand(ReaderCommandType.SetComParams, onReaderResponse, preCarrierMs, rxDivider);
        return queueReaderCommand(setComParamsCommand);
    }

    public boolean deviceInfo() {
        OnReaderResponse onReaderResponse = new OnReaderResponse() {
            @Override
            public void onResult(byte[] response) {
                mReaderThread.next();

                // A parse failure is reported twice: once as a device-info error with the
                // connection mode, and then as GENERAL_ERROR through onError, which goes down the
                // transport-error path.
                try {
                    mPinPlusDeviceInfo = new PinPlusDeviceInfo(new ReaderResponse(response));
                } catch (PinPlusParseErrorException ex) {
                    Log.e("Error parsing PIN+ device info");
                    mReaderThread.sendDeviceInfoError(ex, mReaderParameters.getConnectionMode());
                    onError(PinPlusReaderError.GENERAL_ERROR);
                    return;
                }

                // Reads the firmware version from the info just parsed. The check combines reader
                // type, connection mode and the firmware threshold; all three must hold.
                if (mReaderParameters.getReaderType() == ReaderType.PINPLUS_GMX
                        && mReaderParameters.getConnectionMode() == ConnectionMode.BLUETOOTH_SMART
                        && getDeviceInfo().getFirmwareVersionInt() >= FIRST_FIRMWARE_WITH_NEW_EOM_SUPPORT) {
                    setNewEOMSupported();
                }
                if (mListener != null) {
                    mListener.onDeviceInfoReceived(PinPlusReaderDevice.this);
                }
            }

            @Override
            public void onError(PinPlusReaderError readerError) {
                onTransportError(readerError);
            }
        };

        BaseReaderCommand baseReaderCommand = new BaseReaderCommand(ReaderCommandType.DeviceInfo, onReaderResponse);
        return queueReaderCommand(baseReaderCommand);
    }

    public boolean enterProtectedMode() {
        OnReaderResponse onReaderResponse = new OnReaderResponse() {
            @Override
            public void onResult(byte[] response) {
                mReaderThread.next();
                if (mListener != null) {
                    mListener.onEnteredProtectedMode(PinPlusReaderDevice.this, new ReaderResponse(response));
                }
            }

            @Override
            public void onError(PinPlusReaderError readerError) {
                onTransportError(readerError);
            }
        };

        BaseReaderCommand baseReaderCommand = new BaseReaderCommand(ReaderCommandType.EnterProtectedMode, onReaderResponse);
        return queueReaderCommand(baseReaderCommand);
    }

    public boolean echo(byte[] data, int responseLength) {
        OnReaderResponse onReaderResponse = new OnReaderResponse() {
            @Override
            public void onResult(byte[] result) {
                mReaderThread.next();

                // A response with a non-success status does not count as a transport error. The
                // listener receives GENERAL_ERROR together with the raw response instead.
                if (Utils.responseSuccessful(result)) {
                    if (mListener != null) {
                        mListener.onEchoResult(PinPlusReaderDevice.this, new ReaderResponse(result));
                    }
                } else {
                    Log.e("Echo Command failed: " + HexUtils.bsToString(result, false));
                    if (mListener != null) {
                        mListener.onError(PinPlusReaderDevice.this, Collections.singletonList(new ReaderResponse(result)), PinPlusReaderError.GENERAL_ERROR);
                    }
                }
            }

            @Override
            public void onError(PinPlusReaderError readerError) {
                onTransportError(readerError);
            }
        };

        // The requested response length travels with the echo data inside the command.
        EchoCommand echoCommand = new EchoCommand(data, responseLength, onReaderResponse);

        return queueReaderCommand(echoCommand);
    }

    public boolean prepareFileLoad(byte[] fileLength) {
        OnReaderResponse onReaderResponse = new OnReaderResponse() {
            @Override
            public void onResult(byte[] result) {
                mReaderThread.next();

                if (Utils.responseSuccessful(result)) {
                    if (mListener != null) {
                        mListener.onPrepareFileLoadResult(PinPlusReaderDevice.this);
                    }
                } else {
                    Log.e("Prepare file load failed: " + HexUtils.bsToString(result, false));
                    if (mListener != null) {
                        mListener.onError(PinPlusReaderDevice.this, Collections.singletonList(new ReaderResponse(result)), PinPlusReaderError.GENERAL_ERROR);
                    }
                }
            }

            @Override
            public void onError(PinPlusReaderError readerError) {
                Log.e("Error: " + readerError);
                onTransportError(readerError);
            }
        };

        // Sends the file length as the payload. The loadFile calls are expected to follow with the
        // contents.
        PayloadCommand payloadCommand = new PayloadCommand(ReaderCommandType.PrepareFileLoad, fileLength, onReaderResponse);

        return queueReaderCommand(payloadCommand);
    }

    public boolean loadFile(byte[] contents, boolean isLast) {
        OnReaderResponse onReaderResponse = new OnReaderResponse() {
            @Override
            public void onResult(byte[] result) {
                mReaderThread.next();

                // The response is checked with the same success test used by echo and
                // prepareFileLoad.
                if (Utils.responseSuccessful(result)) {
                    if (mListener != null) {
                        mListener.onLoadFileResult(PinPlusReaderDevice.this);
                    }
                } else {
                    Log.e("Load file failed: " + HexUtils.bsToString(result, false));
                    // Unlike echo and prepareFileLoad, a failed status here goes through the
                    // reader thread's sendError and not straight to the listener.
                    mReaderThread.sendError(PinPlusReaderDevice.this, PinPlusReaderError.GENERAL_ERROR);
                }
            }

            @Override
            public void onError(PinPlusReaderError readerError) {
                Log.e("Exception: " + readerError);
                onTransportError(readerError);
            }
        };

        // isLast marks the final chunk, so a file is sent as a series of loadFile calls with only
        // the last one flagged.
        LoadFileCommand loadFileCommand = new LoadFileCommand(contents, isLast, onReaderResponse);

        return queueReaderCommand(loadFileCommand);
    }

    public boolean waitForCard() {

        OnReaderResponse onReaderResponse = new OnReaderResponse() {
            @Override
            public void onResult(byte[] result) {
                mReaderThread.next();
                if (mListener != null) {
                    mListener.onWaitingForCardResultPinPlus(PinPlusReaderDevice.this, new ReaderResponse(result));
                }
            }

            @Override
            public void onError(PinPlusReaderError readerError) {
                onTransportError(readerError);
            }
        };

        BaseReaderCommand baseReaderCommand = new BaseReaderCommand(ReaderCommandType.WaitForCard, onReaderResponse);
        return queueReaderCommand(baseReaderCommand);
    }

    public boolean cardStatus() {
        OnReaderResponse onReaderResponse = new OnReaderResponse() {
            @Override
            public void onResult(byte[] result) {
                mReaderThread.next();
                if (mListener != null) {
                    mListener.onCardStatusResult(PinPlusReaderDevice.this, new ReaderResponse(result));
                }
            }

            @Override
            public void onError(PinPlusReaderError readerError) {
                onTransportError(readerError);
            }
        };
        BaseReaderCommand baseReaderCommand = new BaseReaderCommand(ReaderCommandType.CardStatus, onReaderResponse);
        return queueReaderCommand(baseReaderCommand);
    }

    public boolean initTransaction() {

        OnReaderResponse onReaderResponse = new OnReaderResponse() {
            @Override
            public void onResult(byte[] result) {
                mReaderThread.next();
                if (mListener != null) {
                    // The single response is delivered through the same list-based callback that
                    // processMessages uses.
                    mListener.onProcessedMessage(PinPlusReaderDevice.this, Collections.singletonList(new ReaderResponse(result)));
                }
            }

            @Override
            public void onError(PinPlusReaderError readerError) {
                onTransportError(readerError);
            }
        };
        BaseReaderCommand baseReaderCommand = new BaseReaderCommand(ReaderCommandType.InitTransaction, onReaderResponse);
        return queueReaderCommand(baseReaderCommand);
    }

    public boolean leaveProtectedModeUnencrypted() {
        OnReaderResponse onReaderResponse = new OnReaderResponse() {
            @Override
            public void onResult(byte[] result) {
                mReaderThread.next();
                // On success, no listener is notified here; a DeviceInfo command is queued from
                // inside the callback instead. The refreshed info then reaches the listener
                // through onDeviceInfoReceived.
                deviceInfo();
            }

            @Override
            public void onError(PinPlusReaderError readerError) {
                onTransportError(readerError);
            }
        };
        BaseReaderCommand baseReaderCommand = new BaseReaderCommand(ReaderCommandType.LeaveProtectedModeUnencrypted, onReaderResponse);
        return queueReaderCommand(baseReaderCommand);
    }

    public boolean leaveProtectedMode(String data) {

        OnReaderResponse onReaderResponse = new OnReaderResponse() {
            @Override
            public void onResult(byte[] result) {
                mReaderThread.next();
                // As with the unencrypted variant, a successful leave triggers a new DeviceInfo
                // request and does not notify the listener directly.
                deviceInfo();
            }

            @Override
            public void onError(PinPlusReaderError readerError) {
                onTransportError(readerError);
            }
        };
        // The leave message uses the adapter's fixed leave-protected-mode timeout.
        ProcessMessageCommand processMessageCommand = new ProcessMessageCommand(onReaderResponse, new CommandWithTimeout(data, PinPlusAdapter.LEAVE_PROTECTED_MODE_TIMEOUT_MS));
        return queueReaderCommand(processMessageCommand);
    }

    public void displayTextInsertCard(OnReaderResponse onReaderResponse) {
        // Bypasses the command queue and goes straight to the adapter with the caller's callback,
        // so no next() call happens here. Calling it while the adapter is null throws a
        // NullPointerException.
        mPinPlusAdapter.displayTextInsertCard(onReaderResponse);
    }

    public boolean displayTextPleaseWait() {
        OnReaderResponse onReaderResponse = new OnReaderResponse() {
            @Override
            public void onResult(byte[] result) {
                mReaderThread.next();
                if (mListener != null) {
                    mListener.onDisplayTextPleaseWait(PinPlusReaderDevice.this);
                }
            }

            @Override
            public void onError(PinPlusReaderError readerError) {
                onTransportError(readerError);
            }
        };
        BaseReaderCommand baseReaderCommand = new BaseReaderCommand(ReaderCommandType.DisplayTextPleaseWait, onReaderResponse);
        return queueReaderCommand(baseReaderCommand);
    }

    public boolean processMessage(CommandWithTimeout commandsWithTimeout) {
        // Wraps the single command in a one-element list, so the listener still receives a list of
        // responses.
        return processMessages(Collections.singletonList(commandsWithTimeout));
    }

    public boolean processMessages(List<CommandWithTimeout> commandsWithTimeout) {

        OnReaderResponse onReaderResponse = new OnReaderResponse() {
            // One callback instance is shared by every command in the batch, so responses collect
            // in arrival order. If an error arrives after some responses, those partial responses
            // are handed to onTransportError.
            final List<ReaderResponse> mReaderResponseWithStatuses = new ArrayList<>();

            @Override
            public void onResult(byte[] result) {
                mReaderThread.next();
                ReaderResponse readerResponseWithStatuses = new ReaderResponse(result);

                mReaderResponseWithStatuses.add(readerResponseWithStatuses);

                // Results are posted once every queued message has been answered
                if (mReaderResponseWithStatuses.size() == commandsWithTimeout.size()) {
                    if (mListener != null) {
                        mListener.onProcessedMessage(PinPlusReaderDevice.this, mReaderResponseWithStatuses);
                    }
                }
            }

            @Override
            public void onError(PinPlusReaderError readerError) {
                onTransportError(readerError, mReaderResponseWithStatuses);
            }
        };

        // queueReaderCommand returns true even when the reader is not ready, so each command then
        // raises its own error. Only an interruption stops the loop early, and commands queued
        // before it stay queued.
        for (CommandWithTimeout commandWithTimeout : commandsWithTimeout) {
            boolean queued = queueReaderCommand(new ProcessMessageCommand(onReaderResponse, commandWithTimeout));
            if (!queued) {
                Log.e("Error queueing commands");
                return false;
            }
        }

        return true;
    }

    /**
     * Fails with IllegalStateException before attachDevice or after stopReaderThread, when no
     * adapter exists.
     */
    public void setUnprotectedCommands(List<UnprotectedCommand> unprotectedCommands) {
        if (mPinPlusAdapter != null) {
            mPinPlusAdapter.setUnprotectedCommands(unprotectedCommands);
        } else {
            throw new IllegalStateException("PinPlusAdapter is null");
        }
    }

    /**
     * Asks the adapter for the mode instead of reading mReaderParameters, and needs an adapter
     * just as setUnprotectedCommands does.
     */
    public ConnectionMode getConnectionMode() {
        if (mPinPlusAdapter != null) {
            return mPinPlusAdapter.getConnectionMode();
        } else {
            throw new IllegalStateException("PinPlusAdapter is null");
        }
    }

    /**
     * Called only from the DeviceInfo callback; it throws if the adapter was dropped while the
     * response was in flight.
     */
    private void setNewEOMSupported() {
        if (mPinPlusAdapter != null) {
            mPinPlusAdapter.setNewEOMSupported();
        } else {
            throw new IllegalStateException("PinPlusAdapter is null");
        }
    }

    @Override
    public int getBatteryLevel() {
        // Uses the battery percentage from the cached device info when it exists, and falls back
        // to the base class before the first DeviceInfo response.
        if (getPinPlusDeviceInfo() != null) {
            return getPinPlusDeviceInfo().getBatteryStatePercent();
        } else {
            return super.getBatteryLevel();
        }
    }

    public boolean hasTriedToLeaveProtectedMode() {
        return mHasTriedToLeaveProtected;
    }

    public void setHasTriedToLeaveProtected(boolean hasTriedToLeaveProtected) {
        mHasTriedToLeaveProtected = hasTriedToLeaveProtected;
    }
}

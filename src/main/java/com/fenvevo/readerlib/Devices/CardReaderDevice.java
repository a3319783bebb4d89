/*
 * Base class for card reader devices that holds the device's identity, its cached battery, serial,
 * version and name, the listener that receives reader events, and a coarse lifecycle state.
 * Subclasses supply the worker through startReaderThread and stopReaderThread. start and stop wrap
 * those calls, storing or clearing the listener, and move the state to STARTED or STOPPED only
 * when the subclass reports success. Errors found by subclasses go through onCardReaderError to
 * the listener.
 */
package com.fenvevo.readerlib.Devices;

import android.content.Context;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.model.UpdateMirivoFirmwareInfo;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;

import java.util.List;

public abstract class CardReaderDevice {

    public static enum DeviceType {
        TYPE_UNKOWN,
        TYPE_ECOM,
        TYPE_EMV,
        TYPE_PINPLUS
    }

    public static enum DeviceModel {
        MODEL_UNKOWN,
        MODEL_MIRIVO_TRRS,
        MODEL_PINPLUS,
    }

    /**
     * Each id fixes a type and model pair; two ids share the Mirivo TRRS model.
     */
    public static enum DeviceId {
        ID_UNKOWN(DeviceType.TYPE_UNKOWN,DeviceModel.MODEL_UNKOWN),
        ID_MIRIVO_CHIP(DeviceType.TYPE_ECOM, DeviceModel.MODEL_MIRIVO_TRRS),
        ID_MIRIVO_EMV(DeviceType.TYPE_EMV,DeviceModel.MODEL_MIRIVO_TRRS),
        ID_PINPLUS(DeviceType.TYPE_PINPLUS,DeviceModel.MODEL_PINPLUS);

        DeviceType mDeviceType;
        DeviceModel mDeviceModel;

        DeviceId (DeviceType type, DeviceModel model)
        {
            mDeviceType = type;
            mDeviceModel = model;
        }

        public final DeviceType getType(){
            return mDeviceType;
        }

        public final DeviceModel getModel(){
            return mDeviceModel;
        }

        @Override
        final public String toString()
        {
            // Prints the type and model, not the constant name; ID_PINPLUS gives "Device:
            // Type=TYPE_PINPLUS, Model=MODEL_PINPLUS".
            return String.format("Device: Type=%s, Model=%s",mDeviceType.toString(), mDeviceModel.toString());
        }
    }

    /**
     * Starts at STATE_READY and is changed in this class only by a successful start or stop;
     * subclasses read it, for example to decide readiness.
     */
    protected ReaderState mReaderState = ReaderState.STATE_READY;

    public static enum ReaderState {
        STATE_READY,
        STATE_STARTED,
        STATE_PAUSED,
        STATE_STOPPED
    }

    public static final int BATTERY_READ_UNSUPPORTED = -1;

    private CardReaderManager mManager;
    private DeviceId mDeviceId;

    /**
     * Set by start and cleared by stop; subclasses can hand it to their worker when starting, so
     * it must be set before startReaderThread runs.
     */
    public OnCardReaderListener mListener;

    private int mBatteryLevel;
    private String mSerialNumber;
    private String mDeviceVersion;
    private String mDeviceName;

    public interface OnCardReaderListener {

		public void onStarted(CardReaderDevice device);
		public void onStopped(CardReaderDevice device);
        public void onReady(CardReaderDevice device);
		public void onReadComplete(CardReaderDevice device, CardInfo card);
		public void onEnteredProtectedMode(CardReaderDevice device, ReaderResponse response);
		public void onDeviceInfoReceived(CardReaderDevice device);
		public void onDeviceInfoError(PinPlusParseErrorException e, ConnectionMode connectionMode);
		public void onWaitingForCardResultMirivo(CardReaderDevice device, Integer result);
		public void onWaitingForCardResultPinPlus(CardReaderDevice device, ReaderResponse result);
		public void onCardStatusResult(CardReaderDevice device, ReaderResponse result);
		public void onProcessedMessage(CardReaderDevice device, List<ReaderResponse> result);
		public void onError(CardReaderDevice device, List<ReaderResponse> result, ReaderError error);
        public void onDisplayTextPleaseWait(CardReaderDevice device);
		public void onEchoResult(CardReaderDevice device, ReaderResponse response);
		public void onSetComParams(CardReaderDevice device);
		public void onPrepareFileLoadResult(CardReaderDevice device);
		public void onLoadFileResult(CardReaderDevice device);
        public void onUpdateFirmwareInfo(CardReaderDevice cardReaderDevice, UpdateMirivoFirmwareInfo updateFirmwareInfo);
    }

    public static interface CardInfo {
		boolean isELV();
		String getCard();
		String getHolder();
		int getYear();
		int getMonth();
		boolean isEncrypted();
		byte[] getData();
    }

    public CardReaderDevice(CardReaderManager manager, DeviceId deviceId)
    {
        mManager = manager;
        mDeviceId = deviceId;
    }

    protected abstract boolean startReaderThread();
    protected abstract boolean stopReaderThread();

    public boolean start(OnCardReaderListener listener)
    {
        // The listener is stored first because startReaderThread may pass it on to the worker it
        // creates. On failure the listener stays set and the state is unchanged.
        mListener = listener;
        if (this.startReaderThread()) {
            mReaderState = ReaderState.STATE_STARTED;
            return true;
        }
        return false;
    }

    public boolean stop()
    {
        // Cleared before the thread is stopped, so later onCardReaderError calls only log. A
        // worker that was handed the listener at start keeps its own reference.
        mListener = null;
        if (this.stopReaderThread()) {
            mReaderState = ReaderState.STATE_STOPPED;
            return true;
        }
        return false;
    }

    public abstract boolean isReady();
    public abstract boolean isConnected();

    public final DeviceId getDeviceId() {
        return mDeviceId;
    }

    public CardReaderDeviceInfo getDeviceInfo() {
        // Builds a fresh snapshot on each call, with reader type CHIPSIG and cable connection
        // fixed. Battery is 0 until setBatteryLevel is called.
        return new CardReaderDeviceInfo(mDeviceId, mBatteryLevel, mSerialNumber, mDeviceVersion, getDeviceVersionInt(), null, mDeviceName, ReaderType.CHIPSIG, ConnectionMode.CABLE);
    }

    /**
     * Passes a null response list to onError; with no listener set, the error is only logged.
     */
    protected final void onCardReaderError(ReaderError err){
        Log.e("onError(): " + err);
        if (mListener != null) {
            Log.e("onError(): " + err);
            mListener.onError(this,null, err);
        }
    }

    protected Context getContext() {
        // Needs a non-null manager, since the context comes from it.
        return mManager.getContext();
    }

    protected CardReaderManager getManager() {
        return mManager;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.mBatteryLevel = batteryLevel;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.mSerialNumber = serialNumber;
    }

    public String getDeviceVersion() {
        return mDeviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.mDeviceVersion = deviceVersion;
    }

    public Integer getDeviceVersionInt() {
        try {
            // Drops the dots and parses the rest: "1.2.3" gives 123, while "1.10" and "11.0" both
            // give 110. A null version or any non-digit makes parsing throw, and null is returned.
            return Integer.parseInt(mDeviceVersion.replace(".", ""));
        } catch(Exception e) {
            return null;
        }
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }
}

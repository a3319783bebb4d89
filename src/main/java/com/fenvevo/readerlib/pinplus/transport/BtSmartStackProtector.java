/*
 * Runs Bluetooth Low Energy GATT operations for one device one at a time, so that only one queued
 * read or write is outstanding. Callers queue actions. The queue starts one when idle, and each
 * action posts a message to a worker Handler whose BtSmartDispatcher performs it. The matching
 * receiver callback then frees the busy slot and starts the next action. The connection state, the
 * GATT handle and the Handler are shared by caller threads, receiver callbacks and the queue. The
 * connected event must arrive before discoverServices or any action runs, because the Handler is
 * created only then.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.pinplus.util.BluetoothUtils;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Registered as the callback of its own BtSmartReceiver, which is passed to connectGatt, so every
 * GATT event for this connection comes back through the overrides below.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BtSmartStackProtector implements BtSmartReceiver.Callback {

    /**
     * A FIFO of pending operations that also tracks the single operation in flight.
     */
    private final BtActionQueue mActionQueue;

    private BluetoothAdapter mBluetoothAdapter;

    private BluetoothGatt mBluetoothGatt;
    /**
     * Holds a BluetoothProfile STATE_ value. It is set locally to CONNECTING or DISCONNECTING and
     * then overwritten by every connection-state callback. executeNextAction accepts work only at
     * STATE_CONNECTED.
     */
    private int mConnectionState;
    /**
     * Null until the first connected event, and replaced by a new Handler on each later one.
     */
    private Handler mBTSmartHandler;
    private final BtSmartReceiver mBtSmartReceiver;
    private Callback mCallback;
    private Context mContext;

    /**
     * If no adapter exists, onFatalError fires before the constructor returns, yet the object is
     * still built and connect will then return false.
     */
    BtSmartStackProtector(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;

        mActionQueue = new BtActionQueue();
        mBtSmartReceiver = new BtSmartReceiver(this);

        if (!initializeBluetooth()) {
            mCallback.onFatalError();
        }
    }

    /**
     * Fetches the default adapter lazily and keeps it. It returns false only when
     * getDefaultAdapter yields null, meaning the device has no Bluetooth adapter. Calling it again
     * after success does nothing.
     */
    private boolean initializeBluetooth() {

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mBluetoothAdapter == null) {
                Log.e("Unable to initialize Bluetooth adapter");
                return false;
            }
        }

        return true;
    }

    /**
     * A true result means the attempt has started, not that the link is up; the outcome arrives
     * later in onConnectionStateChange. It returns false for a missing adapter, a null address or
     * an unknown device. It throws if an earlier client is still held, so close must run before
     * reconnecting.
     */
    public boolean connect(String deviceAddress) {

        if (mBluetoothAdapter == null || deviceAddress == null) {
            return false;
        }

        if (mBluetoothGatt != null) {
            throw new RuntimeException("BluetoothGATT not null");
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceAddress);
        if (device == null) {
            Log.w("Device not found. Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mConnectionState = BluetoothProfile.STATE_CONNECTING;

        // Stored at once, so close() releases the client even if the connection never comes up.
        mBluetoothGatt = device.connectGatt(mContext, false, mBtSmartReceiver);
        return true;
    }

    /**
     * Only requests the disconnect; the DISCONNECTED state arrives later through
     * onConnectionStateChange. Repeated calls while already disconnecting or disconnected do
     * nothing, and the GATT client is not released here.
     */
    void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w("BluetoothAdapter not initialized");
            return;
        }

        if (mConnectionState != BluetoothProfile.STATE_DISCONNECTING &&
                mConnectionState != BluetoothProfile.STATE_DISCONNECTED) {

            mConnectionState = BluetoothProfile.STATE_DISCONNECTING;
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Releases the GATT client and nulls the handle, which is what lets connect be called again
     * without throwing.
     */
    protected void close() {
        if (mBluetoothGatt == null) {
            return;
        }

        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Drops pending actions and messages first, then stops the worker looper and the receiver.
     */
    public void cleanup() {
        clearQueue();
        if (mBTSmartHandler != null) {
            mBTSmartHandler.getLooper().quit();
        }
        mBtSmartReceiver.cleanup();
    }

    /**
     * removeCallbacksAndMessages with null removes every pending message, including a delayed
     * characteristic write. mCurrentAction is not reset, so an operation already in flight still
     * holds the busy slot until its callback arrives.
     */
    void clearQueue() {
        mActionQueue.clear();
        if (mBTSmartHandler != null) {
            mBTSmartHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Returns null before connect or after close.
     */
    BluetoothGatt getGatt() {
        return mBluetoothGatt;
    }

    /**
     * Both parts are needed: the handle exists from connect onward, but the state reaches
     * CONNECTED only in the callback.
     */
    public boolean isConnected() {
        return mBluetoothGatt != null && mConnectionState == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Bypasses the action queue and posts straight to the worker, so the Handler must already
     * exist.
     */
    void discoverServices() {
        mBTSmartHandler.obtainMessage(BtSmartDispatcher.MSG_DISCOVER_SERVICES, mBluetoothGatt).sendToTarget();
    }

    /**
     * requestConnectionPriority exists only from API 21, so callers must check the version; the
     * handle must also be non-null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void increaseConnectionPriority() {
        mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
        // Stored before branching so that executeNextAction already sees CONNECTED when
        // onConnected leads the caller to queue actions.
        mConnectionState = newState;

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // connect() already stored the handle; queued actions still fail in
            // executeNextAction until this connected event.
            mBluetoothGatt = bluetoothGatt;
            // A new handler thread is created on every connect event; initHandler quits the
            // previous one.
            initHandler();
            // Called after initHandler, so the caller may discover services or queue actions from
            // inside onConnected.
            mCallback.onConnected();

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // On disconnect, queued actions are dropped, and an action still in flight is
            // forgotten, since its callback will not come.
            mActionQueue.clear();
            mActionQueue.onActionExecuted();
            // Fires after the queue is emptied, so the caller sees no stale work.
            mCallback.onDisconnected();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
        // Frees the busy slot but does not call executeNextAction; any action already queued waits
        // for the next add or a completion callback.
        mActionQueue.onActionExecuted();

        if (status == BluetoothGatt.GATT_SUCCESS) {
            mCallback.onServicesDiscovered();
        } else {
            // A failed discovery is treated as fatal and is not retried here.
            Log.e("Discovery failed! Status code:" + BluetoothUtils.getGattOperationStateString(status));
            mCallback.onFatalError();
        }
    }

    /**
     * The dispatcher receives mBluetoothGatt as it is at this moment, so this must run after the
     * connected handle is stored. Dispatcher failures are forwarded to the same onFatalError sink.
     */
    private void initHandler() {
        if (mBTSmartHandler != null) {
            mBTSmartHandler.getLooper().quit();
        }
        HandlerThread handlerThread = new HandlerThread("BtSmart-Worker");
        handlerThread.start();

        BtSmartDispatcher btSmartDispatcher = new BtSmartDispatcher(mBluetoothGatt, new BtSmartDispatcher.Callback() {
            @Override
            public void onFatalError() {
                mCallback.onFatalError();
            }
        });

        mBTSmartHandler = new Handler(handlerThread.getLooper(), btSmartDispatcher);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic,
                                     int status, byte[] value) {
        // The slot is freed first so that executeNextAction can proceed. On success the next
        // action is posted before the caller gets the value. On failure the queue is not advanced,
        // and the remaining actions wait for clearQueue or a disconnect.
        mActionQueue.onActionExecuted();

        if (status == BluetoothGatt.GATT_SUCCESS) {
            mActionQueue.executeNextAction();
            mCallback.onCharacteristicRead(bluetoothGattCharacteristic, value);
        } else {
            Log.e("Error reading characteristic! Status code: " + BluetoothUtils.getGattOperationStateString(status));
            mCallback.onFatalError();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic,
                                      int status, byte[] value) {
        // Same order as a read: free the slot, start the next action, then report the write. A
        // failed status goes to onFatalError without advancing.
        mActionQueue.onActionExecuted();

        if (status == BluetoothGatt.GATT_SUCCESS) {
            mActionQueue.executeNextAction();
            mCallback.onCharacteristicWritten(bluetoothGattCharacteristic, value);
        } else {
            Log.e("Error writing characteristic! Status code " + BluetoothUtils.getGattOperationStateString(status));
            mCallback.onFatalError();
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor,
                                 int status, byte[] value) {
        // Same pattern for descriptor reads; the value arrives as a parameter and is passed
        // through unchanged.
        mActionQueue.onActionExecuted();

        if (status == BluetoothGatt.GATT_SUCCESS) {
            mActionQueue.executeNextAction();
            mCallback.onDescriptorRead(bluetoothGattDescriptor, value);
        } else {
            Log.e("Error reading mDescriptor! Status code: " + BluetoothUtils.getGattOperationStateString(status));
            mCallback.onFatalError();
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor,
                                  int status, byte[] value) {
        // Same pattern for descriptor writes; any failure status stops the queue and is reported
        // as fatal.
        mActionQueue.onActionExecuted();

        if (status == BluetoothGatt.GATT_SUCCESS) {
            mActionQueue.executeNextAction();
            mCallback.onDescriptorWritten(bluetoothGattDescriptor, value);
        } else {
            Log.e("Error writing descriptor! Status code " + BluetoothUtils.getGattOperationStateString(status));
            mCallback.onFatalError();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic,
                                        byte[] value) {
        // Notifications arrive unsolicited, so they leave the busy flag and the queue alone; an
        // operation in flight is finished only by its own callback.
        mCallback.onCharacteristicChanged(bluetoothGattCharacteristic, value);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt bluetoothGatt, int status) {
        // Advances the queue whatever the status is, unlike the other completion callbacks.
        mActionQueue.onActionExecuted();
        mActionQueue.executeNextAction();
    }

    /**
     * Queues the read; if the stack is idle it starts at once on the calling thread.
     */
    public void addReadCharacteristicAction(@NonNull BluetoothGattCharacteristic characteristic) {
        mActionQueue.add(new ReadCharacteristicAction(characteristic));
    }

    /**
     * The value array is held by reference until the action runs.
     */
    public void addWriteCharacteristicAction(@NonNull BluetoothGattCharacteristic characteristic, byte[] value) {
        mActionQueue.add(new WriteCharacteristicAction(characteristic, value));
    }

    public void addReadDescriptorAction(@NonNull BluetoothGattDescriptor bluetoothGattDescriptor) {
        mActionQueue.add(new ReadDescriptorAction(bluetoothGattDescriptor));
    }

    public void addWriteDescriptorAction(@NonNull BluetoothGattDescriptor bluetoothGattDescriptor) {
        mActionQueue.add(new WriteDescriptorAction(bluetoothGattDescriptor));
    }

    /**
     * Queues enabling notifications for this characteristic. Notification values then arrive
     * through onCharacteristicChanged.
     */
    public void addCharacteristicNotificationAction(@NonNull BluetoothGattCharacteristic characteristic) {
        mActionQueue.add(new WriteCharacteristicNotification(characteristic));
    }

    /**
     * A LinkedBlockingQueue gives FIFO order. The synchronized methods here coordinate starting
     * work between callers and receiver callbacks.
     */
    private class BtActionQueue extends LinkedBlockingQueue<BtSmartServiceAction> {

        /**
         * The busy slot: non-null from the removal of an action until its completion callback
         * calls onActionExecuted.
         */
        @Nullable
        private BtSmartServiceAction mCurrentAction;

        @Override
        public synchronized boolean add(@NonNull BtSmartServiceAction btSmartServiceAction) {
            boolean success = super.add(btSmartServiceAction);

            // Starts work only when the stack is idle and this is the sole pending item. If an
            // action is in flight, the completion callback chains to the next one instead. add is
            // synchronized, like executeNextAction, so the size check is atomic with super.add.
            if (mCurrentAction == null && size() == 1) {
                executeNextAction();
            }

            return success;
        }

        /**
         * With queue [A, B], an empty slot and a connected link, A is removed and executed, while
         * B waits until A's callback frees the slot and calls this again. When the link is down,
         * the error is reported and the queue is left intact. A busy slot or an empty queue makes
         * this a no-op.
         */
        private synchronized void executeNextAction() {
            if (mBluetoothGatt == null || mConnectionState != BluetoothProfile.STATE_CONNECTED) {
                Log.e("Device is disconnected, aborting");
                mCallback.onFatalError();
            } else if (mCurrentAction != null) {
                Log.w("Already processing action, stack is busy");
            } else if (!isEmpty()) {
                mCurrentAction = remove();
                mCurrentAction.execute();
            }
        }

        /**
         * Not synchronized and does not advance; callers pair it with executeNextAction when the
         * queue should continue.
         */
        void onActionExecuted() {
            mCurrentAction = null;
        }
    }

    /**
     * execute only posts a message to the worker; the result returns through one of the receiver
     * callbacks above.
     */
    private abstract class BtSmartServiceAction {

        abstract void execute();
    }

    private class ReadDescriptorAction extends BtSmartServiceAction {

        @NonNull
        private final BluetoothGattDescriptor mDescriptor;

        private ReadDescriptorAction(@NonNull BluetoothGattDescriptor descriptor) {
            mDescriptor = descriptor;
        }

        @Override
        void execute() {
            // The descriptor rides as the message object for the dispatcher to read.
            mBTSmartHandler.obtainMessage(BtSmartDispatcher.MSG_READ_DESCRIPTOR, mDescriptor)
                    .sendToTarget();
        }
    }

    private class WriteDescriptorAction extends BtSmartServiceAction {

        @NonNull
        private final BluetoothGattDescriptor mDescriptor;

        private WriteDescriptorAction(@NonNull BluetoothGattDescriptor descriptor) {
            mDescriptor = descriptor;
        }

        @Override
        void execute() {
            // Only the descriptor is sent, so any value to write must already be set on it.
            mBTSmartHandler.obtainMessage(BtSmartDispatcher.MSG_WRITE_DESCRIPTOR, mDescriptor)
                    .sendToTarget();
        }
    }

    private class ReadCharacteristicAction extends BtSmartServiceAction {

        @NonNull
        private final BluetoothGattCharacteristic mCharacteristic;

        private ReadCharacteristicAction(@NonNull BluetoothGattCharacteristic characteristic) {
            mCharacteristic = characteristic;
        }

        @Override
        void execute() {
            // The dispatcher receives the characteristic as the message object.
            mBTSmartHandler.obtainMessage(BtSmartDispatcher.MSG_READ_CHARACTERISTIC, mCharacteristic)
                    .sendToTarget();
        }
    }

    private class WriteCharacteristicAction extends BtSmartServiceAction {

        @NonNull
        private final BluetoothGattCharacteristic mCharacteristic;
        @NonNull
        private final byte[] mValue;

        WriteCharacteristicAction(@NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value) {
            this.mCharacteristic = characteristic;
            this.mValue = value;
        }

        @Override
        void execute() {
            // A Message carries one object, so the characteristic and value are wrapped together.
            // The message is posted 5 ms later, because sendMessageDelayed counts in milliseconds.
            Message message = mBTSmartHandler.obtainMessage(BtSmartDispatcher.MSG_WRITE_CHARACTERISTIC,
                    new BtSmartDispatcher.CharacteristicWithValue(mCharacteristic, mValue));

            // The write is dispatched with a short delay.
            mBTSmartHandler.sendMessageDelayed(message, 5);
        }
    }

    private class WriteCharacteristicNotification extends BtSmartServiceAction {

        @NonNull
        private final BluetoothGattCharacteristic mCharacteristic;

        WriteCharacteristicNotification(@NonNull BluetoothGattCharacteristic characteristic) {
            mCharacteristic = characteristic;
        }

        @Override
        void execute() {
            // Clears the busy flag and starts the next queued action after dispatching, because
            // enabling notifications produces no completion callback that would do so. Without
            // this the queue would stall.
            mActionQueue.onActionExecuted();
            // The message is posted after the slot is freed, so executeNextAction can post the
            // following action right behind it on the same worker looper.
            mBTSmartHandler.obtainMessage(BtSmartDispatcher.MSG_ENABLE_NOTIFICATIONS, mCharacteristic)
                    .sendToTarget();
            mActionQueue.executeNextAction();
        }
    }

    /**
     * onFatalError is the single sink for a missing adapter, failed discovery, failed operations,
     * dispatcher errors and actions attempted while disconnected.
     */
    public interface Callback {
        void onConnected();

        void onDisconnected();

        void onServicesDiscovered();

        void onFatalError();

        void onCharacteristicWritten(BluetoothGattCharacteristic characteristic, byte[] data);

        void onCharacteristicRead(BluetoothGattCharacteristic characteristic, byte[] data);

        void onDescriptorRead(BluetoothGattDescriptor descriptor, byte[] value);

        void onDescriptorWritten(BluetoothGattDescriptor descriptor, byte[] data);

        void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value);
    }
}

/*
 * Runs a Bluetooth Low Energy GATT handshake with a card reader through BtSmartStackProtector and
 * then carries messages over it. The constructor starts the connection. After that, each step is
 * started by a callback: service discovery, a power-state notification with an optional wake-up
 * write, an optional bond check, and finally enabling notifications on the read characteristic,
 * whose descriptor write confirmation makes the transport ready. Outgoing data is encoded, split
 * into chunks and queued as writes on the write characteristic, and each write confirmation counts
 * down until the listener gets onMessageSent. Incoming notification chunks go to mCacheManager,
 * whose completed messages come back through onMessageComplete. Once cleanup has started, every
 * protector callback is ignored, and because the flag is never cleared an instance cannot be
 * reused after teardown.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.CacheManager;
import com.fenvevo.readerlib.pinplus.model.BaseMessage;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.pinplus.util.BluetoothDeviceUtils;
import com.fenvevo.readerlib.pinplus.util.BluetoothUtils;
import com.fenvevo.readerlib.pinplus.util.ChunkUtil;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Does handshaking.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
abstract class BtSmartTransport implements CacheManager.MessageCompleteListener, PinPlusTransport {

    /**
     * Client Characteristic Configuration descriptor. Writing it on the read characteristic turns
     * on notifications, and the confirmation of that write on the read characteristic is the only
     * event that marks the transport ready.
     */
    private static final String CLIENT_CHARACTERISTIC_CONFIG
            = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * First byte of a power-state notification. The two OFF values lead to a wake-up write, and
     * the two ON values start booting. Any other value is ignored.
     */
    private static final int DEVICE_POWER_STATE_OFF = 0x30;
    private static final int DEVICE_POWER_STATE_ON = 0x31;
    private static final int DEVICE_POWER_STATE_OFF_UNSECURED = 0x33;
    private static final int DEVICE_POWER_STATE_ON_UNSECURED = 0x34;
    /**
     * Time the reader has to report an ON state after the wake-up write before the link is failed.
     * The 5000 ms value applies only when a PINPLUS_AIR reader reports OFF_UNSECURED.
     */
    private static final int WAKEUP_TIMEOUT_MS = 3000;
    private static final int WAKEUP_TIMEOUT_AIR_UNSECURED_MS = 5000;
    /**
     * Size passed to ChunkUtil.chunk. With 20-byte pieces, a 45-byte encoded message needs three
     * writes and therefore three write confirmations.
     */
    private static final int CHUNK_SIZE = 20;
    final ReaderParameters mReaderParameters;
    private final TransportListener mTransportListener;
    /**
     * Taken just before connect and used only to log the handshake duration in sendTransportReady.
     */
    private final long mStartTime;
    CacheManager mCacheManager;
    /**
     * These are not assigned in this class. The protector callbacks route events by comparing the
     * incoming characteristic against them with equals, so a field that is still null matches
     * nothing.
     */
    BluetoothGattCharacteristic mWriteCharacteristic;
    BluetoothGattCharacteristic mReadCharacteristic;
    BluetoothGattCharacteristic mPowerStateCharacteristic;
    BluetoothGattCharacteristic mWakeCharacteristic;
    private Handler mTimeoutHandler;
    private BtSmartStackProtector mBtSmartStackProtector;
    private BroadcastReceiver mBluetoothBondingStateReceiver;
    /**
     * Write confirmations still outstanding for the current message. It is set to the chunk count
     * before any chunk is queued, so the countdown starts from the full number.
     */
    private int mChunksToSend = 0;
    /**
     * mIsTransportBooting runs from an ON power state until the notification descriptor is
     * confirmed, and mIsTransportReady from then on. Together they stop a repeated power-state
     * notification from restarting the boot, and they make an OFF notification in either phase
     * disconnect.
     */
    private boolean mIsTransportReady;
    private boolean mIsTransportBooting;
    /**
     * Set by the first NACK after a send so that later NACKs for the same send are dropped. It is
     * cleared on every sendData.
     */
    private boolean mNackReceived;
    /**
     * Boxed so that null can mean "no power state received yet". cleanBt sets it back to null.
     */
    private Byte mPowerState;
    private Handler mHeartBeatHandler;
    /**
     * True from the moment a heartbeat is posted until it runs, so only one heartbeat is ever
     * pending.
     */
    private boolean mIsSendingHeartBeat;
    /**
     * One-way flag. compareAndSet in cleanup makes teardown happen at most once, even when failure
     * and disconnect paths race.
     */
    private AtomicBoolean mIsCleanupInProgress = new AtomicBoolean();
    private Context mContext;

    /**
     * The handlers are created with new Handler(), so they bind to the calling thread's Looper.
     * The constructor therefore has to run on a Looper thread, and every posted timeout runs back
     * on that thread.
     */
    public BtSmartTransport(Context context, TransportListener transportListener,
                            ReaderParameters readerParameters) {

        mContext = context;
        mTransportListener = transportListener;
        mReaderParameters = readerParameters;
        mTimeoutHandler = new Handler();
        mHeartBeatHandler = new Handler();

        //noinspection MissingPermission
        mBtSmartStackProtector =
                new BtSmartStackProtector(context, new BtSmartStackProtector.Callback() {
                    // Connection established. The next step is raising connection priority and
                    // starting service discovery.
                    @Override
                    public void onConnected() {
                        if (isCleanupInProgress()) {
                            return;
                        }

                        onDeviceConnected();
                    }

                    @Override
                    public void onServicesDiscovered() {
                        if (isCleanupInProgress()) {
                            return;
                        }

                        handleServicesDiscovered();
                    }

                    @Override
                    public void onCharacteristicRead(
                            BluetoothGattCharacteristic bluetoothGattCharacteristic,
                            byte[] data) {

                    }

                    // Power-state notifications drive the handshake. Read-characteristic
                    // notifications are raw chunks for the cache to reassemble, and notifications
                    // from any other characteristic are dropped.
                    @Override
                    public void onCharacteristicChanged(
                            BluetoothGattCharacteristic bluetoothGattCharacteristic,
                            byte[] data) {

                        if (isCleanupInProgress()) {
                            return;
                        }

                        if (bluetoothGattCharacteristic.equals(mPowerStateCharacteristic)) {
                            onPowerStateRead(data);
                        } else if (bluetoothGattCharacteristic.equals(mReadCharacteristic)) {
                            mCacheManager.addChunk(data);
                        }
                    }

                    // Only writes to the write characteristic count toward a message. A confirmed
                    // write on the wake characteristic schedules the next heartbeat, so heartbeats
                    // repeat as a chain of write, confirmation, then a 500 ms delay.
                    @Override
                    public void onCharacteristicWritten(
                            BluetoothGattCharacteristic bluetoothGattCharacteristic,
                            byte[] data) {

                        if (isCleanupInProgress()) {
                            return;
                        }

                        if (bluetoothGattCharacteristic.equals(mWriteCharacteristic)) {
                            mChunksToSend--;

                            if (mChunksToSend == 0) {
                                mTransportListener.onMessageSent();
                            } else {
                                Log.d(mChunksToSend + " Chunks to go");
                            }
                        } else if (bluetoothGattCharacteristic.equals(mWakeCharacteristic)) {
                            if (isHeartbeatRequired()) {
                                sendHeartBeat();
                            }
                        }
                    }

                    // Only the configuration descriptor of the read characteristic completes the
                    // handshake; other descriptor writes are ignored.
                    @Override
                    public void onDescriptorWritten(BluetoothGattDescriptor bluetoothGattDescriptor,
                                                    byte[] data) {

                        if (isCleanupInProgress()) {
                            return;
                        }

                        BluetoothGattCharacteristic characteristic =
                                bluetoothGattDescriptor.getCharacteristic();
                        UUID descriptorUUID = bluetoothGattDescriptor.getUuid();

                        if (characteristic.equals(mReadCharacteristic) && descriptorUUID.equals(
                                UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG))) {
                            mIsTransportBooting = false;
                            mIsTransportReady = true;
                            onTransportReady();
                        }
                    }

                    @Override
                    public void onDescriptorRead(BluetoothGattDescriptor bluetoothGattDescriptor,
                                                 byte[] data) {

                    }

                    @Override
                    public void onFatalError() {
                        if (isCleanupInProgress()) {
                            return;
                        }

                        onCommunicationFailed();
                    }

                    // A remote disconnect tears down first and then reports
                    // onTransportDisconnected, not the fatal error that onCommunicationFailed
                    // reports.
                    @Override
                    public void onDisconnected() {
                        if (isCleanupInProgress()) {
                            return;
                        }

                        cleanup();
                        mTransportListener.onTransportDisconnected();
                    }
                });

        // Runs the subclass hook before connecting, so its setup is done before any protector
        // callback can arrive.
        prepare();

        mStartTime = System.currentTimeMillis();
        // If connect returns false, the failure path, including cleanup and onFatalTransportError,
        // runs from inside the constructor.
        if (!mBtSmartStackProtector.connect(mReaderParameters.getAddress())) {
            onCommunicationFailed();
        }
    }

    /**
     * Only byte 0 is read. For example, a first notification of 0x30 queues the wake-up write and
     * posts a 3000 ms failure timer. A later 0x31 then reaches onDevicePoweredOn, which removes
     * that timer. A 0x30 that arrives after booting has started disconnects instead.
     */
    private void onPowerStateRead(byte[] powerState) {
        mPowerState = Byte.valueOf(powerState[0]);
        Log.d("Power State:" + HexUtils.bsToString(powerState));

        if (mPowerState == DEVICE_POWER_STATE_OFF || mPowerState == DEVICE_POWER_STATE_OFF_UNSECURED) {
            if (mIsTransportReady || mIsTransportBooting) {
                mBtSmartStackProtector.disconnect();

                return;
            }

            mBtSmartStackProtector.addWriteCharacteristicAction(mWakeCharacteristic,
                    getWakeUpMessage());

            int timeout = WAKEUP_TIMEOUT_MS;
            if (mPowerState == DEVICE_POWER_STATE_OFF_UNSECURED
                    && mReaderParameters.getReaderType() == ReaderType.PINPLUS_AIR) {
                timeout = WAKEUP_TIMEOUT_AIR_UNSECURED_MS;
            }

            // This timer is not cancelled here. It is removed either by onDevicePoweredOn or by
            // cleanBt.
            mTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.w("Wakeup timeout reached");
                    onCommunicationFailed();
                }
            }, timeout);
        } else if (mPowerState == DEVICE_POWER_STATE_ON || mPowerState == DEVICE_POWER_STATE_ON_UNSECURED) {
            if (mIsTransportReady || mIsTransportBooting) {
                return;
            }

            mIsTransportBooting = true;
            onDevicePoweredOn();
        }
    }

    /**
     * A reader of type PINPLUS_AIR or a Lite reader that reports the secured ON state waits 2000
     * ms and then checks bonding. Every other combination, including the unsecured ON state, goes
     * straight to enabling notifications.
     */
    private void onDevicePoweredOn() {
        if (isHeartbeatRequired()) {
            sendHeartBeat();
        }

        // Air and Lite readers check the bond state before communicating
        if (mPowerState == DEVICE_POWER_STATE_ON && (mReaderParameters.getReaderType() ==
                ReaderType.PINPLUS_AIR
                || mReaderParameters.isPinLite())) {
            // Clears any pending wake-up timeout so it cannot fire during the 2000 ms wait.
            mTimeoutHandler.removeCallbacksAndMessages(null);
            mTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTimeoutHandler.removeCallbacksAndMessages(null);
                    // The link may have dropped during the delay. Reading the GATT device without
                    // this check would act on a dead connection.
                    if (!mBtSmartStackProtector.isConnected()) {
                        Log.w("Transport no longer connected");
                        onCommunicationFailed();
                        return;
                    }
                    //noinspection MissingPermission
                    BluetoothDevice device = mBtSmartStackProtector.getGatt().getDevice();

                    int bondState = device.getBondState();
                    Log.d("Bond state " + BluetoothUtils.getBondStateString(bondState));

                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        onDeviceBonded();
                    } else {
                        // The receiver is registered before createBond is called, so the resulting
                        // bond-state broadcasts are not missed.
                        initBondingStateReceiver();
                        bondDevice(device);
                    }
                }
            }, 2000);
        } else {
            mTimeoutHandler.removeCallbacksAndMessages(null);
            onReadyToCommunicate();
        }
    }

    /**
     * Handles bond-state broadcasts for this reader's address only. For example, BONDING to NONE
     * fails the link, and BONDED to NONE starts a new bond. BONDING cancels the listener's init
     * timeout, and BONDED continues through onDeviceBonded, which installs it again.
     */
    private void initBondingStateReceiver() {
        mBluetoothBondingStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Bundle extras = intent.getExtras();

                switch (action) {
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        BluetoothDevice bluetoothDevice =
                                extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);

                        //filter out bonding state changes of readers other than the current one
                        if (!mReaderParameters.getAddress()
                                              .equals(bluetoothDevice.getAddress())) {
                            Log.d("Ignoring bonding change event from " + bluetoothDevice.getName());
                            return;
                        }

                        int previousBondState =
                                extras.getInt(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE);
                        int newBondState = extras.getInt(BluetoothDevice.EXTRA_BOND_STATE);

                        Log.d(bluetoothDevice.getName() + ": Bond state changed from "
                                + BluetoothUtils.getBondStateString(previousBondState)
                                + " to " + BluetoothUtils.getBondStateString(newBondState));

                        switch (newBondState) {
                            case BluetoothDevice.BOND_NONE:
                                if (previousBondState == BluetoothDevice.BOND_BONDING) {
                                    Log.w("Bonding failed with " + bluetoothDevice.getName());
                                    onBondingFailed();
                                } else if (previousBondState == BluetoothDevice.BOND_BONDED) {
                                    bondDevice(bluetoothDevice);
                                }

                                break;
                            case BluetoothDevice.BOND_BONDING:
                                Log.d("Bonding to " + bluetoothDevice.getName());

                                mTransportListener.cancelInitTimeout();

                                break;
                            case BluetoothDevice.BOND_BONDED:
                                onDeviceBonded();

                                break;
                        }

                        break;
                    default:
                        Log.w("Unhandled action " + action);
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registered on mContext, and unregistered only in cleanBt. That is why the field is kept.
        mContext.registerReceiver(mBluetoothBondingStateReceiver, filter);
    }

    private void onBondingFailed() {
        Log.w("onBondingFailed()");
        onCommunicationFailed();
    }

    /**
     * A false return is only logged here. Progress otherwise depends on bond-state broadcasts
     * reaching the receiver.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void bondDevice(BluetoothDevice bluetoothDevice) {
        if (!BluetoothDeviceUtils.createBond(bluetoothDevice)) {
            Log.e("Error while bonding!");
        }
    }

    /**
     * Installs the init timeout again, since it was cancelled when bonding began. If bonding
     * finished before any service was found, the read characteristic is still null, so the
     * connection step is repeated to run discovery again.
     */
    private void onDeviceBonded() {
        mTransportListener.installInitTimeout();
        if (mReadCharacteristic != null){
            onReadyToCommunicate();
        } else {
            // services have not been discovered yet, perform services discovery again
            Log.w ("Bonding triggered before service discovery, triggering services discovery again");
            onDeviceConnected();
        }
    }

    /**
     * Last handshake step. It completes when onDescriptorWritten sees the configuration descriptor
     * of the read characteristic.
     */
    private void onReadyToCommunicate() {
        setCharacteristicNotification(mReadCharacteristic, true);
    }

    /**
     * Called from this class's constructor, so in a subclass it runs before the subclass
     * constructor body and field initializers.
     */
    abstract void prepare();

    @Override
    public boolean isConnected() {
        // Requires both a live GATT link and a confirmed notification enable. A connected link
        // that is still booting reports false.
        return mBtSmartStackProtector.isConnected() && mIsTransportReady;
    }

    private void onDeviceConnected() {
        // requestConnectionPriority is available only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBtSmartStackProtector.increaseConnectionPriority();
        }

        Log.d("Connected to GATT server on name: " +
                mBtSmartStackProtector.getGatt().getDevice().getName() + " / address: " +
                mBtSmartStackProtector.getGatt().getDevice().getAddress());

        mBtSmartStackProtector.discoverServices();
    }

    protected abstract List<UUID> getPinPlusServiceUUIDs();

    /**
     * The UUID list is searched in order, and the first service that exists wins. If none is
     * present, the link fails.
     */
    private void handleServicesDiscovered() {

        BluetoothGatt bluetoothGatt = mBtSmartStackProtector.getGatt();
        for (UUID uuid : getPinPlusServiceUUIDs()) {
            if (mBtSmartStackProtector.getGatt()
                                      .getService(uuid) != null) {
                Log.d("There is a service for UUID: " + uuid);
                BluetoothGattService pinService = bluetoothGatt.getService(uuid);
                onPinPlusServiceFound(pinService);
                return;
            }
        }
        Log.e("'Discovery failed: No PIN+ Service found");
        onCommunicationFailed();
    }

    protected abstract void onPinPlusServiceFound(BluetoothGattService pinService);

    /**
     * Synchronized so that two sends cannot interleave chunk queues. Chunks still pending from an
     * earlier message are discarded. A send while not connected is treated as a fatal failure and
     * tears the transport down.
     */
    @Override
    public synchronized void sendData(byte[] data) {
        if (mChunksToSend != 0) {
            Log.w("Queue not empty, clearing queue");
            mBtSmartStackProtector.clearQueue();
            mChunksToSend = 0;
        }

        mNackReceived = false;

        if (!isConnected()) {
            Log.w("Device not connected");
            onCommunicationFailed();
            return;
        }

        // Drops any partly received response, so chunks from before this send are not joined to
        // the new reply.
        mCacheManager.reset();

        data = encodeData(data);

        List<byte[]> chunks = ChunkUtil.chunk(data, CHUNK_SIZE);
        mChunksToSend = chunks.size();
        Log.d("Sending " + mChunksToSend + " chunks");

        for (byte[] chunk : chunks) {
            mBtSmartStackProtector.addWriteCharacteristicAction(mWriteCharacteristic, chunk);
        }
    }

    /**
     * Identity by default. Subclasses can override it, and it is applied to the whole message
     * before chunking.
     */
    protected byte[] encodeData(byte[] data) {
        return data;
    }

    /**
     * Identity by default. It is applied to each reassembled message before NACK filtering.
     */
    protected byte[] decode(byte[] data) {
        return data;
    }

    /**
     * Only a Lite reader on an API level below 21 gets a heartbeat.
     */
    private boolean isHeartbeatRequired() {
        //Only needed for Pin Lite on Android < 5.0
        return mReaderParameters.isPinLite() && Build.VERSION.SDK_INT < Build.VERSION_CODES
                .LOLLIPOP;
    }

    /**
     * Posts one write to the wake characteristic 500 ms later. Its write confirmation calls back
     * here, so the heartbeat repeats until cleanBt removes pending posts.
     */
    private synchronized void sendHeartBeat() {
        if (mIsSendingHeartBeat) {
            return;
        }

        mHeartBeatHandler.postDelayed(heartBeatRunnable, 500);
        mIsSendingHeartBeat = true;
    }

    private Runnable heartBeatRunnable = new Runnable() {

        @Override
        public void run() {
            // Cleared as the wake packet goes out, so its written callback can schedule the next.
            mIsSendingHeartBeat = false;
            mBtSmartStackProtector.addWriteCharacteristicAction(mWakeCharacteristic,
                    new byte[]{0x00});
        }
    };

    /**
     * A null characteristic or GATT fails the link. Otherwise it queues the local notification
     * action and then the descriptor write, in that order, on the protector.
     */
    void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic,
                                       final boolean enabled) {

        if (characteristic == null || mBtSmartStackProtector.getGatt() == null) {
            Log.w("Characteristic can not be null");
            onCommunicationFailed();
            return;
        }

        mBtSmartStackProtector.addCharacteristicNotificationAction(characteristic);

        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));

        if (enabled) {
            Log.d("Enabling notification for characteristic " + characteristic.getUuid());
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            Log.d("Disabling notification for characteristic " + characteristic.getUuid());
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        mBtSmartStackProtector.addWriteDescriptorAction(descriptor);
    }

    /**
     * Called by CacheManager with a reassembled message.
     */
    @Override
    public void onMessageComplete(byte[] message) {
        Log.d("Message received: " + HexUtils.bsToString(message, false));
        message = decode(message);

        if (shouldForwardMessage(message)) {
            Log.d("Forwarding message: " + HexUtils.bsToString(message));
            mTransportListener.onReceive(message);

        } else {
            Log.d("Ignoring message (Nack): " + HexUtils.bsToString(message));
        }
    }

    /**
     * Null, empty and unparseable messages are forwarded. Of the NACKs since the last sendData,
     * only the first is forwarded: for two NACKs in a row, the first reaches the listener and the
     * second is dropped.
     */
    private boolean shouldForwardMessage(byte[] message) {
        if (message == null || message.length == 0) {
            return true;
        }

        BaseMessage baseMessage;
        try {
            baseMessage = new BaseMessage(message, true);
        } catch (PinPlusParseErrorException e) {
            // If the message cannot be parsed, just forward it
            return true;
        }

        if (baseMessage.isNack()) {
            if (mNackReceived) {
                return false;

            } else {
                mNackReceived = true;
                Log.d("First Nack: " + HexUtils.bsToString(message));

            }
        }

        return true;
    }

    /**
     * onTransportReady is protected, so a subclass may delay this call. If cleanup has cleared
     * mIsTransportReady by then, the delayed ready turns into a failure.
     */
    void sendTransportReady() {
        if (!mIsTransportReady) {
            Log.e("Transport has been disconnected while waiting for reader to wake up");

            onCommunicationFailed();
            return;
        }

        long time = System.currentTimeMillis() - mStartTime;
        Log.d(String.format("sendTransportReady() called after %s ms", time));
        mTransportListener.onTransportReady();
    }

    protected abstract byte[] getWakeUpMessage();

    protected void onTransportReady() {
        sendTransportReady();
    }

    /**
     * Reports at most one fatal error: once cleanup has started, later calls return without
     * notifying.
     */
    protected void onCommunicationFailed() {
        Log.e("onCommunicationFailed()");

        if (isCleanupInProgress()) {
            return;
        }

        cleanup();
        mTransportListener.onFatalTransportError();
    }

    @Override
    public void cleanup() {
        if (mIsCleanupInProgress.compareAndSet(false, true)) {
            cleanBt();
        }
    }

    /**
     * The receiver is unregistered only if it was registered, because Context.unregisterReceiver
     * throws for a receiver that is not registered. Pending timeouts and heartbeats are removed
     * before the protector queue is cleared, then the link is disconnected and closed after a 100
     * ms sleep that blocks the calling thread.
     */
    private void cleanBt() {
        if (mBluetoothBondingStateReceiver != null) {
            mContext.unregisterReceiver(mBluetoothBondingStateReceiver);
            mBluetoothBondingStateReceiver = null;
        }

        mIsTransportReady = false;
        mIsTransportBooting = false;
        mPowerState = null;

        mTimeoutHandler.removeCallbacksAndMessages(null);
        mHeartBeatHandler.removeCallbacksAndMessages(null);

        mBtSmartStackProtector.cleanup();
        mBtSmartStackProtector.disconnect();

        // Short pause between disconnecting and closing the GATT connection
        SystemClock.sleep(100);
        mBtSmartStackProtector.close();
    }

    private boolean isCleanupInProgress() {
        return mIsCleanupInProgress.get();
    }
}

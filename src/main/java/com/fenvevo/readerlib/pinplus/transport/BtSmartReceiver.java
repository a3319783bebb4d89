/*
 * Moves every BluetoothGatt callback off the thread that delivers it and onto a dedicated
 * HandlerThread. Each override packs its arguments, including a snapshot of the characteristic or
 * descriptor value taken at callback time, into a small message object and posts it. The Receiver
 * on the worker thread unpacks each message and calls the matching Callback method. As a result,
 * all Callback methods run on that one thread, one at a time, in arrival order. cleanup drops
 * anything still queued and stops the thread.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Handles all received GATT events in its own worker thread.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BtSmartReceiver extends BluetoothGattCallback {

  /**
   * Private what-codes for messages posted to this receiver's own handler; Receiver.handleMessage
   * maps each back to one callback method.
   */
  private static final int MSG_CONNECTION_STATE_CHANGE = 1;
  private static final int MSG_SERVICES_DISCOVERED = 2;
  private static final int MSG_CHARACTERISTIC_READ = 3;
  private static final int MSG_CHARACTERISTIC_WRITE = 4;
  private static final int MSG_CHARACTERISTIC_CHANGED = 5;
  private static final int MSG_DESCRIPTOR_READ = 6;
  private static final int MSG_DESCRIPTOR_WRITE = 7;
  private static final int MSG_RELIABLE_WRITE_COMPLETED = 8;

  /**
   * Started in the constructor and stopped only by cleanup, so each instance owns one running
   * thread from creation until cleanup.
   */
  private final HandlerThread mReceiverThread;
  private final Handler mHandler;
  private final Callback mCallback;

  /**
   * Callback to receive event from the GATT
   */
  public interface Callback {
    void onConnectionStateChange(final BluetoothGatt gatt,
                                 final int status,
                                 final int newState);
    void onServicesDiscovered(final BluetoothGatt gatt,
                              final int status);
    /**
     * The value parameter is the byte array captured when the GATT event arrived, not read later
     * from the shared characteristic, which a subsequent write or notification can change before
     * this runs.
     */
    void onCharacteristicRead(BluetoothGatt gatt,
                              BluetoothGattCharacteristic characteristic, int status, byte[] value);
    void onCharacteristicWrite(final BluetoothGatt gatt,
                               final BluetoothGattCharacteristic characteristic, int status, byte[] value);
    /**
     * Unlike read and write, this carries no status; the message behind it holds a null status
     * that is never unboxed.
     */
    void onCharacteristicChanged(final BluetoothGatt gatt,
                                 final BluetoothGattCharacteristic characteristic, byte[] value);
    void onDescriptorRead(BluetoothGatt gatt,
                          BluetoothGattDescriptor descriptor, int status, byte[] value);
    void onDescriptorWrite(BluetoothGatt gatt,
                           BluetoothGattDescriptor descriptor, int status, byte[] value);
    /**
     * Gets only the gatt and status, since a reliable-write completion carries no characteristic
     * or value.
     */
    void onReliableWriteCompleted(BluetoothGatt gatt, int status);
  }

  public BtSmartReceiver(Callback callback) {
    mReceiverThread = new HandlerThread("BtSmart-Receiver");
    mReceiverThread.start();
    // Receiver is the handler's callback, so every posted message is unpacked on mReceiverThread
    // rather than on the GATT callback thread.
    mHandler = new Handler(mReceiverThread.getLooper(), new Receiver());
    mCallback = callback;
  }

  /**
   * Call from Transport to let the BtSmartReceiver release all resources being used.
   */
  public void cleanup() {
    // A null token removes every pending message, so events already posted but not yet delivered
    // are discarded.
    mHandler.removeCallbacksAndMessages(null);
    // quit stops the looper without draining it; afterwards, posts from late GATT callbacks are
    // not delivered and their events are lost.
    mReceiverThread.quit();
  }

  @Override
  public void onConnectionStateChange(final BluetoothGatt gatt,
                                      final int status,
                                      final int newState) {
    // obtainMessage takes a pooled Message whose target is mHandler, and sendToTarget queues it
    // behind any earlier events.
    mHandler.obtainMessage(MSG_CONNECTION_STATE_CHANGE,
            new GattConnectionStateChange(gatt, status, newState)).sendToTarget();
  }

  @Override
  public void onServicesDiscovered(final BluetoothGatt gatt,
                                   final int status) {
    mHandler.obtainMessage(MSG_SERVICES_DISCOVERED,
            new GattMessage(gatt, status)).sendToTarget();
  }

  @Override
  public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    // characteristic.getValue() is read here on the callback thread, so the value passed on is the
    // one present when the read result arrived.
    mHandler.obtainMessage(MSG_CHARACTERISTIC_READ,
            new GattCharacteristicMessage(gatt, characteristic, status, characteristic.getValue())).sendToTarget();
  }

  @Override
  public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    mHandler.obtainMessage(MSG_CHARACTERISTIC_WRITE,
            new GattCharacteristicMessage(gatt, characteristic, status, characteristic.getValue())).sendToTarget();
  }

  @Override
  public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    // There is no status for a notification, so null is boxed into the message; the forwarded call
    // does not take a status.
    mHandler.obtainMessage(MSG_CHARACTERISTIC_CHANGED,
            new GattCharacteristicMessage(gatt, characteristic, null, characteristic.getValue())).sendToTarget();
  }

  @Override
  public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    // The descriptor's current value is captured the same way as for characteristics, on the
    // callback thread when the event arrives.
    mHandler.obtainMessage(MSG_DESCRIPTOR_READ,
            new GattDescriptorMessage(gatt, descriptor, status, descriptor.getValue())).sendToTarget();
  }

  @Override
  public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    mHandler.obtainMessage(MSG_DESCRIPTOR_WRITE,
            new GattDescriptorMessage(gatt, descriptor, status, descriptor.getValue())).sendToTarget();
  }

  @Override
  public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
    mHandler.obtainMessage(MSG_RELIABLE_WRITE_COMPLETED,
            new GattMessage(gatt, status)).sendToTarget();
  }

  private class Receiver implements Handler.Callback {

    @Override
    public boolean handleMessage(final Message msg) {
      switch (msg.what) {
        case MSG_CONNECTION_STATE_CHANGE: {
          GattConnectionStateChange message = (GattConnectionStateChange) msg.obj;
          // getStatus is unboxed to int here; for this message type it was built from an int
          // status, so it is never null.
          mCallback.onConnectionStateChange(message.getBluetoothGatt(), message.getStatus(), message.getNewState());
          break;
        }
        case MSG_SERVICES_DISCOVERED: {
          final GattMessage message = (GattMessage) msg.obj;
          // The gatt and status are handed over exactly as captured, with no filtering of failed
          // discovery status.
          mCallback.onServicesDiscovered(message.getBluetoothGatt(), message.getStatus());
          break;
        }
        case MSG_CHARACTERISTIC_READ: {
          GattCharacteristicMessage message = (GattCharacteristicMessage) msg.obj;
          mCallback.onCharacteristicRead(message.getBluetoothGatt(),
                  message.getCharacteristic(), message.getStatus(), message.getValue());
          break;
        }
        case MSG_CHARACTERISTIC_WRITE: {
          GattCharacteristicMessage message = (GattCharacteristicMessage) msg.obj;
          mCallback.onCharacteristicWrite(message.getBluetoothGatt(),
                  message.getCharacteristic(), message.getStatus(), message.getValue());
          break;
        }
        case MSG_CHARACTERISTIC_CHANGED: {
          GattCharacteristicMessage message = (GattCharacteristicMessage) msg.obj;
          // Only gatt, characteristic and the captured value are forwarded; the null status stored
          // for this event is not read.
          mCallback.onCharacteristicChanged(message.getBluetoothGatt(),
                  message.getCharacteristic(), message.getValue());
          break;
        }
        case MSG_DESCRIPTOR_READ: {
          GattDescriptorMessage message = (GattDescriptorMessage) msg.obj;
          mCallback.onDescriptorRead(message.getBluetoothGatt(),
                  message.getDescriptor(), message.getStatus(), message.getValue());
          break;
        }
        case MSG_DESCRIPTOR_WRITE: {
          GattDescriptorMessage message = (GattDescriptorMessage) msg.obj;
          mCallback.onDescriptorWrite(message.getBluetoothGatt(),
                  message.getDescriptor(), message.getStatus(), message.getValue());
          break;
        }
        case MSG_RELIABLE_WRITE_COMPLETED: {
          GattMessage message = (GattMessage) msg.obj;
          mCallback.onReliableWriteCompleted(message.getBluetoothGatt(), message.getStatus());
          break;
        }
        default :
          // Only the eight codes above are posted by this class, so reaching here means an
          // unexpected message and it fails loudly on the worker thread.
          throw new IllegalArgumentException("Unkown message type");
      }
      // True marks the message handled so Handler does not fall back to its own handleMessage.
      return true;
    }

  }

  /**
   * Base carrier for every event: the gatt plus a boxed status, boxed so a characteristic change
   * can store null.
   */
  private class GattMessage {

    private BluetoothGatt mBluetoothGatt;
    private Integer mStatus;

    GattMessage(BluetoothGatt bluetoothGatt, Integer status) {
      mBluetoothGatt = bluetoothGatt;
      mStatus = status;
    }

    public BluetoothGatt getBluetoothGatt() {
      return mBluetoothGatt;
    }

    public Integer getStatus() {
      return mStatus;
    }
  }

  /**
   * Adds the newState argument of a connection change, kept as a primitive because that event
   * always supplies it.
   */
  private class GattConnectionStateChange extends GattMessage {
    private int mNewState;

    GattConnectionStateChange(BluetoothGatt bluetoothGatt, Integer status, int newState) {
      super(bluetoothGatt, status);
      mNewState = newState;
    }

    int getNewState() {
      return mNewState;
    }
  }

  /**
   * Holds the characteristic plus the value array captured at callback time; the array is stored
   * as given, without a copy.
   */
  private class GattCharacteristicMessage extends GattMessage {
    private BluetoothGattCharacteristic mCharacteristic;
    private final byte[] mValue;

    GattCharacteristicMessage(BluetoothGatt bluetoothGatt,
                             BluetoothGattCharacteristic characteristic,
                             Integer status,
                             byte[] value) {
      super(bluetoothGatt, status);
      mCharacteristic = characteristic;
      mValue = value;
    }

    BluetoothGattCharacteristic getCharacteristic() {
      return mCharacteristic;
    }

    public byte[] getValue() {
      return mValue;
    }
  }

  /**
   * Same shape as the characteristic message, for descriptor read and write events.
   */
  private class GattDescriptorMessage extends GattMessage {
    private BluetoothGattDescriptor mDescriptor;
    private final byte[] mValue;

    GattDescriptorMessage(BluetoothGatt bluetoothGatt,
                          BluetoothGattDescriptor descriptor,
                          Integer status,
                          byte[] value) {
      super(bluetoothGatt, status);
      mDescriptor = descriptor;
      mValue = value;
    }

    BluetoothGattDescriptor getDescriptor() {
      return mDescriptor;
    }

    public byte[] getValue() {
      return mValue;
    }
  }

}

/*
 * Runs GATT operations on one BluetoothGatt when a Handler using this callback delivers a Message.
 * msg.what selects the operation and msg.obj carries its target. Each operation whose GATT call
 * returns false, meaning the stack did not start it, is logged and reported once through
 * Callback.onFatalError. Results of operations that do start are not seen here. Calls run on
 * whatever Looper the owning Handler is bound to, so they are serialized in posting order.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.fenvevo.android.logging.Log;

/**
 * Class to dispatch different kinds of GATT messages to the GATT.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BtSmartDispatcher implements Handler.Callback {

  /**
   * msg.what codes; msg.obj must be a BluetoothGattCharacteristic for 20 and 60, a
   * CharacteristicWithValue for 30, and a BluetoothGattDescriptor for 40 and 50, while 10 needs
   * none.
   */
  public static final int MSG_DISCOVER_SERVICES = 10;
  public static final int MSG_READ_CHARACTERISTIC = 20;
  public static final int MSG_WRITE_CHARACTERISTIC = 30;
  public static final int MSG_READ_DESCRIPTOR = 40;
  public static final int MSG_WRITE_DESCRIPTOR = 50;
  public static final int MSG_ENABLE_NOTIFICATIONS = 60;

  /**
   * Callback to receive events from this Dispatcher.
   */
  public interface Callback {
    /**
     * Called on the dispatching thread each time the GATT refuses to start an operation; the
     * dispatcher itself keeps no error state and keeps handling later messages.
     */
    void onFatalError();
  }

  private final BluetoothGatt mBluetoothGatt;
  private final Callback mCallback;

  BtSmartDispatcher(BluetoothGatt bluetoothGatt, Callback callback) {
    mBluetoothGatt = bluetoothGatt;
    mCallback = callback;
  }

  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case MSG_DISCOVER_SERVICES:
        discoverServices();
        break;
      case MSG_READ_CHARACTERISTIC:
        readCharacteristic((BluetoothGattCharacteristic) msg.obj);
        break;
      case MSG_WRITE_CHARACTERISTIC:
        writeCharacteristic((CharacteristicWithValue) msg.obj);
        break;
      case MSG_READ_DESCRIPTOR:
        readDescriptor((BluetoothGattDescriptor) msg.obj);
        break;
      case MSG_WRITE_DESCRIPTOR:
        writeDescriptor((BluetoothGattDescriptor) msg.obj);
        break;
      case MSG_ENABLE_NOTIFICATIONS:
        enableNotifications((BluetoothGattCharacteristic) msg.obj);
        break;
      default:
        // An unknown code throws on the handler's thread instead of being ignored.
        throw new IllegalArgumentException("Unkown message type");
    }

    // Returning true tells Handler the message is handled, so Handler.handleMessage is not called
    // as well.
    return true;
  }

  private void readDescriptor(@NonNull BluetoothGattDescriptor descriptor) {
    if (!mBluetoothGatt.readDescriptor(descriptor)) {
      Log.e("Error reading descriptor " + descriptor.getUuid());
      mCallback.onFatalError();
    }
  }

  private void readCharacteristic(@NonNull BluetoothGattCharacteristic characteristic) {
    if (!mBluetoothGatt.readCharacteristic(characteristic)) {
      Log.e("Error reading characteristic " + characteristic.getUuid());
      mCallback.onFatalError();
    }
  }

  private void discoverServices() {
    if (!mBluetoothGatt.discoverServices()) {
      Log.e("Error discovering services");
      mCallback.onFatalError();
    }
  }

  private void writeDescriptor(@NonNull BluetoothGattDescriptor descriptor) {
    if (!mBluetoothGatt.writeDescriptor(descriptor)) {
      Log.e("Error writing descriptor " + descriptor.getUuid());
      mCallback.onFatalError();
    }
  }

  private void writeCharacteristic(@NonNull CharacteristicWithValue characteristicWithValue) {
    BluetoothGattCharacteristic characteristic = characteristicWithValue.getCharacteristic();
    byte[] val = characteristicWithValue.getValue();
    // The value is set on the characteristic only when the message is handled, right before the
    // write, because writeCharacteristic sends whatever value the characteristic holds at that
    // moment.
    characteristic.setValue(val);
    if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
      Log.e("Error writing characteristic " + characteristic.getUuid());
      mCallback.onFatalError();
    }
  }

  private void enableNotifications(@NonNull BluetoothGattCharacteristic characteristic) {
    // setCharacteristicNotification only changes local delivery of notifications; nothing is
    // written to the peripheral here, and descriptor writes go through MSG_WRITE_DESCRIPTOR.
    if (!mBluetoothGatt.setCharacteristicNotification(characteristic, true)) {
      Log.e("Error enabling notifications for " + characteristic.getUuid());
      mCallback.onFatalError();
    }
  }

  /**
   * Pairs a characteristic with the bytes to write, so the value is applied when the message is
   * handled rather than when it is posted; the array is stored as given, without a copy.
   */
  static class CharacteristicWithValue {
    private final BluetoothGattCharacteristic mCharacteristic;
    private final byte[] mValue;

    CharacteristicWithValue(@NonNull BluetoothGattCharacteristic characteristic,
                            @NonNull byte[] value) {
      mCharacteristic = characteristic;
      mValue = value;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
      return mCharacteristic;
    }

    public byte[] getValue() {
      return mValue;
    }
  }
}

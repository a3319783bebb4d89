/*
 * Binds a BLE reader offering any of five GMX service UUIDs, and chooses the characteristic layout
 * from the UUID of the service found. The two PinCSR services and the PinLite service use a shared
 * data characteristic plus separate state and wake characteristics, with notifications on the
 * state characteristic. The remaining services use one data characteristic for both reading and
 * writing, with notifications on it. Outgoing and incoming bytes pass through
 * BtSmartGmxEncodeUtil. The wake-up message is an inverted CRC16 of the Bluetooth name.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.pinplus.GmxInputCacheManager;
import com.fenvevo.readerlib.pinplus.util.BtSmartGmxEncodeUtil;
import com.fenvevo.readerlib.utils.CRC16;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Implementation for the Generic BLE Transport of the PinPlus
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BtSmartGmxTransport extends BtSmartTransport {

  public static final UUID GMX_SERVICE_UUID = UUID.fromString("BC2F4CC6-AAEF-4351-9034-D66268E328F0");
  public static final UUID GMX_WUBLE_SERVICE_UUID = UUID.fromString("BC2F4CC6-AAEF-4351-9034-D66268E328F1");
  public static final UUID GMX_PINCSR_SERVICE_UUID = UUID.fromString("E3BBC0AC-6AB5-4D40-A86C-F6AB146C9B4B");
  public static final UUID GMX_PINCSR_WAKE_FIX_SERVICE_UUID = UUID.fromString("E3BBC0AC-6AB5-4D40-A86C-F6AB146C9B4C");
  public static final UUID GMX_PIN_LITE_SERVICE_UUID = UUID.fromString("11A7A236-D841-42D1-A99C-061C6E909BF9");

  public static final List<UUID> PINPLUS_GMX_SERVICE_UUIDS = Arrays.asList(GMX_SERVICE_UUID,
          GMX_WUBLE_SERVICE_UUID, GMX_PINCSR_SERVICE_UUID, GMX_PINCSR_WAKE_FIX_SERVICE_UUID, GMX_PIN_LITE_SERVICE_UUID);

  private static final UUID DATA_CHARACTERISTIC = UUID.fromString("06D1E5E7-79AD-4A71-8FAA-373789F7D93C");
  private static final UUID PINCSR_STATE_CHARACTERISTIC = UUID.fromString("D329A8CB-B872-4C13-971B-72BCA85EF0CD");
  private static final UUID PINCSR_WAKE_CHARACTERISTIC = UUID.fromString("4E6EFAB4-7028-49D4-8458-95E69A93607D");
  private static final UUID PINCSR_DATA_CHARACTERISTIC = UUID.fromString("D1F4C2D0-F8C2-4565-9349-E0312EFFD1EE");
  /**
   * Starts false, is set only through setNewEOMSupported, and is never cleared; encodeData passes
   * it to every encode call.
   */
  private boolean mIsNewEOMSupported;

  public BtSmartGmxTransport(Context context, TransportListener listener, ReaderParameters readerParameters) {
    super(context, listener, readerParameters);
    // Reads mReaderParameters, which the superclass constructor assigns, so this check has to
    // follow super().
    if (mReaderParameters.isPinLite() || mReaderParameters.isPinCSR()) {
      setNewEOMSupported();
    }
  }

  @Override
  public void prepare() {
    mCacheManager = new GmxInputCacheManager(this);
  }

  @Override
  protected List<UUID> getPinPlusServiceUUIDs() {
    return PINPLUS_GMX_SERVICE_UUIDS;
  }

  @Override
  protected void onPinPlusServiceFound(BluetoothGattService pinplusService) {
    if (pinplusService.getUuid().equals(GMX_PINCSR_SERVICE_UUID) || pinplusService.getUuid().equals(GMX_PINCSR_WAKE_FIX_SERVICE_UUID)
             || pinplusService.getUuid().equals(GMX_PIN_LITE_SERVICE_UUID)) {
      mWriteCharacteristic = pinplusService.getCharacteristic(PINCSR_DATA_CHARACTERISTIC);
      // Reading and writing share one characteristic, so both fields point to the same object.
      mReadCharacteristic = mWriteCharacteristic;
      mPowerStateCharacteristic = pinplusService.getCharacteristic(PINCSR_STATE_CHARACTERISTIC);
      mWakeCharacteristic = pinplusService.getCharacteristic(PINCSR_WAKE_CHARACTERISTIC);
      // Only the state characteristic gets notifications on this path; data arriving on the shared
      // data characteristic is not enabled here.
      setCharacteristicNotification(mPowerStateCharacteristic, true);
    } else {
      // Power-state and wake fields are not assigned on this path and keep whatever value they
      // already held.
      mWriteCharacteristic = pinplusService.getCharacteristic(DATA_CHARACTERISTIC);
      mReadCharacteristic = mWriteCharacteristic;

      setCharacteristicNotification(mReadCharacteristic, true);
    }
  }

  @Override
  protected byte[] getWakeUpMessage() {
    String bluetoothName = mReaderParameters.getBluetoothName();
    // String.getBytes uses the platform default charset, so those bytes are what the CRC covers.
    byte[] bluetoothNameBytes = bluetoothName.getBytes();
    CRC16 crc16 = new CRC16();
    crc16.update(bluetoothNameBytes, 0, bluetoothNameBytes.length);
    // The CRC runs over every byte of the name, and the bytes returned are whatever
    // toInvertedByteArray produces from it.
    return crc16.toInvertedByteArray();
  }

  @Override
  protected void onTransportReady() {
    // For Wuble readers a background thread waits 2000 ms before reporting the transport ready;
    // other readers report it at once.
    if (mReaderParameters.isWubleReader()) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            // An interrupt only ends the wait early; the stack trace is printed and readiness is
            // still reported.
            Thread.sleep(2000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          // Runs on the new thread, so for Wuble readers sendTransportReady is called off the
          // thread that called onTransportReady.
          sendTransportReady();
        }
      }).start();
    } else {
      sendTransportReady();
    }
  }

  @Override
  protected byte[] encodeData(byte[] data) {
    // The flag, true for PinLite and PinCSR readers from construction, is forwarded so the encoder
    // can choose its end-of-message form.
    return BtSmartGmxEncodeUtil.encode(data, mIsNewEOMSupported);
  }

  @Override
  protected byte[] decode(byte[] data) {
    return BtSmartGmxEncodeUtil.decode(data);
  }

  /**
   * Public so the flag can also be turned on after construction; there is no way to turn it off.
   */
  public void setNewEOMSupported() {
    mIsNewEOMSupported = true;
  }
}

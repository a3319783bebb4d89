/*
 * Binds a BLE reader that offers either of two Air service UUIDs to this transport. When the
 * service is found, it looks up four characteristics by UUID. If any is absent, it reports a
 * communication failure and sends a backend log event listing all four. Otherwise it turns on
 * notifications for the power-state characteristic. prepare installs an AirInputCacheManager with
 * this object as its listener, and the wake-up message is the reader's Bluetooth name as raw
 * bytes.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.BackendLogEvent;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.pinplus.AirInputCacheManager;
import com.fenvevo.readerlib.pinplus.CacheManager;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BLE transport for the Air Lite and Air PIN services.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BtSmartAirTransport extends BtSmartTransport implements AirInputCacheManager.MessageListener, CacheManager.MessageCompleteListener {

    private static final UUID WRITE_TO_PERIPHERAL_CHARACTERISTIC = UUID.fromString("B378DB85-4EC3-4DAA-828E-1B99607BD6A0");
    private static final UUID READ_FROM_PERIPHERAL_CHARACTERISTIC = UUID.fromString("1F6B14C9-97FA-4F1E-AAA6-7E152FDD04F4");
    private static final UUID POWER_STATE_CHARACTERISTIC = UUID.fromString("22FFC547-1BEF-48E2-AA87-B87E23AC0BBD");
    private static final UUID CONNECT_CHARACTERISTIC = UUID.fromString("F953144B-E33A-4079-B202-E3D7C1F3DBB0");

    public static final UUID AIR_LITE_SERVICE_UUID = UUID.fromString("D839FC3C-84DD-4C36-9126-187B07255126");
    public static final UUID AIR_PIN_SERVICE_UUID = UUID.fromString("D839FC3C-84DD-4C36-9126-187B07255127");

    /**
     * Returned unchanged by getPinPlusServiceUUIDs, so a found service must match one of these two
     * UUIDs; Arrays.asList gives a fixed-size list.
     */
    public static final List<UUID> PINPLUS_AIR_SERVICE_UUIDS = Arrays.asList(AIR_LITE_SERVICE_UUID, AIR_PIN_SERVICE_UUID);

    public BtSmartAirTransport(Context context, TransportListener listener, ReaderParameters readerParameters) {
        super(context, listener, readerParameters);
    }

    @Override
    public void prepare() {
        // A new cache manager is made on each call and receives this transport as its message
        // listener, so any previously cached input is dropped.
        mCacheManager = new AirInputCacheManager(this);
    }

    @Override
    protected void onPinPlusServiceFound(BluetoothGattService pinplusService) {
        // BluetoothGattService.getCharacteristic returns null for a UUID the service lacks, which
        // is what isMissingCharacteristics checks below.
        mWriteCharacteristic = pinplusService.getCharacteristic(WRITE_TO_PERIPHERAL_CHARACTERISTIC);
        mReadCharacteristic = pinplusService.getCharacteristic(READ_FROM_PERIPHERAL_CHARACTERISTIC);
        mPowerStateCharacteristic = pinplusService.getCharacteristic(POWER_STATE_CHARACTERISTIC);
        mWakeCharacteristic = pinplusService.getCharacteristic(CONNECT_CHARACTERISTIC);
        if (isMissingCharacteristics()) {
            Log.w("One or more characteristics are missing");
            // The failure is reported before the backend log event is built, so the log still
            // records which of the four lookups came back null.
            onCommunicationFailed();
            logCharacteristicsValueToBackend();
        } else {
            // Only the power-state characteristic gets notifications here; the read characteristic
            // is not set up in this method.
            setCharacteristicNotification(mPowerStateCharacteristic, true);
        }
    }

    @Override
    protected List<UUID> getPinPlusServiceUUIDs() {
        return PINPLUS_AIR_SERVICE_UUIDS;
    }

    @Override
    protected byte[] getWakeUpMessage() {
        // Uses String.getBytes, so the platform default charset decides the bytes; there is no
        // checksum or framing around the name.
        return mReaderParameters.getBluetoothName().getBytes();
    }

    /**
     * True when at least one of the four lookups failed; all four must be present for the
     * transport to continue.
     */
    private boolean isMissingCharacteristics() {
        return (mWriteCharacteristic == null || mReadCharacteristic == null ||
                mPowerStateCharacteristic == null || mWakeCharacteristic == null);
    }

    /**
     * Always ends by throwing IllegalStateException, with each characteristic's toString (or
     * "null") on its own line.
     */
    private void throwMissingCharacteristicsException() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Characteristics cannot be null:\n");
        stringBuilder.append("write characteristic = " + mWriteCharacteristic + "\n");
        stringBuilder.append("read characteristic = " + mReadCharacteristic + "\n");
        stringBuilder.append("power characteristic = " + mPowerStateCharacteristic + "\n");
        stringBuilder.append("wake characteristic = " + mWakeCharacteristic + "\n");
        throw new IllegalStateException(stringBuilder.toString());
    }

    /**
     * With org.json, put with a null value removes the key, so a missing characteristic shows up
     * as an absent key beside the fixed bt_transport marker.
     */
    private void logCharacteristicsValueToBackend() {
        JSONObject event = new JSONObject();
        try {
            event.put("bt_transport", "characteristics_missing");
            event.put("write_characteristic", mWriteCharacteristic);
            event.put("read_characteristic", mReadCharacteristic);
            event.put("power_characteristic", mPowerStateCharacteristic);
            event.put("wake_characteristic", mWakeCharacteristic);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CardReaderManager.getInstance().logToBackend(new BackendLogEvent(event));
    }
}

/*
 * Stand-in for a PIN+ reader's Bluetooth Smart side, on Robolectric's Bluetooth shadows. When the
 * phone's GATT client connects to its address it connects, offers the service of the reader kind
 * it is (GMX plain, Wuble, PinCSR, Pin Lite or AIR) with the characteristics and client
 * configuration descriptors the transports look up, and allows their notifications. It reassembles
 * the written chunks (GMX: unescaped, ending in either end-of-message form; AIR: framed messages by
 * their length), hands whole messages to a PinPlusReader and sends the reader's answers back in
 * 20-byte notifications, GMX-encoded for the GMX kinds. Readers with a power state report off,
 * check the wake-up message (the inverted CRC16 of the Bluetooth name for PinCSR and Pin Lite, the
 * name for AIR) and then report on. It can be made to lack its service or a characteristic, to
 * never wake, to fall asleep, or to drop the link.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.fenvevo.readerlib.pinplus.AirInputCacheManager;
import com.fenvevo.readerlib.pinplus.util.BtSmartGmxEncodeUtil;
import com.fenvevo.readerlib.pinplus.util.ChunkUtil;
import com.fenvevo.readerlib.utils.CRC16;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class BtSmartPeripheral {

    public enum Kind { GMX, WUBLE, PINCSR, PIN_LITE, AIR }

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID GMX_DATA = UUID.fromString("06D1E5E7-79AD-4A71-8FAA-373789F7D93C");
    private static final UUID CSR_STATE = UUID.fromString("D329A8CB-B872-4C13-971B-72BCA85EF0CD");
    private static final UUID CSR_WAKE = UUID.fromString("4E6EFAB4-7028-49D4-8458-95E69A93607D");
    private static final UUID CSR_DATA = UUID.fromString("D1F4C2D0-F8C2-4565-9349-E0312EFFD1EE");
    private static final UUID AIR_WRITE = UUID.fromString("B378DB85-4EC3-4DAA-828E-1B99607BD6A0");
    private static final UUID AIR_READ = UUID.fromString("1F6B14C9-97FA-4F1E-AAA6-7E152FDD04F4");
    private static final UUID AIR_POWER = UUID.fromString("22FFC547-1BEF-48E2-AA87-B87E23AC0BBD");
    private static final UUID AIR_WAKE = UUID.fromString("F953144B-E33A-4079-B202-E3D7C1F3DBB0");
    private static final byte POWER_OFF = 0x30;
    private static final byte POWER_ON = 0x31;
    private static final int CHUNK_SIZE = 20;

    private final Kind mKind;
    private final String mName;
    private final PinPlusReader mReader;
    private final BluetoothDevice mDevice;
    private UUID mServiceUuid;
    private UUID mMissingCharacteristic;
    private boolean mWakes = true;

    private BluetoothGatt mGatt;
    private BluetoothGattCallback mClient;
    private BluetoothGattCharacteristic mRead;
    private BluetoothGattCharacteristic mPower;
    private final ByteArrayOutputStream mInput = new ByteArrayOutputStream();
    private final AirInputCacheManager mAirInput;
    private volatile boolean mLastEndOfMessageNew;

    public BtSmartPeripheral(Kind kind, String address, String name, PinPlusReader reader) {
        mKind = kind;
        mName = name;
        mReader = reader;
        mServiceUuid = UUID.fromString(new String[] {"BC2F4CC6-AAEF-4351-9034-D66268E328F0",
                "BC2F4CC6-AAEF-4351-9034-D66268E328F1", "E3BBC0AC-6AB5-4D40-A86C-F6AB146C9B4B",
                "11A7A236-D841-42D1-A99C-061C6E909BF9", "D839FC3C-84DD-4C36-9126-187B07255127"}[kind.ordinal()]);
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGattConnection);
        mAirInput = new AirInputCacheManager(reader::receive);
        reader.connect(this::notifyMessage);
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /** Offers an unrelated service instead of the PIN+ one. */
    public BtSmartPeripheral withoutPinPlusService() {
        mServiceUuid = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
        return this;
    }

    public BtSmartPeripheral withoutCharacteristic(String uuid) {
        mMissingCharacteristic = UUID.fromString(uuid);
        return this;
    }

    public BtSmartPeripheral neverWaking() {
        mWakes = false;
        return this;
    }

    public void setBonded(boolean bonded) {
        shadowOf(mDevice).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
    }

    /** Whether the last message the phone wrote ended in the new form, 0x0E 0x0F. */
    public boolean lastEndOfMessageWasNew() {
        return mLastEndOfMessageNew;
    }

    /** A reader with a power state reports that it went off. */
    public synchronized void fallAsleep() {
        sendNotification(mPower, new byte[] {POWER_OFF});
    }

    public synchronized void dropLink() {
        mClient.onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    private synchronized void onNewGattConnection(BluetoothGatt gatt) {
        mGatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        mClient = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(mServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        switch (mKind) {
            case GMX:
            case WUBLE:
                mRead = add(service, shadow, GMX_DATA);
                break;
            case PINCSR:
            case PIN_LITE:
                mRead = add(service, shadow, CSR_DATA);
                mPower = add(service, shadow, CSR_STATE);
                add(service, shadow, CSR_WAKE);
                break;
            case AIR:
                add(service, shadow, AIR_WRITE);
                mRead = add(service, shadow, AIR_READ);
                mPower = add(service, shadow, AIR_POWER);
                add(service, shadow, AIR_WAKE);
                break;
        }
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                mClient.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                mClient.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] value = characteristic.getValue().clone();
                mClient.onCharacteristicWrite(g, characteristic, status);
                onWrite(characteristic.getUuid(), value);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                mClient.onDescriptorWrite(g, descriptor, status);
                if (descriptor.getCharacteristic() == mPower) {
                    sendNotification(mPower, new byte[] {POWER_OFF});
                }
            }
        });
        gatt.connect();
    }

    private BluetoothGattCharacteristic add(BluetoothGattService service, ShadowBluetoothGatt shadow, UUID uuid) {
        if (uuid.equals(mMissingCharacteristic)) {
            return null;
        }
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.allowCharacteristicNotification(characteristic);
        return characteristic;
    }

    private synchronized void onWrite(UUID uuid, byte[] value) {
        if (uuid.equals(CSR_WAKE) || uuid.equals(AIR_WAKE)) {
            byte[] expected = mName.getBytes(StandardCharsets.UTF_8);
            if (mKind != Kind.AIR) {
                CRC16 crc = new CRC16();
                crc.update(expected, 0, expected.length);
                expected = crc.toInvertedByteArray();
            }
            if (mWakes && Arrays.equals(expected, value)) {
                sendNotification(mPower, new byte[] {POWER_ON});
            }
            return;
        }
        if (mKind == Kind.AIR) {
            mAirInput.addChunk(value);
            return;
        }
        mInput.writeBytes(value);
        byte[] input = mInput.toByteArray();
        for (int i = 0; i + 1 < input.length; i++) {
            if (input[i] == 0x0E && (input[i + 1] == 0x0E || input[i + 1] == 0x0F)) {
                mLastEndOfMessageNew = input[i + 1] == 0x0F;
                mInput.reset();
                mInput.write(input, i + 2, input.length - i - 2);
                mReader.receive(BtSmartGmxEncodeUtil.decode(Arrays.copyOf(input, i)));
                return;
            } else if (input[i] == 0x0E) {
                i++; // an escaped byte
            }
        }
    }

    private synchronized void notifyMessage(byte[] message) {
        byte[] data = mKind == Kind.AIR ? message : BtSmartGmxEncodeUtil.encode(message);
        for (byte[] chunk : ChunkUtil.chunk(data, CHUNK_SIZE)) {
            sendNotification(mRead, chunk);
        }
    }

    /**
     * Notifications reach the client whether or not it enabled them by writing the client
     * configuration descriptor, unlike a Bluetooth LE peripheral, which notifies only after that
     * descriptor turns notifications on; likewise any descriptor write on the power characteristic
     * above sends the off state without checking the value written.
     */
    private void sendNotification(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        mClient.onCharacteristicChanged(mGatt, characteristic);
    }
}

/*
 * Attach tests over Bluetooth Smart for the GMX, Wuble, PINCSR and Air kinds of reader. Each test
 * builds a BtSmartPeripheral for the shared address and name and hands it a PinPlusReader that
 * answers commands; the library then finds it through the parameters alone, and attachAndTalk
 * checks device info and an echo round trip. The tests also check which end-of-message form the
 * peripheral last saw, and that failed or dropped links reach the listeners as a null device or a
 * TRANSPORT_DISCONNECTED error.
 */
package com.fenvevo.readerlib.pinplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.Events;
import com.fenvevo.readerlib.Jack;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import standin.BtSmartPeripheral;
import standin.PinPlusReader;

@RunWith(RobolectricTestRunner.class)
public class PinPlusBluetoothTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The same address and name go into each peripheral and into the parameters, so the library
     * connects to the peripheral the test just created.
     */
    private static final String NAME = "PIN+ 4711";

    /**
     * Collects the device callbacks, which the tests read back with take by name.
     */
    private final Events mEvents = new Events();
    private PinPlusReader mReader;
    private PinPlusReaderDevice mDevice;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before CardReaderManager.Init so the library's Bluetooth calls run with the
        // connect permission.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        CardReaderManager.Init(app, new Bus(ThreadEnforcer.ANY));
        // Default reader for each test, on the firmware shared with the cable tests; tests that
        // need newer firmware replace it before building their peripheral.
        mReader = new PinPlusReader(PinPlusCableTest.FIRMWARE, 4 * 4711L);
    }

    @After
    public void tearDown() {
        // mDevice stays null when a test never attached or its attach returned null.
        if (mDevice != null) {
            mDevice.stop();
        }
        // Destroyed after every test so the next one starts from its own Init and listener.
        CardReaderManager.destroy();
    }

    private static ReaderParameters.Builder parameters(ReaderType type) {
        return new ReaderParameters.Builder().setConnectionMode(ConnectionMode.BLUETOOTH_SMART)
                .setReaderType(type).setAddress(ADDRESS).setBluetoothName(NAME);
    }

    /**
     * Attaches through the cable test's helper, which starts the device and waits for started and
     * ready, then checks the serial from device info and that an echo comes back intact.
     */
    private PinPlusReaderDevice attachAndTalk(ReaderParameters parameters) throws InterruptedException {
        mDevice = PinPlusCableTest.attach(parameters, mEvents);
        mDevice.deviceInfo();
        mEvents.take("deviceInfo");
        assertEquals("000000004711", mDevice.getDeviceInfo().getSerialNumber());
        mDevice.echo(new byte[] {0x0E, 0x00, 0x0A, 0x41}, 4);
        byte[] echo = ((ReaderResponse) mEvents.take("echo")).getBytes();
        // The echoed data is at the end of the response, so only its last four bytes are compared;
        // these bytes come from the GMX round-trip test's data, so each transport must carry them
        // unchanged.
        assertArrayEquals(new byte[] {0x0E, 0x00, 0x0A, 0x41}, Arrays.copyOfRange(echo, echo.length - 4, echo.length));
        return mDevice;
    }

    @Test
    public void plainGmxReaderAttachesAndSwitchesToTheNewEndOfMessage() throws Exception {
        mReader = new PinPlusReader(new byte[] {1, 0, 36, 8}, 4 * 4711L); // FIRST_FIRMWARE_WITH_NEW_EOM_SUPPORT
        // The peripheral is never passed to the library; the library reaches it through the
        // address in the parameters.
        BtSmartPeripheral peripheral = new BtSmartPeripheral(BtSmartPeripheral.Kind.GMX, ADDRESS, NAME, mReader);
        attachAndTalk(parameters(ReaderType.PINPLUS_GMX).create());
        assertTrue(peripheral.lastEndOfMessageWasNew());
    }

    @Test
    public void wubleReaderAttaches() throws Exception {
        // Built with the default firmware; the test expects the old end-of-message form here.
        BtSmartPeripheral peripheral = new BtSmartPeripheral(BtSmartPeripheral.Kind.WUBLE, ADDRESS, NAME, mReader);
        ReaderParameters.Builder builder = parameters(ReaderType.PINPLUS_GMX);
        builder.setIsWubleReader(true);
        attachAndTalk(builder.create());
        assertFalse(peripheral.lastEndOfMessageWasNew());
    }

    @Test
    public void pinCsrReaderIsWokenByItsNamesCrcAndAttaches() throws Exception {
        BtSmartPeripheral peripheral = new BtSmartPeripheral(BtSmartPeripheral.Kind.PINCSR, ADDRESS, NAME, mReader);
        ReaderParameters.Builder builder = parameters(ReaderType.PINPLUS_GMX);
        builder.setIsPinCSR(true);
        attachAndTalk(builder.create());
        assertTrue(peripheral.lastEndOfMessageWasNew());
        // A reader that reports off once ready went to sleep: the link is dropped.
        peripheral.fallAsleep();
        // The error arrives through the events given to start, with no command pending.
        assertEquals(PinPlusReaderError.TRANSPORT_DISCONNECTED, mEvents.take("error"));
    }

    @Test
    public void airReaderBondsThroughTheOsBroadcastsAndAttaches() throws Exception {
        BtSmartPeripheral peripheral = new BtSmartPeripheral(BtSmartPeripheral.Kind.AIR, ADDRESS, NAME, mReader);
        // Unbonded, so the attach must wait for the bond broadcasts before reporting a device.
        peripheral.setBonded(false);
        AtomicReference<CardReaderDevice> attached = new AtomicReference<>();
        // The listener keeps only the last device, and stays null while the bond is missing.
        CardReaderManager.getInstance().setOnDeviceAttachedListener(attached::set);
        CardReaderManager.getInstance().attachPinPlusDevice(parameters(ReaderType.PINPLUS_AIR).create());
        // The condition is never true, so this just waits the full 2500 ms.
        Jack.await(() -> false, 2500); // the bond state is checked 2000 ms after the reader is on
        assertNull(attached.get());
        // The two broadcasts step the bond from none to bonding to bonded; only then may the
        // attach finish, within ten seconds.
        bondBroadcast(peripheral.getDevice(), BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
        bondBroadcast(peripheral.getDevice(), BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        assertTrue(Jack.await(() -> attached.get() != null, 10000));
        // Stopped before attaching again through attachAndTalk with the bond already in place.
        attached.get().stop();

        peripheral.setBonded(true);
        attachAndTalk(parameters(ReaderType.PINPLUS_AIR).create());
        assertFalse(peripheral.lastEndOfMessageWasNew());
    }

    /**
     * Builds the same bond-state intent the system sends, carrying the device and both the old and
     * new bond states.
     */
    private static void bondBroadcast(BluetoothDevice device, int previous, int state) {
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    @Test
    public void failedLinksAttachNullAndADroppedLinkReachesTheListener() throws Exception {
        // Each broken peripheral replaces the previous one for the same address, and attach
        // returns null once the listener got a null device.
        new BtSmartPeripheral(BtSmartPeripheral.Kind.GMX, ADDRESS, NAME, mReader).withoutPinPlusService();
        assertNull(PinPlusCableTest.attach(parameters(ReaderType.PINPLUS_GMX).create(), mEvents));
        new BtSmartPeripheral(BtSmartPeripheral.Kind.AIR, ADDRESS, NAME, mReader)
                .withoutCharacteristic("22FFC547-1BEF-48E2-AA87-B87E23AC0BBD");
        assertNull(PinPlusCableTest.attach(parameters(ReaderType.PINPLUS_AIR).create(), mEvents));
        ReaderParameters.Builder csr = parameters(ReaderType.PINPLUS_GMX);
        csr.setIsPinCSR(true);
        new BtSmartPeripheral(BtSmartPeripheral.Kind.PINCSR, ADDRESS, NAME, mReader).neverWaking();
        assertNull(PinPlusCableTest.attach(csr.create(), mEvents));

        // A reader that never answers the connection: its GATT client is closed all the same.
        BluetoothDevice silent = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        // Nothing was created for this address, so the connection never gets an answer; exactly
        // one GATT client must exist for it, and it must be closed.
        assertNull(PinPlusCableTest.attach(parameters(ReaderType.PINPLUS_GMX).setAddress("00:11:22:33:44:66").create(), mEvents));
        assertEquals(1, shadowOf(silent).getBluetoothGatts().size());
        assertTrue(shadowOf(shadowOf(silent).getBluetoothGatts().get(0)).isClosed());

        BtSmartPeripheral peripheral = new BtSmartPeripheral(BtSmartPeripheral.Kind.GMX, ADDRESS, NAME, mReader);
        mDevice = PinPlusCableTest.attach(parameters(ReaderType.PINPLUS_GMX).create(), mEvents);
        // The link drops after a successful attach with no command running, and the error must
        // still reach the events.
        peripheral.dropLink();
        assertEquals(PinPlusReaderError.TRANSPORT_DISCONNECTED, mEvents.take("error"));
    }

    @Test
    public void aLinkDroppedDuringACommandFailsItAndTheNextCommand() throws Exception {
        BtSmartPeripheral peripheral = new BtSmartPeripheral(BtSmartPeripheral.Kind.GMX, ADDRESS, NAME, mReader);
        mDevice = PinPlusCableTest.attach(parameters(ReaderType.PINPLUS_GMX).create(), mEvents);
        // The next message is lost, so the echo is still waiting for its answer when the link
        // drops.
        mReader.loseNextMessages(1);
        mDevice.echo(new byte[] {1}, 1);
        peripheral.dropLink();
        assertEquals(PinPlusReaderError.TRANSPORT_DISCONNECTED, mEvents.take("error"));
        // Refused at once, not after the dropped command's resends run out.
        mDevice.echo(new byte[] {2}, 1);
        assertEquals(PinPlusReaderError.GENERAL_ERROR, mEvents.take("error"));
    }
}

/*
 * Runs an app's whole flow under Robolectric. It initializes the manager and attaches and reads a
 * card from a Mirivo jack reader. It then attaches a PIN+ reader over Bluetooth Smart and fetches
 * its device info. Attaching, starting and commands all complete asynchronously, so each step
 * waits for its callback with Jack.await or Events.take before the next call.
 */
package com.fenvevo.readerlib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.MirivoTRRSChipReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderType;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import standin.BtSmartPeripheral;
import standin.MirivoReader;
import standin.PinPlusReader;

/**
 * The README's example: what an app does with the library, against the stand-in readers.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    @Test
    public void readACardAndAskAPinPlusReaderForItsInfo() throws Exception {
        // ThreadEnforcer.ANY lets events be posted from reader threads, not only the main thread.
        CardReaderManager.Init(RuntimeEnvironment.getApplication(), new Bus(ThreadEnforcer.ANY));
        CardReaderManager manager = CardReaderManager.getInstance();
        AtomicReference<CardReaderDevice> attached = new AtomicReference<>();
        manager.setOnDeviceAttachedListener(attached::set);

        // A Mirivo reader with a card in the jack.
        MirivoReader mirivo = new MirivoReader("MIRIVO Audio-SCR", "1.925", "SN1234").plugIn();
        mirivo.insertCard(new MirivoReader.Card(MirivoReader.Card.MAGNETIC, "JANE DOE", "4111222233334444", 7, 29, null));
        // The reader and card are in place before the plug broadcast, and that broadcast reports a
        // microphone, so the jack counts as connected when attaching.
        Jack.plug(true, true);
        manager.attachMirivoDevice();
        Jack.await(() -> attached.get() != null, 20000);
        // getAndSet clears the holder, so the later await waits for the PIN+ device instead of
        // seeing this one.
        MirivoTRRSChipReaderDevice chipReader = (MirivoTRRSChipReaderDevice) attached.getAndSet(null);
        Events events = new Events();
        chipReader.start(events);
        events.take("ready");
        chipReader.readCard();
        CardReaderDevice.CardInfo card = events.take("read");
        System.out.println("Card holder: " + card.getHolder() + ", number: " + card.getCard());
        chipReader.stop();
        events.take("stopped");
        mirivo.pullOut();

        // A PIN+ reader over Bluetooth Smart.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        PinPlusReader pinPlus = new PinPlusReader(new byte[] {1, 0, 36, 8}, 4 * 123456L);
        // Created with the same address and name the reader parameters give below, so the attach
        // can find it.
        new BtSmartPeripheral(BtSmartPeripheral.Kind.GMX, "00:11:22:33:44:55", "PIN+ 0815", pinPlus);
        manager.attachPinPlusDevice(new ReaderParameters.Builder().setConnectionMode(ConnectionMode.BLUETOOTH_SMART)
                .setReaderType(ReaderType.PINPLUS_GMX).setAddress("00:11:22:33:44:55")
                .setBluetoothName("PIN+ 0815").create());
        Jack.await(() -> attached.get() != null, 20000);
        PinPlusReaderDevice pinPlusDevice = (PinPlusReaderDevice) attached.get();
        pinPlusDevice.start(events);
        // The recorder is reused. The Mirivo ready was already taken, so this waits for the PIN+
        // one.
        events.take("ready");
        pinPlusDevice.deviceInfo();
        events.take("deviceInfo");
        // Read only after the deviceInfo callback has arrived.
        CardReaderDeviceInfo info = pinPlusDevice.getDeviceInfo();
        System.out.println("PIN+ firmware: " + info.getFirmwareVersionString() + ", serial: "
                + info.getSerialNumber() + ", battery: " + pinPlusDevice.getBatteryLevel() + "%");
        pinPlusDevice.stop();
        CardReaderManager.destroy();
    }
}

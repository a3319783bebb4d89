/*
 * Cable tests that drive a plugged-in PinPlusReader through the audio jack, over Manchester coding
 * or Pure Data. setUp registers the test on an Otto bus, initialises the manager and plugs the
 * reader in; the static attach helper and FIRMWARE are shared with the Bluetooth and speed
 * negotiation tests. Device calls report through Events, read with take, while unsolicited and
 * quality events land in mBusEvents through the @Subscribe methods. The tests cover each command,
 * recovery from lost or corrupt messages and the error reported when recovery fails.
 */
package com.fenvevo.readerlib.pinplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.util.Base64;

import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.Events;
import com.fenvevo.readerlib.Jack;
import com.fenvevo.readerlib.OutputSampleRateShadow;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.CommandWithTimeout;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.comm.YouTransactorAndroidLib;
import com.fenvevo.readerlib.pinplus.model.PinPlusUnsolicitedMessage;
import com.fenvevo.readerlib.pinplus.model.UnprotectedCommand;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.puredata.android.service.PdService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.PinPlusReader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OutputSampleRateShadow.class)
public class PinPlusCableTest {

    static final byte[] FIRMWARE = {1, 0, 35, 8};

    /**
     * Written from the bus handlers and read while a test polls, hence the copy-on-write list.
     */
    private final List<Object> mBusEvents = new CopyOnWriteArrayList<>();
    private PinPlusReader mReader;
    private PinPlusReaderDevice mDevice;
    private final Events mEvents = new Events();

    @Subscribe
    public void onUnsolicited(PinPlusUnsolicitedMessage message) {
        mBusEvents.add(message);
    }

    @Subscribe
    public void onQuality(ReaderQualityIndicatorEvent event) {
        mBusEvents.add(event);
    }

    @Before
    public void setUp() {
        Bus bus = new Bus(ThreadEnforcer.ANY);
        // Registered before Init so the @Subscribe handlers receive events from the start.
        bus.register(this);
        CardReaderManager.Init(RuntimeEnvironment.getApplication(), bus);
        mReader = new PinPlusReader(FIRMWARE, 4 * 123456L).plugIn();
        Jack.plug(true, true);
    }

    @After
    public void tearDown() {
        if (mDevice != null) {
            mDevice.stop();
        }
        mReader.pullOut();
        CardReaderManager.destroy();
    }

    /**
     * The type of each entry matches a device call the tests make: card status and wait, the two
     * display texts, init transaction and entering the protected session.
     */
    static List<UnprotectedCommand> unprotectedCommands() {
        return List.of(command(UnprotectedCommand.Type.CardStatus, 0x04, 0x01),
                command(UnprotectedCommand.Type.CardWait, 0x04, 0x02),
                command(UnprotectedCommand.Type.DisplayInsertCard, 0x05, 0x01),
                command(UnprotectedCommand.Type.DisplayPleaseWait, 0x05, 0x02),
                command(UnprotectedCommand.Type.InitTransaction, 0x06, 0x01),
                command(UnprotectedCommand.Type.EnterProtectedSession, 0x02, 0x01));
    }

    /**
     * The first three bytes are the same as in the leaveProtectedMode argument; only the module
     * and command ids vary, and each command gets a 10000 ms timeout.
     */
    private static UnprotectedCommand command(UnprotectedCommand.Type type, int module, int command) {
        byte[] bytes = {0x00, 0x02, (byte) 0xFF, (byte) module, (byte) command};
        return new UnprotectedCommand(type, Base64.encodeToString(bytes, Base64.NO_WRAP), 10000);
    }

    static PinPlusReaderDevice attach(ReaderParameters parameters, Events events) throws InterruptedException {
        AtomicReference<Object> attached = new AtomicReference<>();
        // A null device is stored as "none" so the wait below can tell a failed attach from one
        // still in progress.
        CardReaderManager.getInstance().setOnDeviceAttachedListener(device -> attached.set(device == null ? "none" : device));
        CardReaderManager.getInstance().attachPinPlusDevice(parameters);
        // Fails the test if the listener is not called within 30 s; a "none" result then makes the
        // helper return null.
        assertTrue(Jack.await(() -> attached.get() != null, 30000));
        if (!(attached.get() instanceof PinPlusReaderDevice)) {
            return null;
        }
        PinPlusReaderDevice device = (PinPlusReaderDevice) attached.get();
        // start must succeed, and both started and ready must arrive before the unprotected
        // commands are set and the device is returned.
        assertTrue(device.start(events));
        events.take("started");
        events.take("ready");
        device.setUnprotectedCommands(unprotectedCommands());
        return device;
    }

    private PinPlusReaderDevice attachManchester() throws InterruptedException {
        mDevice = attach(new ReaderParameters.Builder().setConnectionMode(ConnectionMode.CABLE)
                .setReaderType(ReaderType.PINPLUS_GMX).setUseManchester(true).create(), mEvents);
        return mDevice;
    }

    @Test
    public void manchesterReaderAnswersEveryCommand() throws Exception {
        PinPlusReaderDevice device = attachManchester();
        // Set before device info is fetched, so the battery level the device reports is the one
        // from that answer.
        mReader.setBattery(77);
        device.deviceInfo();
        mEvents.take("deviceInfo");
        CardReaderDeviceInfo info = device.getDeviceInfo();
        assertEquals("1.0.35.8", info.getFirmwareVersionString());
        assertEquals("000000123456", info.getSerialNumber());
        assertEquals(77, device.getBatteryLevel());

        device.echo(new byte[] {1, 2, 3}, 3);
        byte[] echo = ((ReaderResponse) mEvents.take("echo")).getBytes();
        // Past the first seven bytes the echo holds the length 3 as two bytes, then the data, as
        // in the framing test's echo payload.
        assertArrayEquals(new byte[] {0, 3, 1, 2, 3}, java.util.Arrays.copyOfRange(echo, 7, echo.length));
        device.setComParameters(30, 11);
        mEvents.take("comParams");
        // The second argument of setComParameters must end up as the reader's RX divider.
        assertEquals(11, mReader.getRxDivider());

        device.cardStatus();
        assertEquals(0, ((ReaderResponse) mEvents.take("cardStatus")).getBytes()[7]);
        mReader.setCardInserted(true);
        device.cardStatus();
        // Byte 7 of the card status answer changes from 0 to 0x41 once the reader has a card
        // inserted.
        assertEquals(0x41, ((ReaderResponse) mEvents.take("cardStatus")).getBytes()[7]);
        device.waitForCard();
        assertEquals(0, ((ReaderResponse) mEvents.take("waitPinPlus")).getBytes()[5]);
        device.displayTextPleaseWait();
        mEvents.take("pleaseWait");
        assertEquals("PLEASE WAIT", mReader.getDisplayText());
        device.initTransaction();
        // initTransaction answers through the processed event with a list of one response.
        assertEquals(1, ((List<ReaderResponse>) mEvents.take("processed")).size());

        device.prepareFileLoad(new byte[] {0x55, 0x66});
        mEvents.take("prepareFileLoad");
        device.loadFile(new byte[] {1, 2, 3, 4}, true);
        mEvents.take("loadFile");
        // The reader must hold the exact bytes given to loadFile after the prepare step.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, mReader.getLoadedFile());

        device.enterProtectedMode();
        // Eight bytes follow the first seven of the answer to enterProtectedMode.
        assertEquals(8, ((ReaderResponse) mEvents.take("protected")).getBytes().length - 7);
        // Protected commands start with 0x80; two are sent in one call and two responses must come
        // back, in order.
        device.processMessages(List.of(new CommandWithTimeout(new byte[] {(byte) 0x80, 0x02, (byte) 0xFF, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77}, 5000),
                new CommandWithTimeout(new byte[] {(byte) 0x80, 0x01, (byte) 0xFF, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66}, 5000)));
        List<ReaderResponse> protectedResponses = mEvents.take("processed");
        assertEquals(2, protectedResponses.size());
        assertEquals(0x22, protectedResponses.get(0).getBytes()[6]);
        // Both ways of leaving protected mode end in a device info event.
        device.leaveProtectedModeUnencrypted();
        mEvents.take("deviceInfo");
        device.leaveProtectedMode(Base64.encodeToString(new byte[] {0x00, 0x02, (byte) 0xFF, 0x02, 0x02}, Base64.NO_WRAP));
        mEvents.take("deviceInfo");
        AtomicInteger insertCard = new AtomicInteger();
        device.displayTextInsertCard(new OnReaderResponse() {
            // The first answer sends the text again, right from the callback.
            @Override public void onResult(byte[] response) {
                if (insertCard.incrementAndGet() == 1) {
                    device.displayTextInsertCard(this);
                }
            }
            @Override public void onError(PinPlusReaderError error) { }
        });
        // Only passes if the command sent from inside the first callback is answered as well.
        assertTrue(Jack.await(() -> insertCard.get() == 2, 10000));
        assertEquals("INSERT CARD", mReader.getDisplayText());
    }

    @Test
    public void linkRecoversFromLostAndCorruptMessagesAndReportsTooManyFailures() throws Exception {
        PinPlusReaderDevice device = attachManchester();
        // One lost message must be recovered by resending, so the echo still arrives.
        mReader.loseNextMessages(1);
        device.echo(new byte[] {1}, 1);
        mEvents.take("echo");
        mReader.corruptNextCommands(1);
        device.echo(new byte[] {2}, 1);
        mEvents.take("echo");
        mReader.corruptNextResponses(1);
        // The reader also sends an unsolicited notification with id 2, which must reach the bus
        // while the echo with data 3 still completes.
        mReader.sendUnsolicitedWithNextCommand(2);
        device.echo(new byte[] {3}, 1);
        byte[] echo = ((ReaderResponse) mEvents.take("echo")).getBytes();
        assertEquals(3, echo[echo.length - 1]);
        assertTrue(Jack.await(() -> mBusEvents.stream().anyMatch(e -> e instanceof PinPlusUnsolicitedMessage
                && ((PinPlusUnsolicitedMessage) e).getNotificationId() == 2), 5000));
        // Three echoes have completed, and the test waits for three quality events; the last must
        // count one NACK sent.
        assertTrue(Jack.await(() -> mBusEvents.stream().filter(e -> e instanceof ReaderQualityIndicatorEvent).count() == 3, 5000));
        ReaderQualityIndicatorEvent last = null;
        for (Object event : mBusEvents) {
            if (event instanceof ReaderQualityIndicatorEvent) {
                last = (ReaderQualityIndicatorEvent) event;
            }
        }
        assertEquals(1, last.getReaderQualityIndicator().getNackSent());

        // One lost message is recovered, but three in a row end the echo with TRANSMISSION_ERROR.
        mReader.loseNextMessages(3);
        device.echo(new byte[] {4}, 1);
        assertEquals(PinPlusReaderError.TRANSMISSION_ERROR, mEvents.take("error"));
        // A refused command fails with GENERAL_ERROR, and the next echo must still work, so
        // neither failure leaves the link broken.
        mReader.refuseNextCommand(0x0005);
        device.echo(new byte[] {5}, 1);
        assertEquals(PinPlusReaderError.GENERAL_ERROR, mEvents.take("error"));
        device.echo(new byte[] {6}, 1);
        mEvents.take("echo");
    }

    @Test
    public void pureDataReaderAttachesAndAnswers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The Pure Data service is created and returned from bindService, and a wired headset is
        // reported, before the attach uses that path.
        PdService service = Robolectric.setupService(PdService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PdService.class), service.onBind(null));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        // The app set the library up already, so the transport's own setup starts it again.
        YouTransactorAndroidLib.getInstance(app);
        mDevice = attach(new ReaderParameters.Builder().setConnectionMode(ConnectionMode.CABLE)
                .setReaderType(ReaderType.PINPLUS_GMX).setUseManchester(false).create(), mEvents);
        mDevice.deviceInfo();
        mEvents.take("deviceInfo");
        // No setBattery call is made in this test, so 90 is the level the reader reports on its
        // own.
        assertEquals(90, mDevice.getBatteryLevel());
    }
}

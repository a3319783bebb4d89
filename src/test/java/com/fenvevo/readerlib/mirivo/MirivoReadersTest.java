/*
 * Tests the Mirivo jack readers end to end: detection by reader name, SDK crashes logged on the
 * bus, card reads, firmware updates, and the EMV reader's protected mode and message processing.
 * Each test gets a fresh manager and a plug with a microphone, attaches through attach, and waits
 * for callbacks through Events. tearDown pulls the reader out and destroys the manager, so no
 * state carries into the next test.
 */
package com.fenvevo.readerlib.mirivo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.MirivoEmvChipReaderDevice;
import com.fenvevo.readerlib.Devices.MirivoTRRSChipReaderDevice;
import com.fenvevo.readerlib.Events;
import com.fenvevo.readerlib.Jack;
import com.fenvevo.readerlib.model.BackendLogEvent;
import com.fenvevo.readerlib.model.ChipSigReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.UpdateMirivoFirmwareInfo;
import com.mirivo.audioreader.AudioReader;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import standin.MirivoReader;

@RunWith(RobolectricTestRunner.class)
public class MirivoReadersTest {

    static final MirivoReader.Card CARD = new MirivoReader.Card(MirivoReader.Card.MAGNETIC,
            "JANE DOE", "4111222233334444", 7, 29, null);
    /**
     * Same holder, number and expiry as CARD, but a smart card with chip bytes, for the EMV
     * reader's waitForCard.
     */
    static final MirivoReader.Card CHIP = new MirivoReader.Card(MirivoReader.Card.SMART_CARD,
            "JANE DOE", "4111222233334444", 7, 29, new byte[] {0x3B, 0x02, 0x14, 0x50});

    private MirivoReader mReader;

    @Before
    public void setUp() {
        CardReaderManager.Init(RuntimeEnvironment.getApplication(), new Bus(ThreadEnforcer.ANY));
        Jack.plug(true, true);
    }

    @After
    public void tearDown() {
        if (mReader != null) {
            mReader.pullOut();
        }
        CardReaderManager.destroy();
    }

    private CardReaderDevice attach(String name) throws InterruptedException {
        // With a null name no reader is created, so detection sees whichever reader is already
        // plugged in, or none.
        if (name != null) {
            mReader = new MirivoReader(name, "1.925", "SN1234").plugIn();
        }
        AtomicReference<Object> attached = new AtomicReference<>();
        // A null device is stored as "none", so the await can tell an answer of no device from no
        // answer yet.
        CardReaderManager.getInstance().setOnDeviceAttachedListener(device -> attached.set(device == null ? "none" : device));
        CardReaderManager.getInstance().attachMirivoDevice();
        assertTrue(Jack.await(() -> attached.get() != null, 20000));
        return attached.get() instanceof CardReaderDevice ? (CardReaderDevice) attached.get() : null;
    }

    @Test
    public void detectionGivesTheDeviceForTheReadersName() throws Exception {
        CardReaderDevice device = attach("MIRIVO Audio-SCR");
        assertTrue(device instanceof MirivoTRRSChipReaderDevice);
        assertEquals("MIRIVO Audio-SCR", device.getDeviceName());
        assertEquals("1.925", device.getDeviceVersion());
        assertEquals("SN1234", device.getSerialNumber());
        assertEquals(80, device.getBatteryLevel());
        // An EMV name gives the EMV device; the MSR name gives no device.
        assertTrue(attach("MIRIVO Audio-EMV") instanceof MirivoEmvChipReaderDevice);
        assertNull(attach("MIRIVO Audio-MSR"));
    }

    @Test
    public void detectionOnAnEmptyJackOrWithoutAnAudioReaderGivesNull() throws Exception {
        assertNull(attach(null));
        // A factory that throws IOException, written as a lambda because AudioReaderFactory has
        // one method, must make detection return null rather than fail.
        assertNull(new MirivoReaderDetector(CardReaderManager.getInstance(),
                new AudioReaderWrapper(() -> { throw new IOException("no audio"); })).getConnectedDevice());
    }

    @Test
    public void anSdkCrashDuringDetectionIsLoggedOnTheBus() throws Exception {
        List<BackendLogEvent> logged = new CopyOnWriteArrayList<>();
        CardReaderManager.getInstance().getEventBus().register(new Object() {
            @Subscribe
            public void onLog(BackendLogEvent event) {
                logged.add(event);
            }
        });
        mReader = new MirivoReader("MIRIVO Audio-SCR", "1.925", "SN1234").plugIn();
        // The truncated reply makes detection hit an ArrayIndexOutOfBoundsException. The asserts
        // expect no device and a BackendLogEvent under chipsig_exception.
        mReader.truncateNextReplies(1);
        assertNull(attach(null));
        // The log event is awaited on its own rather than assumed present when attach returns.
        assertTrue(Jack.await(() -> !logged.isEmpty(), 5000));
        JSONObject details = logged.get(0).getDetails().getJSONObject("chipsig_exception");
        assertEquals(ArrayIndexOutOfBoundsException.class.getCanonicalName(), details.getString("type"));
        assertEquals(1, details.getInt("lastRetries"));
    }

    @Test
    public void trrsReaderReadsTheInsertedCard() throws Exception {
        MirivoTRRSChipReaderDevice device = (MirivoTRRSChipReaderDevice) attach("MIRIVO Audio-SCR");
        Events events = new Events();
        Jack.plug(false, false);
        // While unplugged, start returns false, and readCard then reports error code 1.
        assertFalse(device.start(events));
        device.readCard();
        assertEquals(1, ((ChipSigReaderError) events.take("error")).getErrorCode());
        Jack.plug(true, true);
        assertTrue(device.start(events));
        // take matches by name, so started and ready may arrive in either order.
        events.take("started");
        events.take("ready");
        mReader.insertCard(CARD);
        device.readCard();
        CardReaderDevice.CardInfo card = events.take("read");
        assertEquals("JANE DOE", card.getHolder());
        // Only the first four and last four digits come back; the eight digits between them are
        // masked.
        assertEquals("4111********4444", card.getCard());
        assertEquals(7, card.getMonth());
        assertEquals(29, card.getYear());
        assertFalse(card.isELV());
        assertTrue(card.getData().length > 16);

        mReader.insertCard(new MirivoReader.Card(MirivoReader.Card.MAGNETIC, "MAX MUSTER", "6725123456789012345", 12, 30, null));
        device.readCard();
        // A second magnetic card with a 19-digit number is read as ELV; CARD was not.
        assertTrue(((CardReaderDevice.CardInfo) events.take("read")).isELV());

        mReader.removeCard();
        device.readCard();
        // With no card, the error code is the SDK's STATUS_CARD_NOT_PRESENT rather than 1.
        assertEquals(AudioReader.STATUS_CARD_NOT_PRESENT, ((ChipSigReaderError) events.take("error")).getErrorCode());

        Jack.plug(false, false);
        device.readCard();
        assertEquals(1, ((ChipSigReaderError) events.take("error")).getErrorCode());
        device.stop();
        events.take("stopped");

        // Started again, the reader reads as before.
        Jack.plug(true, true);
        // After stop, the device can be started again with the same listener.
        assertTrue(device.start(events));
        events.take("ready");
        mReader.insertCard(CARD);
        device.readCard();
        assertEquals("JANE DOE", ((CardReaderDevice.CardInfo) events.take("read")).getHolder());
        device.stop();
    }

    /**
     * Builds a 36-byte header, then an 8-byte zeroed signature, then the image. Offset 28 holds
     * the signature length, 8. Offsets 32 and 33 hold the image length low byte first: for 300,
     * which is 0x012C, they are 0x2C and then 0x01.
     */
    private static byte[] firmwareFile(byte[] image) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        byte[] header = new byte[36];
        header[7] = 1; // encrypted
        header[8] = 6;
        header[9] = 3;
        header[10] = 9;
        header[11] = 1;
        // The 16-character name fills offsets 12 to 27, ending just before the signature length.
        System.arraycopy("MIRIVO Audio-SCR".getBytes(), 0, header, 12, 16);
        header[28] = 8; // signature length, little-endian
        header[32] = (byte) image.length;
        header[33] = (byte) (image.length >> 8);
        file.writeBytes(header);
        file.writeBytes(new byte[8]);
        file.writeBytes(image);
        return file.toByteArray();
    }

    @Test
    public void trrsReaderUpdatesFirmwareAndStopsAnUpdate() throws Exception {
        MirivoTRRSChipReaderDevice device = (MirivoTRRSChipReaderDevice) attach("MIRIVO Audio-SCR");
        Events events = new Events();
        device.start(events);
        events.take("ready");
        byte[] image = new byte[300];
        Arrays.fill(image, (byte) 0x5A);
        AudioReader.FirmwareInformation info = device.getFirmwareFileInformation(new ByteArrayInputStream(firmwareFile(image)));
        assertEquals("1.936", info.version);
        assertEquals("MIRIVO Audio-SCR", info.name);
        assertEquals(AudioReader.FirmwareInformation.ENCRYPTED, info.encryption);
        device.updateFirmware(info);
        // Progress is reported at 0, 128 and 256 bytes, then at 300 once the last 44 bytes are
        // sent; every report carries the total of 300.
        for (int sent : new int[] {0, 128, 256, 300}) {
            UpdateMirivoFirmwareInfo progress = events.take("firmware");
            assertEquals(sent, progress.getBytesSent());
            assertEquals(300, progress.getTotalBytes());
        }
        // The reader ends up holding exactly the image, without header or signature.
        assertArrayEquals(image, mReader.getFirmware());

        device.stopFirmwareUpdate();
        device.updateFirmware(info);
        UpdateMirivoFirmwareInfo stopped = events.take("firmware");
        // If the first report still has a nonzero total, it is skipped and the next report is
        // checked.
        stopped = stopped.getTotalBytes() == 0 ? stopped : events.take("firmware");
        assertEquals(0, stopped.getBytesSent());
        assertEquals(0, stopped.getTotalBytes());
        device.stop();
        events.take("stopped");
    }

    /**
     * Lays out 6 header bytes, then the data. Index 1 holds the count of bytes after the first
     * two, index 2 the cid and index 5 the data length. For example, message(0x05) gives 00 04 05
     * 00 00 00, which is then Base64-encoded without line breaks.
     */
    private static String message(int cid, byte... data) {
        byte[] message = new byte[6 + data.length];
        message[1] = (byte) (4 + data.length);
        message[2] = (byte) cid;
        message[5] = (byte) data.length;
        System.arraycopy(data, 0, message, 6, data.length);
        return Base64.encodeToString(message, Base64.NO_WRAP);
    }

    @Test
    public void emvReaderWaitsForCardEntersProtectedModeAndProcessesMessages() throws Exception {
        MirivoEmvChipReaderDevice device = (MirivoEmvChipReaderDevice) attach("MIRIVO Audio-EMV");
        Events events = new Events();
        device.start(events);
        events.take("ready");
        mReader.insertCard(CHIP);
        device.waitForCard();
        assertEquals(Integer.valueOf(0), events.take("waitMirivo"));

        device.enterProtectedMode();
        byte[] block = ((ReaderResponse) events.take("protected")).getBytes();
        // The block is 58 bytes (2 + 24 + 32), with the serial at offsets 2 to 7 and the value 3
        // at offset 18.
        assertEquals("SN1234", new String(block, 2, 6));
        assertEquals(3, block[2 + 16]);
        assertEquals(2 + 24 + 32, block.length);

        device.processMessage(List.of(message(0x05), message(0x7E), message(0x03)));
        List<ReaderResponse> responses = events.take("processed");
        assertEquals(3, responses.size());
        assertTrue(responses.get(0).isSuccessful());
        assertEquals(0x01, responses.get(0).getBytes()[2 + 4 + 2]); // card available
        // The second message's response fails, yet the batch still yields all three responses.
        assertFalse(responses.get(1).isSuccessful());
        // The third response carries, at index 2, the cid its message had.
        assertEquals(0x03, responses.get(2).getBytes()[2]);
        Jack.plug(false, false);
        device.stop();
        events.take("stopped");
    }
}

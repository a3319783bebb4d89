/*
 * Runs AudioReader calls from the Mirivo SDK against a MirivoReader plugged into AudioJack, under
 * Robolectric so the reader gets an application context. Each test starts with a freshly plugged
 * device and a powered-on reader. It ends by powering off, closing and unplugging, so no card,
 * counter or key state carries over to the next test. Replies are computed from MirivoReader's
 * state, so each test first sets that state (battery, card, barcode, line faults) and then checks
 * what the calls return or which status they throw.
 */
package com.mirivo.audioreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.MirivoReader;

@RunWith(RobolectricTestRunner.class)
public class AudioReaderTest {

    /**
     * A 16-digit magnetic card expiring month 7, year 29, with no ATR; its track 2 text is
     * ";4111222233334444=2907101?", 26 bytes.
     */
    private static final MirivoReader.Card SWIPED = new MirivoReader.Card(MirivoReader.Card.MAGNETIC,
            "JANE DOE", "4111222233334444", 7, 29, null);

    private MirivoReader mStandIn;
    private AudioReader mReader;

    @Before
    public void setUp() throws Exception {
        // MirivoReader splits the version into the digits 1, 9, 2, 5, so it must have one major
        // digit and three minor digits.
        mStandIn = new MirivoReader("MIRIVO Audio-EMV", "1.925", "SN1234").plugIn();
        mReader = AudioReaderManager.getReader(RuntimeEnvironment.getApplication());
        mReader.powerOn();
    }

    @After
    public void tearDown() throws Exception {
        mReader.powerOff();
        mReader.close();
        mStandIn.pullOut();
    }

    /**
     * Returns the status carried by the call's AudioReaderException; a call that succeeds fails
     * the test, and other exceptions propagate.
     */
    private static int status(ThrowingCall call) throws Exception {
        try {
            call.run();
        } catch (AudioReaderException e) {
            return e.getStatusCode();
        }
        fail("no reader status");
        return 0;
    }

    interface ThrowingCall {
        void run() throws Exception;
    }

    @Test
    public void systemCalls() throws Exception {
        AudioReader.Identification ident = mReader.getIdent();
        assertEquals("MIRIVO Audio-EMV", ident.name);
        assertEquals("1.925", ident.version);
        // MirivoReader answers the battery command with 3 and 9 ahead of the level, which the test
        // expects to read as 3900.
        mStandIn.setBatteryLevel(42);
        AudioReader.Battery battery = mReader.getBattery();
        assertEquals(42, battery.level);
        assertEquals(3900, battery.voltage);
        assertEquals("SN1234", mReader.getSerialNumber());
        byte[] page = new byte[128];
        Arrays.fill(page, (byte) 7);
        mReader.writeNVRAM(256, page);
        assertArrayEquals(page, mReader.readNVRAM(256));
        // Address 384 was never written, so MirivoReader returns 128 zero bytes, not an error.
        assertArrayEquals(new byte[128], mReader.readNVRAM(384));
        assertEquals(16, mReader.random(16).length);
        // MirivoReader answers the test command with each request byte inverted.
        assertTrue(mReader.test(new byte[] {0x5A, 0x00, (byte) 0xFF}));
        // System command 0x42 matches no case in MirivoReader, so it is refused, and getLastStatus
        // still reports that status afterwards.
        assertEquals(AudioReader.STATUS_INVALID_COMMAND_NUMBER, status(() -> mReader.transmit(0x01, 0x42, null)));
        assertEquals(AudioReader.STATUS_INVALID_COMMAND_NUMBER, mReader.getLastStatus());
    }

    @Test
    public void badCrcIsResentAndAResentCommandIsAnsweredOnce() throws Exception {
        // The first frame gets a flipped bit, fails its CRC and is dropped unanswered, so only the
        // resend is answered: two attempts.
        mStandIn.corruptNextCommands(1);
        assertEquals("SN1234", mReader.getSerialNumber());
        assertEquals(2, mReader.getLastRetries());

        int before = mStandIn.getCommandsRun();
        // The reply is lost after the command ran. The resend has the same toggle bit and bytes,
        // so MirivoReader returns its stored reply and the count rises only once.
        mStandIn.loseNextReplies(1);
        byte[] first = mReader.random(8);
        assertEquals(2, mReader.getLastRetries());
        assertEquals(before + 1, mStandIn.getCommandsRun());
        // A new random call runs again and raises the count; two 8-byte draws matching has
        // negligible chance.
        assertFalse(Arrays.equals(first, mReader.random(8)));
        assertEquals(before + 2, mStandIn.getCommandsRun());
    }

    @Test
    public void magneticCardCalls() throws Exception {
        assertEquals(AudioReader.STATUS_CARD_NOT_PRESENT, status(() -> mReader.getFinancialCard()));
        assertEquals(AudioReader.STATUS_CARD_NOT_PRESENT, status(() -> mReader.waitForCard(1000)));
        mStandIn.insertCard(SWIPED);
        AudioReader.CardInfo info = mReader.waitForCard(1000);
        assertEquals(AudioReader.CARD_TYPE_MAGNETIC, info.cardType);
        // MirivoReader answers a wait on a magnetic card with the single byte 0x03, expected here
        // as tracks 1 and 2 read and track 3 not.
        assertTrue(info.track1Read && info.track2Read && !info.track3Read);
        AudioReader.FinancialCard card = mReader.getFinancialCardData();
        assertEquals("JANE DOE", card.holder);
        // The first and last four digits stay, and the 16 - 8 = 8 digits between become stars.
        assertEquals("4111********4444", card.number);
        assertEquals(7, card.month);
        assertEquals(29, card.year);
        AudioReader.FinancialCard full = mReader.getFinancialCard();
        // Card data is 1 format byte plus 26 track-2 bytes, 27, so this expects 1 + 32 + 27 - 1 =
        // 59 bytes.
        assertEquals(1 + 32 + mReader.getCardData().length - 1, full.data.length);
        assertTrue(mReader.isCardPresent());
        assertEquals(3, mReader.emsrTest(1000));
        mReader.cancel();
        // The first wait after cancel reports no card, yet the card stays inserted and the next
        // wait finds it.
        assertEquals(AudioReader.STATUS_CARD_NOT_PRESENT, status(() -> mReader.waitForCard(1000)));
        assertEquals(AudioReader.CARD_TYPE_MAGNETIC, mReader.waitForCard(1000).cardType);

        // Masked text with the expiry hidden still gives the holder and number.
        AudioReader.FinancialCard hidden = new AudioReader.FinancialCard(("JANE DOE\0" + "4111********4444\0").getBytes(), null);
        assertEquals("4111********4444", hidden.number);
        // With no expiry field the month stays 0.
        assertEquals(0, hidden.month);
    }

    @Test
    public void smartCardAndEmvCalls() throws Exception {
        assertEquals(AudioReader.STATUS_CARD_NOT_PRESENT, status(() -> mReader.powerOnSmartCard()));
        // No card has been powered yet, so the APDU is refused before any card check.
        assertEquals(AudioReader.STATUS_CARD_NOT_POWERED, status(() -> mReader.transmitAPDU(0, new byte[] {0, (byte) 0xA4})));
        // 0x09 is MirivoReader's EMV result for no chip card inserted.
        assertEquals(0x09, mReader.waitForCardAndEMVReset(10).result);
        byte[] atr = {0x3B, 0x02, 0x14, 0x50};
        mStandIn.insertCard(new MirivoReader.Card(MirivoReader.Card.SMART_CARD, "JANE DOE", "4111222233334444", 7, 29, atr));
        assertArrayEquals(atr, mReader.powerOnSmartCard());
        // MirivoReader's reply puts two zero bytes before 90 00, but only the status word is
        // expected back.
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, mReader.transmitAPDU(0, new byte[] {0, (byte) 0xA4}));
        mReader.powerOffSmartCard();
        // Powering off leaves the card inserted, so it still shows as available.
        assertTrue(mReader.getCardStatus().isCardAvailable());
        AudioReader.CardResetResponse reset = mReader.waitForCardAndEMVReset(10);
        assertEquals(0, reset.result);
        assertTrue(reset.isCardPowered());
        assertArrayEquals(atr, reset.atr);
        assertArrayEquals(atr, mReader.performCardEMVReset().atr);
        // The checksum is the 32-byte SHA-256 digest MirivoReader computes from the name.
        assertEquals(32, mReader.getEMVChecksum("emvlib").checksum.length);
        assertEquals(3, mReader.getConfigurationParameters().length);
        assertEquals(AudioReader.CARD_TYPE_SMART_CARD, mReader.waitForCard(1000).cardType);
        byte[] processed = mReader.processMessage(new byte[] {0x00, 0x04, 0x05, 0x00, 0x00, 0x00});
        assertEquals(2 + 4 + 4, processed.length);
        byte[] block = mReader.enterProtectedMode();
        assertEquals(2 + 24 + 32, block.length);
        // 3 is MirivoReader's default key version.
        assertEquals(3, mReader.startTransaction().rsaKeyVersion);
    }

    @Test
    public void keyEmsrRfidAndBarcodeCalls() throws Exception {
        // Each IPEK load raises MirivoReader's IPEK version by one, here from 0 to 1; the KEK
        // version is untouched.
        mReader.kmLoadIPEK(0, new byte[16]);
        assertEquals(1, mReader.kmGetIPEKVersion());
        assertEquals(0, mReader.kmGetKEKVersion());
        byte[] ksn = mReader.kmGetKSN();
        // Each KSN read raises the counter in the tenth byte, so consecutive reads differ by one
        // there.
        assertEquals(ksn[9] + 1, mReader.kmGetKSN()[9]);
        byte[] iv = {1, 2, 3, 4, 5, 6, 7, 8};
        assertArrayEquals(iv, mReader.kmSetInitialVector(iv));
        mReader.kmSetId(new byte[] {9, 9});
        mReader.kmEnterId(new byte[] {9, 9});
        // An ID other than the one set is refused as an invalid key.
        assertEquals(AudioReader.STATUS_INVALID_KEY, status(() -> mReader.kmEnterId(new byte[] {1})));
        mReader.kmGenerateRSASymmetricKey(2, 2048);
        // MirivoReader lists RSA keys under the command number that made them, 0x0C to 0x0E; 14 is
        // 0x0E.
        assertNotNull(mReader.kmGetKeysInfo().getDeviceKey(AudioReader.KEY_TYPE_RSA2048_DATA, 14));

        AudioReader.EMSRInformation emsr = mReader.emsrGetInformation();
        assertEquals("MIRIVO EMSR", emsr.name);
        // "1.9" comes from the first two version digits of "1.925".
        assertEquals("1.9", emsr.version);
        assertEquals(64, emsr.serial.length());
        assertEquals(3, mReader.emsrGetKeyInformation(1).version);
        assertEquals(AudioReader.STATUS_CARD_NOT_PRESENT, status(() -> mReader.emsrTest(50)));

        assertEquals(AudioReader.STATUS_CARD_NOT_PRESENT, status(() -> mReader.getContactlessPaymentCard(10)));
        mStandIn.insertCard(new MirivoReader.Card(MirivoReader.Card.RFID, "", "4111222233334444", 7, 29, new byte[] {0x44}));
        AudioReader.CardInfo rfid = mReader.waitForCard(1000);
        assertEquals(AudioReader.CARD_TYPE_RFID, rfid.cardType);
        // Both UIDs are the first four bytes of a digest of the card number, so they match.
        assertArrayEquals(mReader.getContactlessPaymentCard(10), rfid.contactlessCard.uid);

        mReader.barStartScan();
        // Scanning has started, but no code has been scanned yet.
        assertEquals(AudioReader.STATUS_NO_DATA, status(() -> mReader.barGetData()));
        mStandIn.scanBarcode("4006381333931");
        assertEquals("4006381333931", mReader.barGetData().text);
        mReader.barStopScan();
    }
}

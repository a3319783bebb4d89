/*
 * Stand-in for a Mirivo audio-jack card reader (SCR, EMV or MSR model), plugged into AudioJack.
 * It speaks the packet protocol AudioReader uses: it answers the wake tone with a power-sync
 * frame, drops a command frame whose CRC is wrong (so AudioReader resends), answers a resent frame
 * (same toggle bit) with its last reply without running the command again, and computes each reply
 * from the request and its own state. A command its state can't serve gets the status the SDK
 * defines for it. It can be made to lose, corrupt or truncate messages.
 */
package standin;

import com.mirivo.audioreader.AudioReader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MirivoReader implements AudioJack.Plug {

    /** A card as the reader sees it. */
    public static class Card {
        public static final int MAGNETIC = AudioReader.CARD_TYPE_MAGNETIC;
        public static final int SMART_CARD = AudioReader.CARD_TYPE_SMART_CARD;
        public static final int RFID = AudioReader.CARD_TYPE_RFID;

        final int type;
        final String holder;
        final String number;
        final int month;
        final int year;
        final byte[] atr;

        public Card(int type, String holder, String number, int month, int year, byte[] atr) {
            this.type = type;
            this.holder = holder;
            this.number = number;
            this.month = month;
            this.year = year;
            this.atr = atr;
        }

        String track2() {
            return String.format(";%s=%02d%02d101?", number, year, month);
        }
    }

    private static final int STATUS_NO_CARD = AudioReader.STATUS_CARD_NOT_PRESENT;
    private static final int EMV_NO_CARD_INSERTED = 0x09;

    private final String mName;
    private final int[] mVersion;
    private final String mSerial;
    private final SecureRandom mRandom = new SecureRandom();

    private volatile int mBatteryLevel = 80;
    private volatile int mKeyVersion = 0x03;
    private volatile Card mCard;
    private volatile String mBarcode;

    private int mLostReplies;
    private int mTruncatedReplies;
    private int mCorruptedCommands;
    private int mCommandsRun;

    private int mLastToggleType = -1;
    private byte[] mLastFrame;
    private byte[] mLastReply;

    private boolean mCardPowered;
    private boolean mScanning;
    private boolean mEmsrTest;
    private final Map<Integer, byte[]> mNvram = new HashMap<>();
    private final Map<Integer, Integer> mRsaKeyVersions = new HashMap<>();
    private int mIpekVersion;
    private int mKekVersion;
    private byte[] mReaderId;
    private byte[] mInitialVector;
    private int mKsnCounter;
    private byte[] mUpdateHeader;
    private ByteArrayOutputStream mUpdateImage;
    private byte[] mFirmware;

    /**
     * @param name    identification name, e.g. "MIRIVO Audio-SCR"
     * @param version version as getIdent shows it, "major.abc" with three single digits
     * @param serial  serial number text
     */
    public MirivoReader(String name, String version, String serial) {
        mName = name;
        String[] parts = version.split("\\.");
        mVersion = new int[] {Integer.parseInt(parts[0]), parts[1].charAt(0) - '0',
                parts[1].charAt(1) - '0', parts[1].charAt(2) - '0'};
        mSerial = serial;
    }

    public MirivoReader plugIn() {
        AudioJack.plug(this);
        return this;
    }

    public void pullOut() {
        AudioJack.unplug();
    }

    public void setBatteryLevel(int level) {
        mBatteryLevel = level;
    }

    public void insertCard(Card card) {
        mCard = card;
    }

    public void removeCard() {
        mCard = null;
    }

    public void scanBarcode(String barcode) {
        mBarcode = barcode;
    }

    /** The next replies are lost on the line after the command ran. */
    public synchronized void loseNextReplies(int count) {
        mLostReplies = count;
    }

    /** The next replies carry an OK status but no payload, as a faulty reader's would. */
    public synchronized void truncateNextReplies(int count) {
        mTruncatedReplies = count;
    }

    /** The next command frames arrive with a flipped bit, so their CRC fails. */
    public synchronized void corruptNextCommands(int count) {
        mCorruptedCommands = count;
    }

    public synchronized int getCommandsRun() {
        return mCommandsRun;
    }

    /** The image received by the last finished firmware update, or null. */
    public synchronized byte[] getFirmware() {
        return mFirmware;
    }

    @Override
    public synchronized void hearTone() {
        mLastToggleType = -1;
        mLastFrame = null;
        AudioJack.answer(this, new byte[] {(byte) 0xAC, 0x11, 0x11, 0x00});
    }

    @Override
    public synchronized void hear(byte[] data, int divider) {
        int start = 0;
        while (start < data.length && data[start] == 0) {
            start++;
        }
        if (data.length - start < 8 || (data[start] & 0xFF) != 0xAC || data[start + 1] != 0x01) {
            return; // sync frames, keep-alive filler and the cancel byte need no answer
        }
        int length = ((data[start + 4] & 0xFF) << 8) | (data[start + 5] & 0xFF);
        int end = start + 6 + length;
        if (end + 2 > data.length) {
            return;
        }
        byte[] frame = Arrays.copyOfRange(data, start, end + 2);
        if (mCorruptedCommands > 0) {
            mCorruptedCommands--;
            frame[frame.length - 3] ^= 0x01;
        }
        int crc = ((frame[frame.length - 2] & 0xFF) << 8) | (frame[frame.length - 1] & 0xFF);
        if (crc != AudioReader.crcccit(frame, 0, frame.length - 2)) {
            return;
        }
        int toggleType = frame[2] & 0xFF;
        byte[] reply;
        if (toggleType == mLastToggleType && Arrays.equals(frame, mLastFrame)) {
            reply = mLastReply;
        } else {
            int type = toggleType & 0x7F;
            int number = frame[3] & 0xFF;
            if (type == 0x01 && number == 0x03) {
                mCardPowered = false; // power off: no reply is awaited
                return;
            }
            mCommandsRun++;
            reply = run(type, number, Arrays.copyOfRange(frame, 6, 6 + length));
            mLastToggleType = toggleType;
            mLastFrame = frame;
            mLastReply = reply;
        }
        if (mLostReplies > 0) {
            mLostReplies--;
            return;
        }
        if (mTruncatedReplies > 0) {
            mTruncatedReplies--;
            reply = ok(new byte[0]);
        }
        AudioJack.answer(this, reply);
    }

    private byte[] run(int type, int number, byte[] request) {
        try {
            switch (type) {
                case 0x01:
                    return ok(system(number, request));
                case 0x02:
                    return ok(smartCard(number, request));
                case 0x03:
                    return ok(keyManagement(number, request));
                case 0x04:
                    return ok(rfid(number, request));
                case 0x05:
                    return ok(barcode(number));
                default:
                    return frame(AudioReader.STATUS_INVALID_COMMAND_TYPE, new byte[0]);
            }
        } catch (Refusal refusal) {
            return frame(refusal.status, new byte[0]);
        }
    }

    private byte[] system(int number, byte[] request) throws Refusal {
        switch (number) {
            case 0x01: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.writeBytes(mName.getBytes(StandardCharsets.US_ASCII));
                out.write(0);
                out.write(mVersion[3]);
                out.write(mVersion[2]);
                out.write(mVersion[1]);
                out.write(mVersion[0]);
                return out.toByteArray();
            }
            case 0x04:
                return new byte[] {3, 9, (byte) mBatteryLevel, AudioReader.Battery.STATUS_NOT_CHARGING, 0};
            case 0x05:
                if (request.length < 36) {
                    throw new Refusal(AudioReader.STATUS_INVALID_COMMAND_LENGTH);
                }
                mUpdateHeader = request;
                mUpdateImage = new ByteArrayOutputStream();
                return new byte[0];
            case 0x06: {
                if (mUpdateImage == null) {
                    throw new Refusal(AudioReader.STATUS_INVALID_COMMAND_SEQUENCE);
                }
                int address = ((request[0] & 0xFF) << 24) | ((request[1] & 0xFF) << 16)
                        | ((request[2] & 0xFF) << 8) | (request[3] & 0xFF);
                if (address != mUpdateImage.size()) {
                    throw new Refusal(AudioReader.STATUS_INVALID_ADDRESS);
                }
                int size = littleEndian(mUpdateHeader, 32);
                mUpdateImage.write(request, 4, Math.min(128, size - address));
                return new byte[0];
            }
            case 0x07:
                if (mUpdateImage == null || mUpdateImage.size() != littleEndian(mUpdateHeader, 32)) {
                    throw new Refusal(AudioReader.STATUS_INVALID_COMMAND_SEQUENCE);
                }
                mFirmware = mUpdateImage.toByteArray();
                mUpdateImage = null;
                return new byte[0];
            case 0x09:
                return mSerial.getBytes(StandardCharsets.US_ASCII);
            case 0x0A: {
                byte[] block = rsaBlock();
                byte[] reply = new byte[2 + block.length];
                reply[0] = (byte) mKeyVersion;
                System.arraycopy(block, 0, reply, 2, block.length);
                return reply;
            }
            case 0x0B:
                return new byte[] {(byte) mKeyVersion};
            case 0x10: {
                if (request.length != 130) {
                    throw new Refusal(AudioReader.STATUS_INVALID_COMMAND_LENGTH);
                }
                mNvram.put(((request[0] & 0xFF) << 8) | (request[1] & 0xFF), Arrays.copyOfRange(request, 2, 130));
                return new byte[0];
            }
            case 0x11: {
                byte[] page = mNvram.get(((request[0] & 0xFF) << 8) | (request[1] & 0xFF));
                return page != null ? page : new byte[128];
            }
            case 0x0C:
            case 0x0D:
            case 0x0E:
                mRsaKeyVersions.merge(number, 1, Integer::sum);
                return new byte[0];
            case 0x0F: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (Map.Entry<Integer, Integer> key : mRsaKeyVersions.entrySet()) {
                    out.writeBytes(new byte[] {AudioReader.KEY_TYPE_RSA2048_DATA, key.getKey().byteValue(), 0, 0, 0,
                            key.getValue().byteValue()});
                }
                return out.toByteArray();
            }
            case 0xFA: {
                byte[] random = new byte[request[0] == 0 ? 256 : request[0] & 0xFF];
                mRandom.nextBytes(random);
                return random;
            }
            case 0xFE: {
                byte[] random = new byte[8];
                mRandom.nextBytes(random);
                return random;
            }
            case 0xFF: {
                byte[] inverted = request.clone();
                for (int i = 0; i < inverted.length; i++) {
                    inverted[i] ^= (byte) 0xFF;
                }
                return inverted;
            }
            default:
                throw new Refusal(AudioReader.STATUS_INVALID_COMMAND_NUMBER);
        }
    }

    private byte[] smartCard(int number, byte[] request) throws Refusal {
        Card card = mCard;
        switch (number) {
            case 0x01:
                return new byte[0];
            case 0x03:
                if (card == null || card.type != Card.SMART_CARD) {
                    throw new Refusal(STATUS_NO_CARD);
                }
                mCardPowered = true;
                return card.atr;
            case 0x04:
                mCardPowered = false;
                return new byte[0];
            case 0x05:
                return new byte[] {(byte) (card != null ? 1 : 0)};
            case 0x06:
                if (!mCardPowered) {
                    throw new Refusal(AudioReader.STATUS_CARD_NOT_POWERED);
                }
                return new byte[] {0, 0, (byte) 0x90, 0x00};
            case 0x07:
                return cardData(magneticCard());
            case 0x08: {
                Card magnetic = magneticCard();
                String masked = magnetic.number.substring(0, 4)
                        + "*".repeat(magnetic.number.length() - 8)
                        + magnetic.number.substring(magnetic.number.length() - 4);
                return String.format("%s\0%s\0%02d/%02d\0", magnetic.holder, masked, magnetic.month, magnetic.year)
                        .getBytes(StandardCharsets.US_ASCII);
            }
            case 0x09:
                return emsr(request);
            case 0x10:
                return startCardReading(card, request);
            case 0x20:
            case 0x21:
                return emvMessage(request);
            default:
                throw new Refusal(AudioReader.STATUS_INVALID_COMMAND_NUMBER);
        }
    }

    private Card magneticCard() throws Refusal {
        Card card = mCard;
        if (card == null || card.type != Card.MAGNETIC) {
            throw new Refusal(STATUS_NO_CARD);
        }
        return card;
    }

    /** Format byte (encrypted track data) followed by the track bytes the reader encrypted. */
    private byte[] cardData(Card card) {
        byte[] track = card.track2().getBytes(StandardCharsets.US_ASCII);
        byte[] key = digest("track:" + mSerial);
        byte[] data = new byte[1 + track.length];
        data[0] = 0x01;
        for (int i = 0; i < track.length; i++) {
            data[1 + i] = (byte) (track[i] ^ key[i % key.length]);
        }
        return data;
    }

    private byte[] startCardReading(Card card, byte[] request) throws Refusal {
        if (card == null) {
            throw new Refusal(STATUS_NO_CARD);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) card.type, 0, 0, 0});
        boolean waitRequest = request.length == 7 && request[6] == 0x01;
        if (card.type == Card.MAGNETIC) {
            out.writeBytes(waitRequest ? new byte[] {0x03} : cardData(card));
        } else {
            out.writeBytes(card.atr);
        }
        return out.toByteArray();
    }

    private byte[] emsr(byte[] request) throws Refusal {
        int group = request[0] & 0xFF;
        byte[] message = Arrays.copyOfRange(request, 4, request.length);
        int code = message.length > 0 ? message[0] & 0xFF : -1;
        byte[] data;
        int status = 0;
        if (group == 0x01 && code == 0x01) {
            data = new byte[20];
            byte[] name = "MIRIVO EMSR".getBytes(StandardCharsets.US_ASCII);
            Arrays.fill(data, 0, 16, (byte) ' ');
            System.arraycopy(name, 0, data, 0, name.length);
            data[18] = (byte) mVersion[0];
            data[19] = (byte) mVersion[1];
        } else if (group == 0x02 && code == 0x0C) {
            data = digest("emsr:" + mSerial);
        } else if (group == 0x51 && code == 0x28) {
            data = new byte[] {0, 0, 0, 0, 0, (byte) mKeyVersion};
        } else if (group == 0x51 && code == 0x01 && message.length == 2) {
            mEmsrTest = message[1] != 0;
            data = new byte[0];
        } else if (group == 0x51 && code == 0x02) {
            data = new byte[0];
            status = mEmsrTest && mCard != null && mCard.type == Card.MAGNETIC ? 0 : 6;
        } else if (group == 0x51 && code == 0x04) {
            data = new byte[] {0x03};
        } else if (group == 0x51) {
            data = new byte[0]; // masking setup (0x34) and key loading
        } else {
            data = new byte[0];
            status = 1;
        }
        byte[] reply = new byte[4 + data.length];
        reply[0] = (byte) group;
        reply[1] = (byte) status;
        reply[2] = (byte) (data.length >> 8);
        reply[3] = (byte) data.length;
        System.arraycopy(data, 0, reply, 4, data.length);
        return reply;
    }

    private byte[] emvMessage(byte[] request) throws Refusal {
        if (request.length < 4 || ((request[2] & 0xFF) << 8 | (request[3] & 0xFF)) != request.length - 4) {
            throw new Refusal(AudioReader.STATUS_INVALID_COMMAND_LENGTH);
        }
        int cid = request[0] & 0xFF;
        Card card = mCard;
        boolean chip = card != null && card.type == Card.SMART_CARD;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        switch (cid) {
            case 0x03:
                data.writeBytes(new byte[] {0x01, 0x00, (byte) mKeyVersion});
                break;
            case 0x05:
            case 0x08:
                data.writeBytes(new byte[] {0, 0, (byte) (chip ? 0x01 : 0x00), 0}); // CARD_AVAILABLE
                break;
            case 0x06:
            case 0x07:
            case 0x09:
                if (chip) {
                    data.writeBytes(new byte[] {0, 0, 0x03, 0x01});
                    data.writeBytes(card.atr);
                } else {
                    data.writeBytes(new byte[] {0, EMV_NO_CARD_INSERTED, 0, 0});
                }
                break;
            case 0x0A:
                data.writeBytes(new byte[] {0, 0});
                data.writeBytes(digest(new String(request, 4, request.length - 5, StandardCharsets.US_ASCII)));
                break;
            default:
                throw new Refusal(AudioReader.STATUS_INVALID_COMMAND_DATA);
        }
        byte[] body = data.toByteArray();
        byte[] reply = new byte[4 + body.length];
        reply[0] = (byte) cid;
        reply[2] = (byte) (body.length >> 8);
        reply[3] = (byte) body.length;
        System.arraycopy(body, 0, reply, 4, body.length);
        return reply;
    }

    private byte[] keyManagement(int number, byte[] request) throws Refusal {
        switch (number) {
            case 0x01:
                return new byte[] {0, 0, 0, (byte) mIpekVersion};
            case 0x02:
                return new byte[] {0, 0, 0, (byte) mKekVersion};
            case 0x03:
                mIpekVersion++;
                return new byte[0];
            case 0x04:
                mKekVersion++;
                return new byte[0];
            case 0x05: {
                byte[] ksn = Arrays.copyOf(digest("ksn:" + mSerial), 10);
                ksn[9] = (byte) ++mKsnCounter;
                return ksn;
            }
            case 0x06:
                mInitialVector = request.clone();
                return mInitialVector;
            case 0x07:
                mReaderId = request.clone();
                return new byte[0];
            case 0x08:
                if (!Arrays.equals(request, mReaderId)) {
                    throw new Refusal(AudioReader.STATUS_INVALID_KEY);
                }
                return new byte[0];
            default:
                throw new Refusal(AudioReader.STATUS_INVALID_COMMAND_NUMBER);
        }
    }

    private byte[] rfid(int number, byte[] request) throws Refusal {
        Card card = mCard;
        boolean contactless = card != null && card.type == Card.RFID;
        if (number == 0x01 && request.length == 8 && request[1] == 0x10) {
            return new byte[0]; // the card mask setup of waitForCard
        }
        if (number == 0x01 || number == 0x02) {
            if (!contactless) {
                throw new Refusal(STATUS_NO_CARD);
            }
            return Arrays.copyOf(digest("uid:" + card.number), 4);
        }
        throw new Refusal(AudioReader.STATUS_INVALID_COMMAND_NUMBER);
    }

    private byte[] barcode(int number) throws Refusal {
        switch (number) {
            case 0x01:
                mScanning = true;
                return new byte[0];
            case 0x02:
                mScanning = false;
                return new byte[0];
            case 0x03:
                if (!mScanning || mBarcode == null) {
                    throw new Refusal(AudioReader.STATUS_NO_DATA);
                }
                byte[] code = mBarcode.getBytes(StandardCharsets.US_ASCII);
                mBarcode = null;
                return code;
            default:
                throw new Refusal(AudioReader.STATUS_INVALID_COMMAND_NUMBER);
        }
    }

    private byte[] rsaBlock() {
        Card card = mCard;
        return digest("rsa:" + mSerial + ":" + (card != null ? card.number : ""));
    }

    private static int littleEndian(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8 | (bytes[offset + 2] & 0xFF) << 16
                | (bytes[offset + 3] & 0xFF) << 24;
    }

    private static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] ok(byte[] payload) {
        return frame(AudioReader.STATUS_OK, payload);
    }

    private static byte[] frame(int status, byte[] payload) {
        byte[] frame = new byte[8 + payload.length];
        frame[0] = (byte) 0xAC;
        frame[1] = 0x01;
        frame[3] = (byte) status;
        frame[4] = (byte) (payload.length >> 8);
        frame[5] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        int crc = AudioReader.crcccit(frame, 0, 6 + payload.length);
        frame[6 + payload.length] = (byte) (crc >> 8);
        frame[7 + payload.length] = (byte) crc;
        return frame;
    }

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status) {
            this.status = status;
        }
    }
}

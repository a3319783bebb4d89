/*
 * Stand-in for a PIN+ card reader. It reads the framed messages the phone sends (STX, length with
 * the protected flag, sequence number, payload, MAC when protected, CRC16, ETX), answers a bad CRC
 * with a NACK carrying the last acknowledged sequence number, answers a good command with an ACK
 * and then a response carrying the command's sequence number, and answers the phone's NACK by
 * sending its last response again. Plugged into AudioJack it serves the cable links; a Bluetooth
 * Smart peripheral stand-in can hand it messages through receive().
 *
 * Commands it serves (module and command id): 01 01 device info (TLV C1 firmware, C5 and C7
 * serial, C6 part number, CB link module state, CC battery, CE base firmware), 01 FE echo,
 * 01 10 set communication parameters, 02 08 prepare file load, 02 09 load file, 02 02 leave
 * protected mode, and the unprotected commands an app supplies: 04 01 card status, 04 02 card
 * wait, 05 01 display "insert card", 05 02 display "please wait", 05 03 display "transaction
 * aborted", 06 01 init transaction, 02 01 enter protected session. Protected messages are served
 * inside a protected session.
 *
 * Over the Manchester link it hears only speeds it can follow: a message the phone sends below the
 * lowest phone TX divider is lost, and so is every answer while its own RX divider is below the
 * lowest reader RX divider.
 */
package standin;

import com.fenvevo.readerlib.pinplus.manchester.negotiation.ManchesterUtil;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.CRC16;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.function.Consumer;

public class PinPlusReader implements AudioJack.Plug {

    private static final int STATUS_OK = 0x0000;
    private static final int STATUS_NACK = 0xFFF8;
    private static final int STATUS_TIMEOUT = 0xFFFE;
    private static final int STATUS_UNKNOWN_COMMAND = 0xFFFC;
    private static final int STATUS_NOT_ALLOWED = 0xFF4D;
    private static final int STATUS_SEQUENCE_ERROR = 0x0001;

    private final byte[] mFirmware;
    private final long mSerial;
    private volatile int mBattery = 90;
    private volatile boolean mCardInserted;

    private int mLoseNext;
    private int mCorruptNextCommands;
    private int mCorruptNextResponses;
    private int mRefuseNextStatus = -1;
    private int mUnsolicitedNotification = -1;
    private int mLowestPhoneTxDivider;
    private int mLowestReaderRxDivider;
    private int mRxDivider;

    private int mLastAckedSequenceNumber;
    private byte[] mLastResponse;
    private boolean mProtectedSession;
    private String mDisplayText = "";
    private int mTransactions;
    private ByteArrayOutputStream mFile;
    private byte[] mLoadedFile;
    private byte[] mFileHeader;
    private Consumer<byte[]> mOutput;

    /**
     * @param firmware firmware version bytes, e.g. {1, 0, 35, 8}
     * @param serial   terminal serial number as the reader reports it (shown as serial >> 2)
     */
    public PinPlusReader(byte[] firmware, long serial) {
        mFirmware = firmware.clone();
        mSerial = serial;
    }

    public PinPlusReader plugIn() {
        AudioJack.plug(this);
        connect(data -> AudioJack.answer(this, data));
        return this;
    }

    public void pullOut() {
        AudioJack.unplug();
    }

    /** Where the reader's messages go, for a link other than the jack. */
    public synchronized void connect(Consumer<byte[]> output) {
        mOutput = output;
    }

    public void setBattery(int percent) {
        mBattery = percent;
    }

    public void setCardInserted(boolean inserted) {
        mCardInserted = inserted;
    }

    public synchronized void setLowestDividers(int phoneTxDivider, int readerRxDivider) {
        mLowestPhoneTxDivider = phoneTxDivider;
        mLowestReaderRxDivider = readerRxDivider;
    }

    public synchronized void loseNextMessages(int count) {
        mLoseNext = count;
    }

    public synchronized void corruptNextCommands(int count) {
        mCorruptNextCommands = count;
    }

    public synchronized void corruptNextResponses(int count) {
        mCorruptNextResponses = count;
    }

    public synchronized void refuseNextCommand(int status) {
        mRefuseNextStatus = status;
    }

    /** The reader sends this notification while it handles the next command. */
    public synchronized void sendUnsolicitedWithNextCommand(int notificationId) {
        mUnsolicitedNotification = notificationId;
    }

    public synchronized String getDisplayText() {
        return mDisplayText;
    }

    public synchronized byte[] getLoadedFile() {
        return mLoadedFile;
    }

    public synchronized int getRxDivider() {
        return mRxDivider;
    }

    @Override
    public void hearTone() {
    }

    @Override
    public synchronized void hear(byte[] data, int divider) {
        if (divider != 0 && divider < mLowestPhoneTxDivider) {
            return;
        }
        receive(data);
    }

    /** One whole message from the phone. */
    public synchronized void receive(byte[] message) {
        if (mLoseNext > 0) {
            mLoseNext--;
            return;
        }
        message = message.clone();
        if (mCorruptNextCommands > 0 && message.length > 5) {
            mCorruptNextCommands--;
            message[4] ^= 0x01;
        }
        if (message.length < 7 || message[0] != 0x02) {
            return;
        }
        boolean isProtected = (message[1] & 0x80) != 0;
        int length = ((message[1] & 0x3F) << 8) | (message[2] & 0xFF);
        int body = 3 + (isProtected ? 1 + length + 4 : length);
        if (1 + body + 3 > message.length || message[1 + body + 2] != 0x03
                || crc(message, body) != (((message[1 + body] & 0xFF) << 8) | (message[2 + body] & 0xFF))) {
            send(frame(mLastAckedSequenceNumber, new byte[] {(byte) 0x80, 0x01}, STATUS_NACK, new byte[0]));
            return;
        }
        int sequenceNumber = message[3] & 0xFF;
        if (isProtected) {
            answer(sequenceNumber, protectedResponse(sequenceNumber, Arrays.copyOfRange(message, 5, 5 + length)));
            return;
        }
        byte[] payload = Arrays.copyOfRange(message, 4, 4 + length);
        int module = payload[0] & 0xFF;
        int command = payload[1] & 0xFF;
        if (module == 0x80 && command == 0x01) {
            if (mLastResponse != null) {
                send(mLastResponse); // the phone's NACK: the last response again
            }
            return;
        }
        answer(sequenceNumber, response(sequenceNumber, payload));
    }

    private void answer(int sequenceNumber, byte[] response) {
        if (mUnsolicitedNotification >= 0) {
            send(frame(sequenceNumber, new byte[] {(byte) 0x81, 0x01}, -1, new byte[] {(byte) mUnsolicitedNotification}));
            mUnsolicitedNotification = -1;
        }
        mLastAckedSequenceNumber = sequenceNumber;
        send(frame(sequenceNumber, new byte[] {(byte) 0x80, 0x01}, STATUS_OK, new byte[0]));
        mLastResponse = response;
        if (mCorruptNextResponses > 0) {
            mCorruptNextResponses--;
            response = response.clone();
            response[response.length - 4] ^= 0x01;
        }
        send(response);
    }

    private byte[] response(int sequenceNumber, byte[] payload) {
        byte[] ids = Arrays.copyOf(payload, 2);
        int id = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
        if (mRefuseNextStatus >= 0) {
            int status = mRefuseNextStatus;
            mRefuseNextStatus = -1;
            return frame(sequenceNumber, ids, status, new byte[0]);
        }
        byte[] data = new byte[0];
        int status = STATUS_OK;
        switch (id) {
            case 0x0101:
                data = deviceInfo();
                break;
            case 0x01FE:
                data = Arrays.copyOfRange(payload, 2, payload.length);
                break;
            case 0x0110:
                setComParameters(Arrays.copyOfRange(payload, 2, payload.length));
                break;
            case 0x0208:
                mFileHeader = Arrays.copyOfRange(payload, 2, payload.length);
                mFile = new ByteArrayOutputStream();
                break;
            case 0x0209: {
                if (mFile == null) {
                    status = STATUS_SEQUENCE_ERROR;
                    break;
                }
                int descriptorLength = ((payload[3] & 0xFF) << 8) | (payload[4] & 0xFF);
                mFile.write(payload, 5, descriptorLength);
                mLoadedFile = mFile.toByteArray();
                break;
            }
            case 0x0201:
                mProtectedSession = true;
                data = Arrays.copyOf(digest("session:" + mSerial + ":" + mTransactions), 8);
                break;
            case 0x0202:
                mProtectedSession = false;
                break;
            case 0x0401:
                data = new byte[] {(byte) (mCardInserted ? 0x41 : 0x00)};
                break;
            case 0x0402:
                status = mCardInserted ? STATUS_OK : STATUS_TIMEOUT;
                break;
            case 0x0501:
                mDisplayText = "INSERT CARD";
                break;
            case 0x0502:
                mDisplayText = "PLEASE WAIT";
                break;
            case 0x0503:
                mDisplayText = "TRANSACTION ABORTED";
                break;
            case 0x0601:
                data = new byte[] {(byte) ++mTransactions};
                break;
            default:
                status = STATUS_UNKNOWN_COMMAND;
        }
        return frame(sequenceNumber, ids, status, data);
    }

    private byte[] protectedResponse(int sequenceNumber, byte[] payload) {
        if (!mProtectedSession) {
            return frame(sequenceNumber, new byte[] {0x00, 0x00}, STATUS_NOT_ALLOWED, new byte[0]);
        }
        byte[] inner = new byte[2 + payload.length];
        System.arraycopy(payload, 0, inner, 2, payload.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x80 | (inner.length >> 8));
        out.write(inner.length);
        out.write(sequenceNumber);
        out.write(digest("ped:" + mSerial)[0]);
        out.writeBytes(inner);
        out.writeBytes(Arrays.copyOf(digest("mac:" + Arrays.toString(inner)), 4));
        return Utils.addFrame(out.toByteArray());
    }

    private void setComParameters(byte[] tlv) {
        // E1 len { C2 04 pre-carrier, C1 04 RX frequency in mHz }
        for (int i = 2; i + 5 < tlv.length; i += 2 + tlv[i + 1]) {
            int value = ((tlv[i + 2] & 0xFF) << 24) | ((tlv[i + 3] & 0xFF) << 16) | ((tlv[i + 4] & 0xFF) << 8)
                    | (tlv[i + 5] & 0xFF);
            if ((tlv[i] & 0xFF) == 0xC1) {
                mRxDivider = value == 0 ? 0 : Math.round(ManchesterUtil.getDeviceSampleRate() * 1000f / value);
            }
        }
    }

    private byte[] deviceInfo() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] serial = new byte[6];
        for (int i = 0; i < 6; i++) {
            serial[5 - i] = (byte) (mSerial >> (8 * i));
        }
        tlv(out, 0xC1, mFirmware);
        tlv(out, 0xC5, serial);
        tlv(out, 0xC6, "PINPLUS-01".getBytes(StandardCharsets.UTF_8));
        tlv(out, 0xC7, serial);
        tlv(out, 0xCB, new byte[] {(byte) (mProtectedSession ? 2 : 1)});
        tlv(out, 0xCC, new byte[] {(byte) mBattery});
        tlv(out, 0xCE, mFirmware);
        return out.toByteArray();
    }

    private static void tlv(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        out.write(value.length);
        out.writeBytes(value);
    }

    private void send(byte[] message) {
        if (mRxDivider != 0 && mRxDivider < mLowestReaderRxDivider) {
            return;
        }
        if (mOutput != null) {
            mOutput.accept(message);
        }
    }

    /** An unprotected message; status -1 leaves the status out. */
    private static byte[] frame(int sequenceNumber, byte[] ids, int status, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = 2 + (status >= 0 ? 2 : 0) + data.length;
        out.write(length >> 8);
        out.write(length);
        out.write(sequenceNumber);
        out.writeBytes(ids);
        if (status >= 0) {
            out.write(status >> 8);
            out.write(status);
        }
        out.writeBytes(data);
        return Utils.addFrame(out.toByteArray());
    }

    private static int crc(byte[] message, int bodyLength) {
        CRC16 crc = new CRC16();
        crc.update(message, 1, bodyLength);
        return (int) crc.getValue();
    }

    private static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

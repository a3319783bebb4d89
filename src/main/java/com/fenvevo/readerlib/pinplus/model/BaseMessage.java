package com.fenvevo.readerlib.pinplus.model;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.CRC16;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * <p>General PIN+ Message.</p>
 */
public class BaseMessage {

    /**
     * Start of Text character. Defined in the spec.
     */
    public static final byte STX = 0x02;

    /**
     * End of Text character. Defined in the spec.
     */
    public static final byte ETX = 0x03;

    /**
     * Length of the Sequence Number in a Message in bytes. Defined in the spec.
     */
    public static final int SEQUENCE_NUMBER_LENGTH = 1;

    /**
     * Length of the STX bytes in a message. Defined in the spec.
     */
    public static final int STX_LENGTH = 1;

    /**
     * Legth of the ETX bytes in a message. Defined in the spec.
     */
    public static final int ETX_LENGTH = 1;

    /**
     * The header bytes are Length (2 bytes) + 1 Sequence Number byte. Defined in the spec.
     */
    public static final int HEADER_LENGTH = 3;

    /**
     * Will always be 1 for Protected Messages. Defined in the spec.
     */
    public static final int CRYPTO_HEADER_LENGTH = 1;

    /**
     * 4 Byte length of the MAC for Protected Messages. Defined in the spec.
     */
    public static final int MAC_LENGTH = 4;

    /**
     * 2 byte length of the CRC of a message. Defined in the spec.
     */
    public static final int CRC16_LENGTH = 2;

    /**
     * Status if a command was received positively. Defined in the spec.
     */
    public static final int ACK_STATUS = 0x0000;

    /**
     * Status when a command was received negatively. Defined in the spec.
     */
    public static final int NACK_STATUS = 0xFFF8;

    /**
     * Id Length for Command Messages. Defined in the spec.
     */
    public static final int MODULE_ID_LENGTH = 1;

    /**
     * Id Length for Command Messages. Defined in the spec.
     */
    public static final int COMMAND_ID_LENGTH = 1;

    /**
     * The Default Sequence Number for Protective Messages. Defined in the spec.
     */
    public static final String DEFAULT_SEQUENCE_NUMBER = "FF";

    /**
     * Maximum length for a PIN+ message. Defined in the spec.
     */
    public static final int MAX_MSG_LENGTH = 2048;

    /**
     * Invalid Command Id, defined in the spec.
     * Used to identify general errors.
     */
    private final static int COMMAND_ID_INVALID = 0x00;


    /**
     * The Platform Module Id, defined in the spec.
     */
    private final static int MODULE_ID_GENERAL_ERROR = 0x80;

    /**
     * Sent by the reader when an unsolicited message is sent.
     */
    private final static int MODULE_ID_UNSOLICITED_MESSAGE = 0x81;

    /**
     * Sent by the reader when the sequence number in protected mode is invalid.
     */
    private static final int INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE_ERROR = 0xFF25;


    /**
     * <p>The Length of the MessagePayload in number of bytes.
     * See {@link Utils#getPayloadLengthForFramedMessageFromHeader(byte[])} for how the length is calculated.</p>
     */
    private int mLength;

    /**
     * <p>The Sequence Numbers for the Messages.
     * Sequence Numbers give a unique identifier to each message.</p>
     */
    private int mSequenceNumber;

    /**
     * <p>The Module Id of this Message.
     * Defined in the spec, the Module describes where this command is executed.</p>
     */
    private int mModuleId;

    /**
     * <p>The Command Id for this Message.
     * Defined in the spec, it identifies the command.</p>
     */
    private int mCommandId;

    /**
     * <p>The CRC 16 Checksum for the bytes of this Message.
     * It is calculated from the BaseMessage#mBytes field</p>
     */
    private CRC16 mCRC16;

    /**
     * <p>The raw payload of the message.
     * It excludes any framing and byte information. (e.g. CRC, ETX)</p>
     */
    private final byte[] mPayload;


    /**
     * <p>The raw bytes of this message.
     * If the message is unframed we will always internally use framed Messages. By proxy that means
     * all bytes will be framed with: Start Byte, ETX and CRC16.</p>
     */
    private final byte[] mBytes;

    /**
     * <p>The overal status of the communication for this message.
     * A status of 0 means it was successful. See {@link BaseMessage#ACK_STATUS}</p>
     */
    private int mProtocolStatus;

    /**
     * <p>The command specific status.
     * A status of 0 means it was successful. See {@link BaseMessage#ACK_STATUS}</p>
     */
    private int mCommandStatus;


    /**
     * <p>The Random Server Number, defined in the spec.
     * It is used to identify a protected command session.</p>
     */
    private int mRandomServerNumber;

    /**
     * <p>Will be true if the message is a protected Message. False otherwise.
     * See {@link Utils#isProtected(byte[], boolean)}</p>
     */
    private final boolean mIsProtectedMessage;


    /**
     * <p>Creates a new {@link BaseMessage} from framed bytes. See {@link BaseMessage#BaseMessage(byte[], boolean)}.
     * For the boolean parameter True is used.</p>
     *
     * @param data Message payload; must not be <code>null</code>
     */
    protected BaseMessage(byte[] data) {
        this(data, true);
    }

    /**
     * <p>Creates a new {@link BaseMessage}.
     * The message can be framed or unframed. A frame is the header, CRC checksum & ETX byte.
     * If a message is unframed the frame will be added as described in
     * {@link BaseMessage#getBytes()}. Available bytes for a {@link BaseMessage}</p>
     * <ul>
     * <li>Start byte 0x02</li>
     * <li>Length of the MessagePayload as 2 bytes.
     * Important: This is the length of the payload (see Payload in the Field descriptions),
     * not the whole Message length</li>
     * <li>The Sequence Number (1 byte).</li>
     * <li>If Protocol is plain then the commands Module Id (1 byte), Command Id (1 byte) and any parameters follow.
     * If Protocol is protected the Random Server Number (1 byte) and the payload of the command follow.</li>
     * <li>(Protected only) A 4 Byte MAC (Message Authentication Code).</li>
     * <li>The 2 Bytes CRC Checksum.
     * It covers the bytes from &lt;Len&gt; to the last byte before the CRC Checksum itself.</li>
     * <li>End byte 0x03</li>
     * </ul>
     *
     * @param message  Message bytes; must not be <code>null</code>
     * @param isFramed <code>true</code> if the message already contains STX, &lt;Len&gt;, CRC and ETX,
     *                 <code>false</code> if the frame has to be added.
     */
    public BaseMessage(byte[] message, boolean isFramed) {
        // An empty array is rejected up front because every later step reads message[0] and the
        // header bytes.
        if (message == null || message.length == 0) {
            throw new PinPlusParseErrorException("Empty message");
        }

        int cryptoHeaderBytes = 0;
        int macLength = 0;

        // Protection is decided from the bytes as passed in, before any frame is added, so the
        // framed flag must match the input.
        this.mIsProtectedMessage = Utils.isProtected(message, isFramed);
        if (mIsProtectedMessage) {
            cryptoHeaderBytes = CRYPTO_HEADER_LENGTH;
            macLength = MAC_LENGTH;
        }

        if (!isFramed) {
            // From here on only framed bytes are handled, so every offset below assumes a leading
            // STX.
            message = Utils.addFrame(message);
        }
        this.mBytes = message;

        if (!checkSTX(message)) {
            throw new PinPlusParseErrorException("No STX found.");
        }

        // The length is the payload length only; STX, header, crypto header, MAC, CRC and ETX are
        // added around it by the checks below.
        mLength = Utils.getPayloadLengthForFramedMessageFromHeader(message);

        // This check also throws on underrun before the payload copy, so the arraycopy below
        // cannot run past the end of the array.
        if (!checkLengthAndETX(message, mLength, mIsProtectedMessage)) {
            throw new PinPlusParseErrorException("Length mismatch. Expected ETX at : " + (STX_LENGTH + mLength + CRC16_LENGTH));
        }

        //The sequence number follows the <Len> header bytes
        mSequenceNumber = Utils.unsignedByte(message[STX_LENGTH + HEADER_LENGTH - 1]);

        // For protected messages the module and command ids stay 0, so every id-based check below
        // answers false for them.
        if (this.mIsProtectedMessage) {
            //This is the random server number, see the spec
            this.mRandomServerNumber = Utils.unsignedByte(message[STX_LENGTH + HEADER_LENGTH]);
        } else {
            this.mModuleId = Utils.unsignedByte(message[STX_LENGTH + HEADER_LENGTH]);
            this.mCommandId = Utils.unsignedByte(message[STX_LENGTH + HEADER_LENGTH + MODULE_ID_LENGTH]);
        }

        //Copy the payload of the message (without frames and it's start position)
        mPayload = new byte[mLength];
        // The copy starts after STX, the header and, for a protected message, the crypto header
        // byte (the random server number), since the length counts only the inner payload.
        System.arraycopy(message, STX_LENGTH + HEADER_LENGTH + cryptoHeaderBytes, mPayload, 0, mLength);

        // Statuses are read as big endian, for example bytes 0xFF 0xF8 give 255 * 256 + 248 =
        // 0xFFF8, the NACK status. Only one of the two statuses is ever set; the other stays 0.
        if (isProtocolStatusResponse()) {
            // The first 2 bytes of the payload are the module Id and the command Id, the next 2 bytes the protocol status.
            //  The first byte is the MSB and the Second byte is the LSB.
            //
            // Represents the unsigned value starting in the byte array
            mProtocolStatus = (Utils.unsignedByte(mPayload[2]) * 256 + Utils.unsignedByte(mPayload[3]));
        } else if (mPayload.length > 3) {
            // The first 4 bytes of the payload are the module Id, the command Id and the 2 bytes the status of the command execution.
            //  The first byte is the MSB and the Second byte is the LSB.
            //
            // Represents the unsigned value starting in the byte array
            mCommandStatus = (Utils.unsignedByte(mPayload[2]) * 256 + Utils.unsignedByte(mPayload[3]));
        }

        mCRC16 = new CRC16();
        // The CRC starts at offset 1, right after STX, and covers the length, sequence number,
        // crypto header, payload and MAC. For an unprotected payload of 4 bytes that is 3 + 4 = 7
        // bytes.
        mCRC16.update(message, 1, HEADER_LENGTH + cryptoHeaderBytes + mLength + macLength);

        // The CRC is checked last, so a bad checksum still throws only after every field has been
        // parsed.
        if (!checkCRC(mCRC16.getValue(), message, mLength, mIsProtectedMessage)) {
            throw new PinPlusParseErrorException("CRC16 mismatch");
        }
    }

    /**
     * <p>Will get the raw bytes of this Message.
     * They will be filled with the same bytes sent from the reader.
     * If the Message was framed, these bytes will be returned.
     * If it was not framed a frame will be added to the message.
     * See {@link Utils#addFrame(byte[])} for more information.</p>
     *
     * @return The framed message bytes. This array will never be null or empty.
     */
    public byte[] getBytes() {
        // The internal array is returned as is, so callers that change it also change this
        // message.
        return this.mBytes;
    }


    /**
     * Check the Length from the Header bytes in the message and if the {@link BaseMessage#ETX} is at
     * the correct position.
     *
     * @param message    The raw bytes of the message.
     * @param length     The length of the payload of the message (see {@link BaseMessage#mLength})
     * @param isProtected true if the message is protected, false otherwise.
     *
     * @return true if the Length matches the ETX position. False otherwise.
     */
    public static boolean checkLengthAndETX(byte[] message, int length, boolean isProtected) {
        // The ETX index equals the count of all bytes before it. For example an unprotected
        // payload of 4 gives 1 + 3 + 4 + 2 = 10, and protected adds 5 more.
        int expectedETXPosition;

        if (isProtected) {
            // STX 1 + Length 2 + Sequence Number 1 + Crypto header 1 + MAC 4 + CRC 2
            // + given length is only the inner payload
            expectedETXPosition = STX_LENGTH + HEADER_LENGTH + CRYPTO_HEADER_LENGTH + length + MAC_LENGTH + CRC16_LENGTH;
        } else {
            // STX 1 + Length 2 + Sequence Number 1 + CRC 2
            // + given length is only the inner payload
            expectedETXPosition = STX_LENGTH + HEADER_LENGTH + length + CRC16_LENGTH;
        }

        // An index equal to message.length is already out of range, hence the >= check. Trailing
        // bytes after the ETX are not rejected.
        if (expectedETXPosition >= message.length) {
            throw new PinPlusParseErrorException("Message Underrun. Expected ETX position: " + expectedETXPosition + ", message length: " + message.length);
        }

        if (message[expectedETXPosition] != ETX) {
            return false;
        }

        return true;
    }


    /**
     * Tries to find {@link BaseMessage#STX} in the message.
     *
     *
     * @param message the message to search for the STX for
     *
     * @return True if the STX byte could be found (ie. the first byte is the STX). False otherwise.
     */
    public static boolean checkSTX(byte[] message) {
        // Expects at least one byte; an empty array throws ArrayIndexOutOfBoundsException here.
        if (message[0] == STX) {
            return true;
        }
        return false;

    }

    /**
     * Checks if the CRC16 matches the Message.
     *
     *
     * @param calculatedCRC The calculated CRC16 value for the message
     * @param message The raw message bytes to check
     * @param length The length of the payload of the message (see {@link BaseMessage#mLength}).
     * @param isProtected true if the message is protected (the frame has the protected message bytes too). False otherwise
     *
     * @return True if the message matches the CRC value. False otherwise.
     */
    public static boolean checkCRC(long calculatedCRC, byte[] message, int length, boolean isProtected) {
        // The offset matches the ETX position in checkLengthAndETX minus the two CRC bytes, so the
        // two methods must change together.
        int startOfCrc16;
        int receivedCrc;
        if (isProtected) {
            // The CRC follows STX, Length, Sequence Number, Crypto header, payload and MAC
            startOfCrc16 = STX_LENGTH + HEADER_LENGTH + CRYPTO_HEADER_LENGTH + length + MAC_LENGTH;
        } else {
            // There is no MAC in a plain message
            startOfCrc16 = STX_LENGTH + HEADER_LENGTH + length;
        }

        byte[] subArray = new byte[CRC16_LENGTH];
        // The next two bytes represent the CRC
        //  take only the 2 bytes and add them to the big endian CRC number
        System.arraycopy(message, startOfCrc16, subArray, 0, CRC16_LENGTH);

        // ByteBuffer defaults to big endian, so the first CRC byte is the high byte.
        ByteBuffer buffer = ByteBuffer.wrap(subArray);
        // & 0xFFFF gives the unsigned 16 bit value
        receivedCrc = buffer.getShort() & 0x0ffff;

        // The long value from CRC16 is compared directly, so it has to fit in 16 bits for a match.
        if (calculatedCRC == receivedCrc) {
            return true;
        }

        Log.e("CRC Mismatch: Calculated" + Long.toHexString(calculatedCRC)
                + " Received " + Integer.toHexString(receivedCrc));

        return false;
    }


    /**
     * Calculates the length from the header bytes of a message.
     *
     * The two highest bits of the first byte are cleared in the given array before the
     * length is read.
     *
     * @param headerBytes the first 2 bytes to be read from the message
     *
     * @return the length stored in the header bytes
     */
    public static int calculateLengthForHeaderBytes(byte[] headerBytes) {
        // This changes the caller's array in place. Clearing bits 7 and 6 keeps a 14-bit length;
        // for example 0xC1 0x00 gives 0x01 * 256 = 256.
        headerBytes[0] &= ~(1 << 7);
        headerBytes[0] &= ~(1 << 6);

        return Utils.unsignedByte(headerBytes[0]) * 256
                + Utils.unsignedByte(headerBytes[1]);

    }

    /**
     * <p>Returns the payload length of this Message as read from the header.
     * This will not count any frame details such as {@link BaseMessage#STX} or the CRC16.</p>
     *
     * @return The length of the payload of this message.
     */
    public int getLength() {
        return mLength;
    }

    /**
     * <p>Returns the length of the message without frames (such as STX and CRC).</p>
     *
     * @return the length of the message excluding frames.
     */
    public int getLengthWithoutFrame() {
        // The header, crypto header and MAC are still counted here, so for protected messages this
        // exceeds getLength() by more than the header.
        return mBytes.length - STX_LENGTH - CRC16_LENGTH - ETX_LENGTH;
    }

    /**
     * <p>Returns the Sequence Number of the message.</p>
     *
     * @return The Sequence Number of this message.
     */
    public int getSequenceNumber() {
        return mSequenceNumber;
    }

    /**
     * <p>Returns the {@link CRC16} instance of the message.
     * It is calculated internally and checked in {@link #checkCRC(long, byte[], int, boolean)}.</p>
     *
     * @return The checksum of the message bytes between the Start byte and the CRC.
     */
    public CRC16 getCRC16() {
        return mCRC16;
    }

    /**
     * <p>Returns only the payload of the message.
     * This will exclude the outer frame such as the Start byte, the Length, the Sequence Number or the CRC Checksum.</p>
     *
     * @return The payload of this Message.
     */
    public byte[] getPayload() {
        return mPayload;
    }

    /**
     * <p>Returns the Command Id of the Message.
     * Will be 0 if the Message is encrypted as the "random server number" is here instead.
     * It is parsed according to the spec.</p>
     *
     * @return the Command Id or 0 if the Message is encrypted.
     */
    public int getCommandId() {
        return mCommandId;
    }

    /**
     * <p>Returns the Module Id of the Message.
     * Will be 0 if the Message is encrypted as the "random server number" is here instead.
     * It is parsed according to the spec.</p>
     *
     * @return the Module Id or 0 if the Message is encrypted.
     */
    public int getModuleId() {
        return mModuleId;
    }

    /**
     * <p>Returns the Random Server Number of the Message.
     * Will be 0 if the Message is unencrypted as the Module Id and the Command Id are avaialable instead.
     * It is parsed according to the spec.</p>
     *
     * @return the Random Server Number or 0 if the Message is unencrypted.
     */
    public int getRandomServerNumber() {
        return mRandomServerNumber;
    }

    /**
     * Returns a flag if this is a protected Message or not
     *
     * @return True if it is a protected message. False otherwise.
     */
    public boolean isProtectedMessage() {
        return mIsProtectedMessage;
    }

    /**
     * The Module ID and Command ID of the identifying protocol status responses in unprotected mode.
     *
     * @return True if this message is a protocol status response. False otherwise
     */
    public boolean isProtocolStatusResponse() {
        // Command id 1 under the 0x80 module marks a protocol status response; command id 0 under
        // the same module is a general error instead.
        if (mModuleId == MODULE_ID_GENERAL_ERROR && mCommandId == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Identifies the response to the load file command.
     *
     * @return True if this is a load file response. False otherwise
     */
    public boolean isLoadFileResponse() {
        if (mModuleId == 0x02 && mCommandId == 0x09) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Identifies an ACK to the sent command.
     *
     * @return True if this messages indicates a successful ACK. False otherwise.
     */
    public boolean isAck() {
        if (isProtocolStatusResponse() &&
                mProtocolStatus == ACK_STATUS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Identifies an unsolicited message.
     *
     * Note: It is not possible to have an unsolicited message in protected mode, so in this case it will return false.
     *
     * @return True if this is an unsolicited message. False otherwise.
     */
    public boolean isUnsolicitedMessage() {
        if (!mIsProtectedMessage && mModuleId == MODULE_ID_UNSOLICITED_MESSAGE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Identifies a NACK to the sent command.
     *
     * @return True if this messages indicates a NACK. False otherwise.
     */
    public boolean isNack() {
        if (isProtocolStatusResponse() && mProtocolStatus == NACK_STATUS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Identifies errors in a load file response that don't require us to stop
     * the current process (command status 0xFFFB or 0xFF4D).
     *
     * @return true if it was a recoverable error since it's a load file response, false otherwise
     */
    public boolean isRecoverableError() {
        // Both statuses count as recoverable only for a load file response. The same 0xFF4D
        // elsewhere is reported only by isNotAllowedError.
        if (isLoadFileResponse()) {
            if (mCommandStatus == 0xFFFB || mCommandStatus == 0xFF4D) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the command status of the message is 0xFF4D (not allowed).
     *
     * @return True if this message is not allowed.
     */
    public boolean isNotAllowedError() {
        // This does not check the module or command, so any response carrying this command status
        // matches.
        if (mCommandStatus == 0xFF4D) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A module id of 0x80 and command ID of 0x00 indicate an general error.
     *
     * @return true in case a general error occurred
     */
    public boolean isGeneralError() {
        if (mCommandId == COMMAND_ID_INVALID && mModuleId == MODULE_ID_GENERAL_ERROR) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Identifies when we are not sending a command with the right sequence numbers in the current session to the reader.
     *
     * @return True if this messages indicates a bad sequence number. False otherwise.
     */
    public boolean isInvalidSequenceNumberInProtectedMode() {
        // The command status is only set when the payload is longer than 3 bytes; a shorter
        // general error has status 0 and never matches.
        if (isGeneralError() && mCommandStatus == INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE_ERROR) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "BaseMessage{" +
                "mLength=" + mLength +
                ", mSequenceNumber=" + mSequenceNumber +
                ", mModuleId=" + mModuleId +
                ", mCommandId=" + mCommandId +
                ", mCRC16=" + mCRC16 +
                ", mPayload=" + Arrays.toString(mPayload) +
                ", mBytes=" + Arrays.toString(mBytes) +
                ", mProtocolStatus=" + mProtocolStatus +
                ", mCommandStatus=" + mCommandStatus +
                ", mRandomServerNumber=" + mRandomServerNumber +
                ", mIsProtectedMessage=" + mIsProtectedMessage +
                '}';
    }

}

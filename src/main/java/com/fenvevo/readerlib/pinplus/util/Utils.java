/*
 * Builds and inspects framed messages of the reader protocol: a frame is STX, the plain message, a
 * two-byte CRC16 and ETX, and getFramedCommand takes the CRC range from the length field in the
 * message header. Status checks such as cardDetected or isCommandStatusTimeout accept framed or
 * plain bytes and frame plain input first, so their fixed offsets always refer to the framed
 * layout. The remaining methods are byte helpers for lengths, concatenation and receive timeouts.
 */
package com.fenvevo.readerlib.pinplus.util;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.model.CommandWithTimeout;
import com.fenvevo.readerlib.pinplus.model.BaseMessage;
import com.fenvevo.readerlib.pinplus.model.CardStatus;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.utils.CRC16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class Utils {
    private Utils() {
    }

    /**
     * Widens without sign extension, e.g. (byte) 0xF0 gives 240 rather than -16.
     */
    public static int unsignedByte(byte b) {
        return (b & 0xff);
    }

    /**
     * Passing -1 fails the sequenceNumber >= 0 check, so the message's own sequence byte is kept.
     */
    public static byte[] addFrame(byte[] bytes) {
        return getFramedCommand(bytes, -1);
    }

    /**
     * Adds the frame with STX and ETX to the given bytes. Note: The bytes must
     * not contain a frame. They have to be in unframed, plain text format.
     *
     * @param bytes message to frame in plain text format
     * @return the framed message
     */
    public static byte[] getFramedCommand(byte[] bytes, int sequenceNumber) {
        // A set high bit in the first plain byte marks a protected message; it adds 1 + 4 bytes to
        // the CRC range and keeps its sequence byte unchanged.
        boolean isProtected = isProtected(bytes, false);

        int protectedAES = isProtected ? 1: 0;
        int protectedMAC = isProtected ? 4: 0;

        // Room for STX, the message, two CRC bytes and ETX, e.g. a 10-byte message gives a 14-byte
        // frame.
        byte[] framedBytes = new byte[1 + bytes.length + 2 + 1];
        // 0 => STX, 1..n => bytes, n+1..n+2 => CRC, n+3 => ETX
        framedBytes[0] = BaseMessage.STX;
        System.arraycopy(bytes, 0, framedBytes, 1, bytes.length);

        // Read from framed positions 1 and 2, the first two plain bytes, so the message must
        // already carry its length header.
        int payloadLength = Utils.getPayloadLengthForFramedMessageFromHeader(framedBytes);

        // Framed position 3 is the third plain byte; it is overwritten only for unprotected
        // messages given a non-negative number.
        if (!isProtected && sequenceNumber >= 0) {
            // all 256 sequence numbers are supported
            framedBytes[3] = newSequenceNumber(sequenceNumber);
        }

        // get CRC
        CRC16 crc = new CRC16();
        // The CRC starts at the first message byte and spans payload length plus 3 header bytes,
        // plus 5 more for protected messages; its two bytes are written right after that span.
        crc.update(framedBytes, 1, payloadLength + 3 +
                protectedAES + protectedMAC);
        byte[] crcBytes = crc.toByteArray();

        int index = 1 + (payloadLength + 3 +
                protectedAES + protectedMAC);
        System.arraycopy(crcBytes, 0, framedBytes, index, crcBytes.length);
        index += 2;

        framedBytes[index] = BaseMessage.ETX;
        return framedBytes;
    }

    /**
     * @param sequenceNumber the sequence number between 0 and 255
     * @return the sequence number as a byte
     */
    public static byte newSequenceNumber(int sequenceNumber) {
        // Keeps only the low 8 bits, so 200 becomes a negative byte and 256 becomes 0.
        return (byte) sequenceNumber;
    }

    public static boolean isProtected(byte[] framedBytes, boolean addedStxEtx) {
        // Skips STX when the array is already framed; an array too short to hold the flag byte
        // counts as unprotected.
        int index = addedStxEtx ? 1: 0;
        if (framedBytes.length < index + 1) {
            return false;
        }
        return (framedBytes[index] & 0x80) != 0;
    }

    /**
     * @param framedBytes, the framed bytes, 02-message-CRC-03
     * @return the unframed bytes
     */
    public static byte[] removeFrame(byte[] framedBytes) {
        // Drops STX at the front and the two CRC bytes plus ETX at the end, without checking the
        // CRC.
        byte[] unframedBytes = new byte[framedBytes.length - 4];
        System.arraycopy(framedBytes, 1, unframedBytes, 0, unframedBytes.length);
        return unframedBytes;
    }

    public static boolean cardDetected(byte[] message, boolean framed) {
        CardStatus cardStatus = getCardStatus(message, framed);
        return cardStatus.isChipCardAvailable();
    }


    public static boolean cardStatusOk(byte[] bytes, boolean framed) {
        CardStatus cardStatus = getCardStatus(bytes, framed);
        return cardStatus.isResponseStatusOk();
    }

    public static boolean cardMute(byte[] bytes, boolean framed) {
        CardStatus cardStatus = getCardStatus(bytes, framed);
        return cardStatus.isCardMute();
    }

    public static boolean isCommandStatusTimeout(byte[] bytes, boolean framed) {
        if (!framed) {
            bytes = Utils.addFrame(bytes);
        }
        // 0xFF 0xFE at framed offsets 6 and 7 marks a command timeout.
        if(Utils.unsignedByte(bytes[6]) == 255 && Utils.unsignedByte(bytes[7]) == 254) {
            return true;
        }
        return false;
    }

    private static CardStatus getCardStatus(byte[] bytes, boolean framed) {
        byte[] framedBytes = bytes;
        if (!framed) {
            framedBytes = addFrame(bytes);
        }
        return new CardStatus(framedBytes);
    }

    /**
     * prepares length bytes for message
     *
     * @return byte array [high low]
     */
    public static byte[] getBlockLengthBytes(int length) {
        byte[] bytes = new byte[2];
        // Keeps the low 16 bits, high byte first; e.g. 300 gives 0x01 0x2C.
        bytes[0] = (byte) (length >> 8);
        bytes[1] = (byte) (length);
        return bytes;
    }

    public static int getPayloadLengthForFramedMessageFromHeader(byte[] actualBytes) throws PinPlusParseErrorException {
        byte[] lengthBytes = new byte[2];
        int start = 1;
        int count = 2;
        // Needs STX plus two length bytes; anything shorter raises PinPlusParseErrorException.
        if (start + count > actualBytes.length) {
            throw new PinPlusParseErrorException("Message too short. Does not contain two bytes for length. bytes.length: " + actualBytes.length);
        }
        System.arraycopy(actualBytes, start, lengthBytes,
                0, count);
        return BaseMessage.calculateLengthForHeaderBytes(lengthBytes);
    }

    /**
     * Returns the expected header length: 5 if the transparent flag is set,
     * otherwise 4. If unknown, returns -1.
     */
    public static int getExpectedCommandHeaderPlusProtocolHeaderLength(byte[] actualBytes) {
        if (actualBytes.length < 2) {
            return -1;
        }
        // The high bit of the first message byte, after STX, selects the 5-byte header.
        boolean transparent = (actualBytes[1] & 0x80) == 0x80;
        return transparent ? 5 : 4;
    }

    public static boolean responseSuccessful(byte[] bytes) {
        // Both status bytes at offsets 5 and 6 must be zero; the array needs at least 7 bytes.
        return (bytes[5] == 0 && bytes[6] == 0);
    }

    public static byte[] intToBytes(int i) {
        // Most significant byte first, e.g. 258 gives 00 00 01 02.
        ByteBuffer bb = ByteBuffer.allocate(Integer.SIZE / 8);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putInt(i);
        return bb.array();
    }

    public static byte[] concatBytes(byte[] data, byte... additionalData) {
        return concatByteArrays(data, additionalData);
    }

    public static byte[] concatBytes(byte... bytes) {
        return concatByteArrays(bytes, new byte[0]);
    }

    public static byte[] concatByteArrays(byte[]... byteArrays) {
        int length = 0;
        for (byte[] subArray : byteArrays) {
            length += subArray.length;
        }
        byte joined[] = new byte[length];
        int i = 0;
        for (byte[] bs : byteArrays) {
            for (byte b : bs) {
                joined[i++] = b;
            }
        }
        return joined;
    }

    public static int getBrokenMessageTimeoutMS(byte[] bytes) {
        // Fallback when bytes is null or its header cannot be parsed.
        int timeoutAfterBytesMissing = BaseMessage.MAX_MSG_LENGTH;
        try {
        if (bytes != null) {
                int payloadLength = Utils.getPayloadLengthForFramedMessageFromHeader(bytes);
                // Bytes still missing: announced payload length minus bytes received so far.
                timeoutAfterBytesMissing = payloadLength - bytes.length;
            }
        } catch (Exception e) {
            Log.e("Could not determine message length", e);
        }
        // Adds 12 bytes of margin, replaces a negative result with the maximum, caps at the
        // maximum and allows 10 ms per byte; e.g. payload 100 with 40 bytes received gives (60 +
        // 12) * 10 = 720 ms when MAX_MSG_LENGTH is at least 72.
        timeoutAfterBytesMissing += 12;
        if (timeoutAfterBytesMissing < 0) {
            timeoutAfterBytesMissing = BaseMessage.MAX_MSG_LENGTH;
        }
        timeoutAfterBytesMissing = Math.min(timeoutAfterBytesMissing, BaseMessage.MAX_MSG_LENGTH); // no more than this
        timeoutAfterBytesMissing *= 10;
        return timeoutAfterBytesMissing;
    }

    /**
     * Pairs commands and timeouts by index; a shorter timeouts list makes get throw
     * IndexOutOfBoundsException, and extra timeouts are ignored.
     */
    public static List<CommandWithTimeout> merge(List<String> commands, List<Integer> timeouts) {
        List<CommandWithTimeout> commandWithTimeouts = new ArrayList<>();
        for (int i = 0; i < commands.size(); i++) {
            String command = commands.get(i);
            Integer timeout = timeouts.get(i);
            CommandWithTimeout item = new CommandWithTimeout(command, timeout);
            commandWithTimeouts.add(item);
        }
        return commandWithTimeouts;
    }

}

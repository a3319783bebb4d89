/*
 * Reads and writes the tag and length fields of BER-TLV. A tag whose first byte has all five low
 * bits set continues into further bytes; each of those has its high bit set except the last. A
 * length byte below 0x80 is the length itself. Otherwise its low nibble gives the number of
 * big-endian length bytes that follow. serializeLength and getSerializedLengthLen produce the
 * shortest form, and the object classes use them to size and write their encodings.
 */
package com.fenvevo.readerlib.utils.tlv;

import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;

import java.util.Arrays;

public class TlvBERHelper {

    public static int getTagLength(byte[] bytes, int pos) throws PinPlusParseErrorException {
        if (bytes == null) {
            throw new IllegalArgumentException("null");
        }
        int i = 1;
        try {
            // {0x9F, 0x02}: 0x9F & 0x1F is 0x1F, so the loop checks 0x02, whose high bit is clear;
            // it stops, and the final increment gives 2. {0x5A} gives 1.
            if ((bytes[pos] & 0x1f) == 0x1f) {
                while ((bytes[pos + i] & 0x80) != 0) {
                    i++;
                }
                i++;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Running off the end while looking for the last tag byte becomes a parse error.
            throw new PinPlusParseErrorException(e.getMessage());
        }
        return i;
    }

    public static int getTagLength(byte[] bytes) {
        return getTagLength(bytes, 0);
    }

    public static byte[] getTag(byte bytes[]) {
        return getTag(bytes, 0);
    }

    public static byte[] getTag(byte bytes[], int pos) throws PinPlusParseErrorException {
        return Arrays.copyOfRange(bytes, pos, pos + getTagLength(bytes, pos));
    }

    public static boolean isConstructed(byte tag_byte) {
        if ((tag_byte & 0x20) == 0x20) {
            return true;
        } else {
            return false;
        }
    }

    public static int getLengthFieldLen(byte[] bytes, int pos) {
        if ((bytes[pos] & 0x80) == 0) {
            return 1;
        }
        // For example, 0x82 gives 1 + 2 = 3 bytes.
        return 1 + (bytes[pos] & 0x0f);
    }

    public static int getLengthFieldLen(byte[] bytes) {
        return getLengthFieldLen(bytes, 0);
    }

    public static byte[] getLengthField(byte bytes[], int pos) {
        byte[] lengthfield;
        // For any pos before the array's last byte, the field is read from the start of a copy
        // that runs from pos up to, but not including, that last byte; at the last byte, that byte
        // alone is returned.
        if (pos < (bytes.length - 1)) {
            lengthfield = getLengthField(Arrays.copyOfRange(bytes, pos, bytes.length - 1));
        } else {
            lengthfield = new byte[1];
            lengthfield[0] = bytes[pos];
        }
        return lengthfield;
    }

    public static byte[] getLengthField(byte bytes[]) {
        return Arrays.copyOfRange(bytes, 0, getLengthFieldLen(bytes));
    }

    public static int getLength(byte bytes[], int pos) {
        int length = 0;
        byte[] lengthfield = getLengthField(bytes, pos);
        if (lengthfield.length == 1) {
            // A one-byte field holds the length directly.
            return (int)lengthfield[0];
        } else {
            // {0x82, 0x01, 0x2C}: the count is 2, then (0 << 8) + 1 = 1, then (1 << 8) + 0x2C =
            // 300.
            int bytes_count = lengthfield[0] & 0x0f;
            for (int i = 0; i < bytes_count; i++) {
                length <<= 8;
                if (lengthfield[i+1] < 0) {
                    // Bytes of 0x80 and above are added as unsigned values: 0xC8 gives 0x80 + 0x48
                    // = 200.
                    length += 0x80 + (0x7f & lengthfield[i+1]);
                } else {
                    length += lengthfield[i+1];
                }
            }
        }
        return length;
    }

    public static int getLength(byte bytes[]) {
        return getLength(bytes, 0);
    }

    public static byte[] serializeLength(int len) {
        int len_len = getSerializedLengthLen(len);
        byte[]length_field;
        if (len_len == 1) {
            length_field = new byte[1];
            length_field[0] = (byte) len;
        } else {
            int field_len = len_len - 1;
            length_field = new byte[field_len + 1];
            // The first byte is 0x80 plus the byte count, and the loop writes the low-order byte
            // last: 200 gives {0x81, 0xC8} and 300 gives {0x82, 0x01, 0x2C}.
            length_field[0] = (byte) (0x80 | 0x0f & field_len);
            for (int j = 0; j < field_len; j++) {
                length_field[length_field.length - 1 - j] = (byte) (0xff & len);
                len >>= 8;
            }
        }
        return length_field;
    }

    public static int getSerializedLengthLen(int len) {
        if (len < 128) {
            return 1;
        } else {
            int i = 0;
            int l = len;
            // Counts the bytes of len: 300 gives 2, since 300 >> 8 = 1 and 1 >> 8 = 0.
            while (l != 0) {
                i++;
                l >>= 8;
            }

        // The count must fit in the low nibble of the first byte.
        if (i > 0x0f) {
            throw new IllegalArgumentException("len " + len + "to big for BER TLV!");
        }
        // one leading 0x8N byte plus N length bytes
        return i + 1;
        }
    }
}

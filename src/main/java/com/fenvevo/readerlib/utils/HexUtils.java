/*
 * Converts between byte arrays and several encodings: hexadecimal text, big-endian unsigned
 * integers, and packed decimal with two digits per byte (BCD). Hex text goes through char arrays.
 * bytesToChars writes two uppercase digits per byte through b2c, and charsToBytes reverses this
 * through c2b, accepting either case; the String methods wrap these two. The integer encoders
 * first build the shortest big-endian array, then pass it to createJustifiedBs to pad or cut it to
 * a length window. The class keeps no state.
 */
package com.fenvevo.readerlib.utils;

import android.support.annotation.Nullable;

import java.util.List;

public final class HexUtils {

    /**
     * The private constructor keeps the class from being instantiated, since every member is
     * static.
     */
    private HexUtils() {

    }

    // Chars to and from bytes
    public static byte[] charsToBytes(char[] data) {
        // Each byte needs two hex digits, so an odd count can't be decoded.
        if (data.length % 2 != 0) {
            throw new IllegalArgumentException("Invalid chars");
        }
        byte[] bytes = new byte[data.length / 2];
        for (int i = 0, j = 0; i < bytes.length; j = j + 2, i++) {
            // The first char becomes the high nibble and the second the low one: "1F" gives 0x10 |
            // 0x0F = 0x1F. c2b throws on any char that is not a hex digit.
            bytes[i] = (byte) (c2b(data[j]) << 4);
            bytes[i] |= c2b(data[j + 1]);
        }
        return bytes;
    }

    public static char[] bytesToChars(byte[] data) {
        char[] cs = new char[data.length * 2];
        for (int j = 0, i = 0; j < data.length; j++) {
            // The mask after the arithmetic shift drops the sign-extension bits, so 0xF3 (-13 as a
            // byte) yields nibbles 0xF and 0x3 and the text "F3".
            cs[i++] = b2c((byte) ((data[j]>>4)&0x0f));
            cs[i++] = b2c((byte) (data[j]&0x0f));
        }
        return cs;
    }

    // Bytes and chars to Strings
    @Nullable
    public static String bsToString(@Nullable byte[] bs, boolean spaced) {
        // Output is uppercase because b2c only emits 'A' to 'F'.
        if (bs == null) {
            return null;
        }
        return csToString(bytesToChars(bs), spaced);
    }

    @Nullable
    public static String bsToString(@Nullable byte[] data) {
        if (data == null) {
            return null;
        }
        return bsToString(data, false);
    }

    /**
     * With spaced set, pairs are separated by single spaces: "0A1B2C" becomes "0A 1B 2C". Each
     * two-char pair is taken as one byte.
     */
    @Nullable
    public static String csToString(@Nullable char[] cs, boolean spaced) {
        String ret = null;

        if (cs == null) {
            return null;
        }
        if (spaced) {
            // The n chars plus one separator between each pair: n / 2 - 1 spaces, so 6 chars
            // become 8.
            char[] spacedCs = new char[cs.length + (cs.length / 2) - 1];
            for (int i = 0, j = 0; i < cs.length; ) {
                spacedCs[j++] = cs[i++];
                spacedCs[j++] = cs[i++];
                // This check leaves no trailing space after the last pair.
                if (i < cs.length) {
                    spacedCs[j++] = ' ';
                }
            }
            ret = new String(spacedCs);
        } else {
            ret = new String(cs);
        }
        return ret;
    }

    /**
     * Gives the shortest form with no padding, because minLen and maxLen are both 0: 255 gives
     * "FF" and 256 gives "0100".
     */
    public static String intToHexString(int i) {
        return HexUtils.bsToString(intToBinaryBs(i, 0, 0, true));
    }

    /**
     * Unlike bsToString, this returns an empty string rather than null for a null or empty array.
     */
    public static String nullSafeBsToString(byte[] bs, boolean spaced) {
        if (bs == null || bs.length == 0) {
            return "";
        }
        return bsToString(bs, spaced);
    }

    // Strings to Bytes
    public static byte[] stringToBytes(String string) {
        // The string must be hex with an even length. Case doesn't matter: "0a1B" gives {0x0A,
        // 0x1B}.
        return charsToBytes(string.toCharArray());
    }

    // Integers to Bytes
    public static byte[] intToBinaryBs(int value, int minLen, int maxLen, boolean right_justified) {
        // A maxLen of 0 means there is no upper bound, so the check only applies when maxLen is
        // set.
        if (maxLen > 0 && minLen > maxLen) {
            throw new IllegalArgumentException("minLen " + minLen + " > " + maxLen + " maxLen");
        }
        // Counts the bytes needed, at least one: 0 gives 1 byte, 0x1234 gives 2. The shift is
        // unsigned, so a negative value always takes 4 bytes.
        int tmp = value;
        int len = 1;
        tmp >>>= 8;
        while (tmp != 0) {
            len++;
            tmp >>>= 8;
        }
        byte[] bs = new byte[len];
        // Fills the array from its last byte backward, so the result is big-endian: 0x1234 gives
        // {0x12, 0x34}.
        while (len > 0) {
            bs[len - 1] = (byte) (value & 0xff);
            value >>= 8;
            len--;
        }
        return createJustifiedBs(bs, minLen, maxLen, right_justified);
    }

    public static byte[] intToBinaryBs(int value) {
        return intToBinaryBs(value, 0, 0, false);
    }

    public static byte[] intToFixBinaryBs(int value, int len) {
        // Always returns exactly len bytes. Short values are zero-padded on the left, and long
        // ones keep their low-order bytes: (0x12, 3) gives {0x00, 0x00, 0x12} and (0x1234, 1)
        // gives {0x34}.
        return HexUtils.intToBinaryBs(value, len, len, true);
    }

    // Bytes to Integers
    public static int binaryBsToInt(byte[] bs) {
        // Reads the whole array as one unsigned big-endian number.
        return binaryBsToInt(bs, 0, bs.length);
    }

    public static int binaryBsToInt(byte[] bs, int len) {
        return binaryBsToInt(bs, 0, len);
    }

    public static int binaryBsToInt(byte bs[], int start, int len) {
        if (bs == null) {
            throw new IllegalArgumentException("Byte array is null");
        }
        if (len == 0) {
            throw new IllegalArgumentException("Length can not be 0");
        }
        if (start + len > bs.length) {
            throw new IllegalArgumentException("Byte array is smaller than requested length");
        }
        // Accumulates big-endian: for {0x01, 0x02}, (0 << 8) + 1 = 1, then (1 << 8) + 2 = 258.
        // With more than four bytes, the earlier ones are shifted out of the int.
        int val = 0;
        for (int i = start; i < start + len; i++) {
            val = (val << 8) + byteToInt(bs[i]);
        }
        return val;
    }

    /**
     * Returns the byte as unsigned, in 0..255: 0xF3 gives 128 + 0x73 = 243.
     */
    public static int byteToInt(byte b) {
        if ((b & 0x80) == 0x80) {
            return 128 + (b & 0x7f);
        } else {
            return b;
        }
    }

    public static long binaryBsToLong(byte[] bs) {
        return binaryBsToLong(bs, 0, bs.length);
    }

    public static long binaryBsToLong(byte bs[], int start, int len) {
        if (bs == null) {
            throw new IllegalArgumentException("Byte array is null");
        }
        if (len == 0) {
            throw new IllegalArgumentException("Length can not be 0");
        }
        if (start + len > bs.length) {
            throw new IllegalArgumentException("Byte array is smaller than requested length");
        }
        // Works the same as the int version, but in a long, so up to eight bytes keep their value.
        long val = 0;
        for (int i = start; i < start + len; i++) {
            val = (val << 8) + byteToInt(bs[i]);
        }
        return val;
    }

    public static byte[] intToNumericBs(int value, int minLen, int maxLen, boolean right_justified) {
        if (maxLen > 0 && minLen > maxLen) {
            throw new IllegalArgumentException("minLen " + minLen + " > " + maxLen + " maxLen");
        }
        // Counts base-100 digits, which each need one byte: 0 to 99 take one byte and 1234 takes
        // two.
        int tmp = value;
        int len = 1;
        tmp /= 100;
        while (tmp != 0) {
            len++;
            tmp /= 100;
        }
        byte[] bs = new byte[len];
        while (len > 0) {
            byte b = (byte) (value % 100);
            // Puts the tens digit in the high nibble and the units digit in the low one: 1234
            // gives {0x12, 0x34} and 7 gives {0x07}.
            bs[len - 1] = (byte) ((b / 10 << 4) + (b % 10));
            value /= 100;
            len--;
        }
        return createJustifiedBs(bs, minLen, maxLen, right_justified);
    }

    public static byte[] intToNumericBs(int value) {
        return intToNumericBs(value, 0, 0, false);
    }

    public static byte[] intToFixNumericBs(int value, int len) {
        // Left padding adds 0x00 bytes, which are leading zero digits: (5, 2) gives {0x00, 0x05}.
        return HexUtils.intToNumericBs(value, len, len, true);
    }

    /**
     * Returns bs itself when both limits are 0 or when its length already lies in [minLen,
     * maxLen], where a maxLen of 0 means no upper bound. Otherwise it builds a new array,
     * zero-padded up to minLen or cut to maxLen. right_justified keeps the bytes at the end:
     * padding goes in front and leading bytes are dropped. Without it, the bytes stay at the
     * start. For {0x12, 0x34} with minLen 3, right gives {0x00, 0x12, 0x34} and left gives {0x12,
     * 0x34, 0x00}.
     */
    static byte[] createJustifiedBs(byte[] bs, int minLen, int maxLen, boolean right_justified) {
        int byte_len = bs.length;
        byte[] ret = null;
        if ((minLen == 0 && maxLen == 0) || (minLen <= byte_len && (byte_len <= maxLen || maxLen == 0))) {
            ret = bs;
        } else {
            if (byte_len < minLen) {
                byte[] padded = new byte[minLen];
                for (int i = 0; i < minLen; i++) {
                    padded[i] = 0;
                }
                if (right_justified) {
                    for (int i = 1; i <= byte_len; i++) {
                        padded[minLen - i] = bs[bs.length - i];
                    }
                } else {
                    for (int i = 0; i < byte_len; i++) {
                        padded[i] = bs[i];
                    }
                }
                ret = padded;
            } else if (byte_len > maxLen) {
                byte[] cutted = new byte[maxLen];
                if (right_justified) {
                    for (int i = 1; i <= maxLen; i++) {
                        cutted[maxLen - i] = bs[byte_len - i];
                    }
                } else {
                    for (int i = 0; i < maxLen; i++) {
                        cutted[i] = bs[i];
                    }
                }
                ret = cutted;
            }
        }
        return ret;
    }

    /**
     * Maps one hex digit of either case to its value in 0..15.
     */
    static byte c2b(char c) {
        if ('0' <= c && c <= '9') {
            return (byte) (c - '0');
        } else if ('A' <= c && c <= 'F') {
            return (byte) ((c - 'A') + 10);
        } else if ('a' <= c && c <= 'f') {
            return (byte) ((c - 'a') + 10);
        } else {
            throw new IllegalArgumentException("Character '" + c + "' is no hex char!");
        }
    }

    /**
     * Accepts only 0..15 and returns an uppercase digit, so callers must mask a byte down to one
     * nibble first.
     */
    static char b2c(byte b) {
        if (b >= 0 && b < 10) {
            return (char) ('0' + b);
        } else if (9 < b && b < 16) {
            return (char) ('A' + (b - 10));
        } else {
            throw new IllegalArgumentException("Byte '" + b + "' is no right justified hex nibble!");
        }
    }

    /**
     * Makes two passes: the first sums the part lengths to size the result, and the second copies
     * the parts in list order. An empty list gives an empty array.
     */
    public static byte[] concatByteArrays(List<byte[]> parts) {
        int length = 0;
        int offset = 0;
        for (int i = 0; i < parts.size(); i++) {
            length += parts.get(i).length;
        }
        byte[] result = new byte[length];
        for (int i = 0; i < parts.size(); i++) {
            System.arraycopy(parts.get(i), 0, result, offset, parts.get(i).length);
            offset += parts.get(i).length;
        }
        return result;
    }
}

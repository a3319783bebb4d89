/*
 * Converts between bytes and digit strings, least significant digit first. encodeOctal writes
 * three octal digits per byte and decodeOctal reverses it, while decodeBase4 reads four two-bit
 * digits per byte. digitValue turns each character into a number through a lookup table filled in
 * the static block.
 */
package com.fenvevo.readerlib.pinplus.comm;

class YouTransactorUtil {
    protected final static char[] DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Indexed by character code up to 'f' (102): '0'-'9', 'A'-'F' and 'a'-'f' map to 0-15, and
     * every other entry stays -1 to mark an invalid digit.
     */
    private static byte DIGIT_VALUES[] = new byte[103];

    static {
        for (int i = 0; i <= 102; i++) {
            DIGIT_VALUES[i] = -1;
        }

        for (int i = '9'; i >= '0'; i--) {
            DIGIT_VALUES[i] = (byte) (i - '0');
        }

        for (int i = 'F'; i >= 'A'; i--) {
            DIGIT_VALUES[i] = (byte) (i - 'A' + 10);
        }

        for (int i = 'f'; i >= 'a'; i--) {
            DIGIT_VALUES[i] = (byte) (i - 'a' + 10);
        }
    }

    // Each byte becomes three octal digits, least significant first:
    // bits 0-2, bits 3-5, then bits 6-7
    static String encodeOctal(byte[] buf) {
        char[] result = new char[buf.length * 3];
        for (int i = 0; i < buf.length; i++) { //encode in octal
            // The byte is sign-extended to int, so this mask keeps nine bits, of which only bits
            // 6-7 reach the last digit. For example, 65 (binary 01000001) gives digits 1, 0 and 1,
            // so "101", and -1 gives "773".
            int val = (buf[i] & 0x1ff);
            result[i * 3] = DIGITS[val & 0x07];
            result[i * 3 + 1] = DIGITS[(val >> 3) & 0x07];
            result[i * 3 + 2] = DIGITS[(val >> 6) & 0x03];
        }
        return new String(result);
    }

    // Each group of four digits gives one byte, two bits per digit, least significant first
    static byte[] decodeBase4(String octalStr) {
        int length = octalStr.length();
        // An empty string passes this check and yields an empty array.
        if (length % 4 != 0) {
            throw new IllegalArgumentException("data length must be a multiple of 4 : " + octalStr + " " + length);
        }
        byte[] result = new byte[length / 4];
        for (int i = 0, j = 0; i < length; i += 4, j++) {
            // Each digit is masked to its low two bits, so a digit above 3 loses its upper bit.
            // For example, "1230" gives 1 + 2*4 + 3*16 = 57, and "3333" sets all eight bits (-1).
            result[j] = (byte) (digitValue(octalStr.charAt(i)) & 0x03);
            result[j] |= (byte) ((digitValue(octalStr.charAt(i + 1)) & 0x03) << 2);
            result[j] |= (byte) ((digitValue(octalStr.charAt(i + 2)) & 0x03) << 4);
            result[j] |= (byte) ((digitValue(octalStr.charAt(i + 3)) & 0x03) << 6);
        }
        return result;
    }

    static byte[] decodeOctal(String octalStr) {
        int length = octalStr.length();
        if (length % 3 != 0)
            throw new IllegalArgumentException("data length must be a multiple of 3 [ size = " + length + "] ");
        byte[] result = new byte[length / 3];
        for (int i = 0, j = 0; i < length; i += 3, j++) {
            // Reverses encodeOctal: "101" gives 1 | 0 | 64 = 65, and the 0xc0 mask drops the top
            // bit of the third digit.
            result[j] = (byte) ((digitValue(octalStr.charAt(i)) & 0x07) | ((digitValue(octalStr.charAt(i + 1)) << 3) & 0x38) | ((digitValue(octalStr.charAt(i + 2)) << 6) & 0xc0));
        }
        return result;
    }

    private static int digitValue(char c) {
        // Rejecting codes above 102 first keeps the DIGIT_VALUES lookup inside its 103 entries.
        if( c > 102) {
            throw new IllegalArgumentException("Invalid hex character: " + c);
        }
        byte result = DIGIT_VALUES[c];
        if (result < 0) {
            throw new IllegalArgumentException("Invalid hex character: " + c);
        }
        return result;
    }
}

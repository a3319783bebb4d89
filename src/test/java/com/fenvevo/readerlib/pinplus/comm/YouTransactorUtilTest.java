/*
 * Checks YouTransactorUtil's digit codecs: octal encoding and decoding at three digits a byte, and
 * base-4 decoding at four digits a byte, both least significant digit first, with bad lengths or
 * digits rejected.
 */
package com.fenvevo.readerlib.pinplus.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class YouTransactorUtilTest {

    @Test
    public void octalGoesOutAndBaseFourComesBackLeastSignificantFirst() {
        byte[] bytes = {0x41, (byte) 0xFF, 0x00};
        // 0x41 is 65, octal 101; 0xFF is 377, reversed to 773; 0x00 gives 000.
        assertEquals("101773000", YouTransactorUtil.encodeOctal(bytes));
        assertArrayEquals(bytes, YouTransactorUtil.decodeOctal("101773000"));
        assertArrayEquals(new byte[] {0x41, (byte) 0xFF}, YouTransactorUtil.decodeBase4("10013333"));
        assertThrows(IllegalArgumentException.class, () -> YouTransactorUtil.decodeBase4("100"));
        assertThrows(IllegalArgumentException.class, () -> YouTransactorUtil.decodeBase4("10z1"));
    }
}

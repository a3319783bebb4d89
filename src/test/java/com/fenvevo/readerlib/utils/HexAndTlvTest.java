/*
 * Checks that a negative int is written as all four two's-complement bytes, and that a constructed
 * TLV keeps its children's encoding as its value.
 */
package com.fenvevo.readerlib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fenvevo.readerlib.utils.tlv.Parser;
import com.fenvevo.readerlib.utils.tlv.TlvObj;

import org.junit.Test;

public class HexAndTlvTest {

    @Test(timeout = 10000)
    public void negativeIntsTakeFourBytesAndConstructedValuesHoldTheirChildrenEncoded() {
        assertEquals("FFFFFFFE", HexUtils.intToHexString(-2));
        // Tag E1 has length 5 and holds 81 01 05 and 82 00.
        TlvObj constructed = Parser.parse(HexUtils.stringToBytes("E1058101058200")).get(0);
        assertArrayEquals(HexUtils.stringToBytes("8101058200"), constructed.getValueBytes());
    }
}

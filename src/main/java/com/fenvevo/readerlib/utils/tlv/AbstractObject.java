/*
 * Holds the tag shared by both TLV object kinds and converts it between big-endian bytes and an
 * int; subclasses supply the value, lengths and serialization.
 */
package com.fenvevo.readerlib.utils.tlv;

import com.fenvevo.readerlib.utils.HexUtils;

import java.util.Arrays;

public abstract class AbstractObject implements TlvObj {

    byte[] _tag = null;

    @Override
    public void setTag(byte[] tag) {
        _tag = tag.clone();
    }

    @Override
    public void setTag(int tag) {
        // Stores the shortest big-endian form: 0x9F02 gives {0x9F, 0x02}.
        _tag = HexUtils.intToBinaryBs(tag);
    }

    @Override
    public byte[] getTag() {
        return this._tag;
    }

    @Override
    public int getTagAsInteger() {
        return HexUtils.binaryBsToInt(getTag());
    }

    @Override
    public String toString() {
        return "AbstractObject{" +
                "_tag=" + Arrays.toString(_tag) +
                '}';
    }
}

/*
 * Represents a TLV object whose value is a raw byte array. A null value counts as length 0.
 * serialize writes the tag, a BER length field and the value into an array of getObjectLength
 * bytes.
 */
package com.fenvevo.readerlib.utils.tlv;

import java.util.Arrays;

public class PrimitiveObject extends AbstractObject implements TlvObj {

    byte[] _val = null;

    public PrimitiveObject(byte[] tag) {
        super();
        setTag(tag);
    }

    public PrimitiveObject(int tag) {
        super();
        setTag(tag);
    }

    public PrimitiveObject(byte[] tag, byte[] value) {
        this(tag);
        setValue(value);
    }

    public PrimitiveObject(int tag, byte[] value) {
        this(tag);
        setValue(value);
    }

    @Override
    public int getValueLength() {
        int len = 0;
        if (_val != null) {
            len = _val.length;
        }
        return len;
    }

    @Override
    public byte[] getValueBytes() {
        // Returns the stored array itself, so writing into it changes this object's encoding.
        return _val;
    }

    @Override
    public boolean isPrimitive() {
        return true;
    }

    @Override
    public int getObjectLength() {
        int len = getValueLength();
        // For example, tag {0x5A} with 8 value bytes gives 1 + 8 + 1 = 10.
        return _tag.length + len + TlvBERHelper.getSerializedLengthLen(len);
    }

    @Override
    public byte[] serialize() {
        int j = 0;
        byte bytes[] = new byte[getObjectLength()];
        for (int i = 0; i < _tag.length; i++) {
            bytes[j++] = _tag[i];
        }
        byte[] length_field = TlvBERHelper.serializeLength(getValueLength());
        for (int i = 0; i < length_field.length; i++) {
            bytes[j++] = length_field[i];
        }
        if (_val != null) {
            for (int i = 0; i < _val.length; i++) {
                bytes[j++] = _val[i];
            }
        }
        return bytes;
    }

    public void setValue(byte[] value) {
        if (value != null) {
            // Stores a copy, so later changes to the caller's array don't affect this object.
            _val = value.clone();
        } else {
            _val = null;
        }
    }

    @Override
    public String toString() {
        return "PrimitiveObject{" +
                "_val=" + Arrays.toString(_val) +
                '}';
    }
}

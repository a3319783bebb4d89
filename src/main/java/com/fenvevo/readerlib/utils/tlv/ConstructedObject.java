/*
 * Represents a TLV object whose value is a list of child TLV objects rather than raw bytes.
 * Children are added through the constructors or the append methods into a Vector that is created
 * on first use. Lengths and encodings are not cached: each call walks the children, recursing
 * through nested ConstructedObjects. getObjectLength and serialize both combine the tag bytes, a
 * length field from TlvBERHelper and the children's total encoded length.
 */
package com.fenvevo.readerlib.utils.tlv;

import java.util.Vector;

public class ConstructedObject extends AbstractObject implements TlvObj {

    /**
     * Stays null until the first append; both null and empty give a value length of 0.
     */
    Vector<TlvObj> _vals = null;

    public ConstructedObject(byte[] tag) {
        super();
        setTag(tag);
    }

    public ConstructedObject(int tag) {
        super();
        setTag(tag);
    }

    public ConstructedObject(byte[] tag, TlvObj[] vals) {
        this(tag);
        appendVals(vals);
    }

    public ConstructedObject(int tag, TlvObj[] vals) {
        this(tag);
        appendVals(vals);
    }

    public ConstructedObject(byte[] tag, Vector<TlvObj> vals) {
        this(tag);
        appendVals(vals);
    }

    public ConstructedObject(int tag, Vector<TlvObj> vals) {
        this(tag);
        appendVals(vals);
    }

    public ConstructedObject(byte[] tag, TlvObj value) {
        this(tag);
        appendVal(value);
    }

    public ConstructedObject(int tag, TlvObj value) {
        this(tag);
        appendVal(value);
    }

    @Override
    public int getValueLength() {
        int len = 0;
        if (_vals == null || _vals.size() == 0) {
            return 0;
        } else {
            for (int i = 0; i < _vals.size(); i++) {
                // Adds each child's full encoding (tag, length and value), not just its value: a
                // child with a 1-byte tag and 2 value bytes adds 4.
                len += _vals.elementAt(i).getObjectLength();
            }
        }
        return len;
    }

    @Override
    public byte[] getValueBytes() {
       // Concatenates the children's encodings (tag, length and value), getValueLength bytes in
       // all. Returns null when there are no children.
       int j = 0;
       int len = 0;
       if ((len = getValueLength()) == 0) {
           return null;
       }
       byte bytes[] = new byte[len];
       for (int i = 0; i < _vals.size(); i++) {
           byte[] val_bytes = _vals.elementAt(i).serialize();
           for (int k = 0; k < val_bytes.length; k++) {
               bytes[j++] = val_bytes[k];
           }
       }
       return bytes;
    }

    public Vector<TlvObj> getValueVector() {
        return _vals;
    }

    @Override
    public boolean isPrimitive() {
        return false;
    }

    @Override
    public int getObjectLength() {
        int len = getValueLength();
        // For example, a 1-byte tag over 200 child bytes gives 1 + 200 + 2 (0x81 0xC8) = 203.
        return _tag.length + len + TlvBERHelper.getSerializedLengthLen(len);
    }

    @Override
    public byte[] serialize() {
        int j = 0;
        int len = getValueLength();
        // The array is sized up front from getValueLength, so the children's serialized total must
        // match what they report in getObjectLength.
        byte bytes[] = new byte[_tag.length + len + TlvBERHelper.getSerializedLengthLen(len)];
        for (int i = 0; i < _tag.length; i++) {
            bytes[j++] = _tag[i];
        }
        byte[] length_field = TlvBERHelper.serializeLength(len);
        for (int i = 0; i < length_field.length; i++) {
            bytes[j++] = length_field[i];
        }
        // With no children, the output is just the tag followed by the single length byte 0x00.
        if (_vals != null) {
            for (int i = 0; i < _vals.size(); i++) {
                byte[] val_bytes = _vals.elementAt(i).serialize();
                for (int k = 0; k < val_bytes.length; k++) {
                    bytes[j++] = val_bytes[k];
                }
            }
        }
        return bytes;
    }

    public void appendVal(TlvObj value) {
        // A null value is ignored.
        if (value != null) {
            if (_vals == null) {
                _vals = new Vector<TlvObj>();
            }
            _vals.add(value);
        }
    }

    public void appendVals(Vector<TlvObj> vals) {
        if (vals != null) {
            if (_vals == null) {
                _vals = new Vector<TlvObj>();
            }
            // Adds references to the given children without copying them.
            _vals.addAll(vals);
        }
    }

    public void appendVals(TlvObj[] vals) {
        if (vals != null) {
            if (_vals == null) {
                _vals = new Vector<TlvObj>(vals.length);
            } else if (_vals.capacity() - _vals.size() < vals.length) {
                _vals.ensureCapacity(_vals.size() + vals.length);
            }
            for (int i = 0; i < vals.length; i++) {
                _vals.add(vals[i]);
            }
        }
    }

    /**
     * Keeps the Vector, so afterwards the value length is 0 and serialize emits an empty value.
     */
    public void clearVals() {
        if (_vals != null) {
            _vals.clear();
        }
    }

    @Override
    public String toString() {
        return "ConstructedObject{" +
                "_vals=" + _vals +
                '}';
    }
}

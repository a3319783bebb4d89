/*
 * Decodes a byte array of concatenated BER-TLV objects into a Vector of PrimitiveObject and
 * ConstructedObject trees, and searches such vectors by tag. parse checks the requested range,
 * then calls fillVector repeatedly. Each call reads one tag, length and value through
 * TlvBERHelper, recurses into the value when the tag is constructed, appends the object and
 * returns the position just after it. Malformed input is reported as PinPlusParseErrorException.
 * The search methods compare tags as ints and look only at the top level of a vector, not into
 * children.
 */
package com.fenvevo.readerlib.utils.tlv;

import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;

import java.util.Arrays;
import java.util.Vector;

public class Parser {

    /**
     * Upper bound on any single value length; a larger declared length aborts the parse.
     */
    private static final int MAX_LENGTH_VALUE = 10000;

    public static Vector<TlvObj> parse(byte[] bytes) throws PinPlusParseErrorException {
        return parse(bytes, 0);
    }

    public static Vector<TlvObj> parse(byte[] bytes, int offset) throws PinPlusParseErrorException {
        // An offset equal to bytes.length passes this check and leads to length 0, for which the
        // three-argument parse returns an empty vector.
        if (bytes == null || bytes.length == 0 || offset > bytes.length) {
            throw new PinPlusParseErrorException("no input!");
        }
        return parse(bytes, offset, bytes.length - offset);
    }

    public static Vector<TlvObj> parse(byte[] bytes, int offset, int length) throws PinPlusParseErrorException {
        Vector<TlvObj> objects = null;
        if (bytes == null || bytes.length == 0 || offset > bytes.length || offset + length > bytes.length) {
            throw new PinPlusParseErrorException("no input!");
        }
        // Cut at offset + length, since fillVector checks each object only against bytes.length.
        bytes = Arrays.copyOf(bytes, offset + length);
        objects = new Vector<TlvObj>();
        int pos = offset;
        // Each fillVector call consumes exactly one whole object; an object that would run past
        // the end throws inside fillVector.
        while (pos < offset + length) {
            pos = fillVector(objects, bytes, pos);
        }
        return objects;
    }

    public static int findTagPositionInVector(Vector<TlvObj> objects, int tag) {
        return findTagPositionInVector(objects, tag, 0);
    }

    /**
     * Returns the index of the first top-level object at or after startpos whose tag, read as a
     * big-endian int, equals tag; a two-byte tag matches as 0x9F02. Returns -1 if there is none.
     */
    public static int findTagPositionInVector(Vector<TlvObj> objects, int tag, int startpos) {
        for (int i = startpos; i < objects.size(); i++) {
            if (objects.elementAt(i).getTagAsInteger() == tag) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Pairs a found object with its index. It is an inner class, so creating it needs an enclosing
     * Parser instance.
     */
    public class ObjInVector {
        TlvObj _obj = null;
        int _pos = -1;

        ObjInVector(TlvObj obj, int pos) {
            _obj = obj;
            _pos = pos;
        }

        public int getPos() {
            return _pos;
        }

        public TlvObj getObj() {
            return _obj;
        }
    }

    protected ObjInVector objInVector(TlvObj obj, int pos) {
        return new ObjInVector(obj, pos);
    }

    public static ObjInVector findTagAndPosInVector(Vector<TlvObj> objects, int tag) {
        return findTagAndPosInVector(objects, tag, 0);
    }

    public static ObjInVector findTagAndPosInVector(Vector<TlvObj> objects, int tag, int startpos) {
        int pos = -1;
        if ((pos = findTagPositionInVector(objects, tag, startpos)) >= 0) {
            // A new Parser supplies the enclosing instance that ObjInVector requires.
            return (new Parser()).objInVector(objects.elementAt(pos), pos);
        }
        return null;
    }

    public static TlvObj findTagInVector(Vector<TlvObj> objects, int tag) {
        return findTagInVector(objects, tag, 0);
    }

    public static TlvObj findTagInVector(Vector<TlvObj> objects, int tag, int startpos) {
        int pos = -1;
        if ((pos = findTagPositionInVector(objects, tag, startpos)) >= 0) {
            return objects.elementAt(pos);
        }
        return null;
    }

    static int fillVector(Vector<TlvObj> objs, byte[] bytes, int pos) throws PinPlusParseErrorException {
        int cpos = pos;
        AbstractObject obj = null;
        byte[] tag = TlvBERHelper.getTag(bytes, cpos);
        cpos += tag.length;
        // A tag must be followed by at least one length byte.
        if (cpos >= bytes.length) {
            throw new PinPlusParseErrorException("Length field missing");
        }
        int lengthFieldLen = TlvBERHelper.getLengthFieldLen(bytes, cpos);
        // A multi-byte length field must fit in the bytes that remain.
        if (lengthFieldLen > (bytes.length - cpos)) {
            throw new PinPlusParseErrorException("Length field too long");
        }
        int len = TlvBERHelper.getLength(bytes, cpos);
        cpos += lengthFieldLen;
        // After the length field, the declared value must fit in what is left: with 5 bytes left,
        // a length of 6 fails.
        if (len < 0 || len > MAX_LENGTH_VALUE || len > (bytes.length - cpos)) {
            throw new PinPlusParseErrorException("Length value too high");
        }
        byte[] val = null;
        // A zero length leaves val null, so a primitive gets a null value and a constructed object
        // gets no children.
        if (len > 0) {
            val = Arrays.copyOfRange(bytes, cpos, cpos + len);
        }
        // Bit 0x20 of the first tag byte marks a constructed object. Its value is parsed as a TLV
        // sequence of its own, with positions relative to the copied val.
        if (TlvBERHelper.isConstructed(tag[0])) {
            Vector<TlvObj> co_objs = null;
            if (val != null) {
                co_objs = new Vector<TlvObj>();
                int pos_co = 0;
                while (pos_co < val.length) {
                    pos_co = fillVector(co_objs, val, pos_co);
                }
            }
            obj = new ConstructedObject(tag, co_objs);
        } else {
            obj = new PrimitiveObject(tag, val);
        }
        objs.add(obj);
        cpos += len;
        // Returns the position where the next object starts.
        return cpos;
    }
}

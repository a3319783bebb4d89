/*
 * Contract shared by TLV objects: tag access, value length and bytes, total encoded length, and
 * serialization.
 */
package com.fenvevo.readerlib.utils.tlv;

public interface TlvObj {

    void setTag(byte tag[]);

    void setTag(int tag);

    byte[] getTag();

    int getTagAsInteger();

    int getValueLength();

    byte[] getValueBytes();

    boolean isPrimitive();

    int getObjectLength();

    byte[] serialize();
}

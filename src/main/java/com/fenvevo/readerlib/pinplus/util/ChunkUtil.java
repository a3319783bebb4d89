/*
 * Splits a byte array into consecutive copies of at most chunkSize bytes, the last possibly
 * shorter; e.g. 10 bytes with size 4 give 4, 4 and 2.
 */
package com.fenvevo.readerlib.pinplus.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChunkUtil {

    public static List<byte[]> chunk(byte[] bytes, int chunkSize) {
        List<byte[]> chunks = new ArrayList<>();
        for (int i = 0; i < bytes.length; i += chunkSize) {
            chunks.add(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + chunkSize)));
        }
        return chunks;
    }
}

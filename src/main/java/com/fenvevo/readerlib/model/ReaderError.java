package com.fenvevo.readerlib.model;

/**
 * An error reported by a reader or its link; the code tells errors apart.
 */
public interface ReaderError {
    int getErrorCode();
}

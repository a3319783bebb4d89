package com.fenvevo.readerlib.mirivo;

import com.mirivo.audioreader.AudioReader;

import java.io.IOException;

/**
 * Makes the AudioReader that AudioReaderWrapper drives.
 */
public interface AudioReaderFactory {
    AudioReader getReader() throws IOException;
}

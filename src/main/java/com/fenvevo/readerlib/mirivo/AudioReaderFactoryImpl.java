/*
 * Supplies AudioReaderWrapper with the SDK's reader for the stored context. Each getReader call
 * asks AudioReaderManager anew and passes its IOException on.
 */
package com.fenvevo.readerlib.mirivo;

import android.content.Context;

import com.mirivo.audioreader.AudioReader;
import com.mirivo.audioreader.AudioReaderManager;

import java.io.IOException;

public class AudioReaderFactoryImpl implements AudioReaderFactory {

    private final Context mContext;

    public AudioReaderFactoryImpl(Context context) {
        mContext = context;
    }

    @Override
    public AudioReader getReader() throws IOException {
        return AudioReaderManager.getReader(mContext);
    }
}

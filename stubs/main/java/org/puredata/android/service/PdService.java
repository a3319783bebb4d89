/*
 * Stand-in for Pure Data's PdService: the bound service that starts and stops the patch's audio
 * in the PdBase stand-in.
 */
package org.puredata.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.puredata.core.PdBase;

import java.io.IOException;

public class PdService extends Service {

    public class PdBinder extends Binder {
        public PdService getService() {
            return PdService.this;
        }
    }

    private int mSampleRate;

    @Override
    public IBinder onBind(Intent intent) {
        return new PdBinder();
    }

    /**
     * Channel counts and buffer size are ignored here, whereas Pure Data's PdService passes them
     * to its audio setup.
     */
    public void initAudio(int sampleRate, int inputChannels, int outputChannels, float bufferSizeMillis) throws IOException {
        if (sampleRate <= 0) {
            throw new IOException("Invalid sample rate " + sampleRate);
        }
        mSampleRate = sampleRate;
    }

    public void startAudio() {
        if (mSampleRate > 0) {
            PdBase.computeAudio(true);
        }
    }

    public void stopAudio() {
        PdBase.computeAudio(false);
    }
}

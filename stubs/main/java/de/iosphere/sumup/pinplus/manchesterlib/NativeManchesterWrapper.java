/*
 * Stand-in for the native Manchester modem: while started, sent messages go out on the stand-in
 * audio jack at the set sample-rate divider, and each message the device answers is handed to the
 * delegate on the jack's line thread.
 */
package de.iosphere.sumup.pinplus.manchesterlib;

import android.content.Context;

import java.io.IOException;

import standin.AudioJack;

public class NativeManchesterWrapper implements AudioJack.Listener {

    public static final int STATUS_OK = 0;
    public static final int STATUS_NOT_STARTED = -1;

    private static NativeManchesterWrapper sInstance;

    private volatile NativeManchesterListener mDelegate;
    private volatile int mSampleRateDivider;
    private volatile boolean mStarted;

    private NativeManchesterWrapper() {
    }

    /** The native modem can't fail to load here, so this never throws. */
    public static synchronized NativeManchesterWrapper getInstance() throws IOException {
        if (sInstance == null) {
            sInstance = new NativeManchesterWrapper();
        }
        return sInstance;
    }

    public void setDelegate(NativeManchesterListener delegate) {
        mDelegate = delegate;
    }

    public void setSampleRateDivider(int divider) {
        mSampleRateDivider = divider;
    }

    /** The audio path choices only matter to real audio hardware. */
    public void setUseOpenSL(boolean useOpenSL) {
    }

    public void setAudioSource(int audioSource) {
    }

    public synchronized void start(Context context) throws IOException {
        if (!mStarted) {
            mStarted = true;
            AudioJack.listen(this);
        }
    }

    public void send(byte[] data) {
        if (mStarted) {
            AudioJack.play(data, mSampleRateDivider);
        }
        NativeManchesterListener delegate = mDelegate;
        if (delegate != null) {
            delegate.onSent(mStarted ? STATUS_OK : STATUS_NOT_STARTED);
        }
    }

    public synchronized void release() {
        mStarted = false;
        AudioJack.unlisten(this);
    }

    @Override
    public void onAnswer(byte[] data) {
        NativeManchesterListener delegate = mDelegate;
        if (delegate != null) {
            delegate.onReceived(STATUS_OK, data);
        }
    }
}

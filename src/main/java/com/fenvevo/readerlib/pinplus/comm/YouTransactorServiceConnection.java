package com.fenvevo.readerlib.pinplus.comm;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.Log;

import com.fenvevo.R;

import java.io.File;
import java.io.IOException;

import org.puredata.android.service.PdService;
import org.puredata.core.PdBase;
import org.puredata.core.utils.IoUtils;

/**
 * This is the way we initialize and bind to the PdService
 *
 */
class YouTransactorServiceConnection implements ServiceConnection {
    /**
     * Captured at construction; the lib is a singleton so this is the same instance init() runs
     * on.
     */
    YouTransactorAndroidLib mYouTransactorAndroidLib = YouTransactorAndroidLib.getInstance();

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i("PdServiceConnection", "onServiceConnected");
        mYouTransactorAndroidLib.mPdService = ((PdService.PdBinder) service).getService();
        // Depends on mContext still being set; a cleanup between bind and connect leaves it null.
        Resources res = mYouTransactorAndroidLib.mContext.getResources();
        File patchFile = null;
        try {
            PdBase.setReceiver(mYouTransactorAndroidLib); // this will receive the infos from PdBase processes
            PdBase.subscribe("message-received"); // the receiveSymbol method from YouTransactorAndroidLib will be called when a symbol is received with this label
            // The patch is extracted to cache only long enough to open it, then deleted in
            // finally.
            patchFile = IoUtils.extractResource(res.openRawResource(R.raw.a), "a.pd", mYouTransactorAndroidLib.mContext.getCacheDir());// extracts the patch from the raw folder as a.pd into the cache folder
            PdBase.openPatch(patchFile);  // loads the patch file
        } catch (IOException e) {
            e.printStackTrace();

            // After this cleanup mPdService is null, so the check below stops the audio setup.
            mYouTransactorAndroidLib.cleanup();
        } finally {
            if (patchFile != null && patchFile.exists()) {
                // Erase the file once we've done what we had to with it
                patchFile.delete();
            }
        }

        if (mYouTransactorAndroidLib.mPdService == null) {
            Log.e("PdServiceConnection", "PdService is null : unable to initialize PdService. Aborting YouTransactor Lib Initialisation (PD is not usable)");
            return; // PdService should not be null ! Aborting
        }

        try {
            // 44100 Hz sample rate; the other arguments are negative to keep the service defaults.
            mYouTransactorAndroidLib.mPdService.initAudio(44100, -1, -1, -1f); // negative values keep the defaults
            mYouTransactorAndroidLib.startAudio(); // to start audio reception
        } catch (Exception e) {
            // any failure while starting audio leaves the lib unusable, so release it
            e.printStackTrace();

            mYouTransactorAndroidLib.cleanup();
        }

        // ------------ Audio is now opened -----------------
        // The call to startAudio will cause the android service to begin processing and passing audio data to pd.
        // Depending on what the pd patch does, it may also cause sound to be generated.
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}

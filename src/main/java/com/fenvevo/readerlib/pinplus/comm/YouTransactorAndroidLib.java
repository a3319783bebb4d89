package com.fenvevo.readerlib.pinplus.comm;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.util.Log;

import com.fenvevo.readerlib.pinplus.comm.exceptions.YTDroppedMessageException;
import com.fenvevo.readerlib.pinplus.comm.exceptions.YTEmptyMessageException;
import com.fenvevo.readerlib.pinplus.comm.exceptions.YTNotInitializedException;

import java.util.ArrayList;
import java.util.List;

import org.puredata.android.service.PdPreferences;
import org.puredata.android.service.PdService;
import org.puredata.core.PdBase;
import org.puredata.core.PdReceiver;

/**
 * In order to use YouTransactorAndroidLib, you should first ensure that your app has android.permission.MODIFY_AUDIO_SETTINGS permission in its AndroidManifest.xml
 *
 *
 * When initialized, YouTransactorAndroidLib will do all the PdBase, PdService, AudioManager initiation
 * stuffs needed to use PureData.
 *
 */
public class YouTransactorAndroidLib implements PdReceiver {
    // Singleton to have only one PdBase and PdService per app
    private static YouTransactorAndroidLib sInstance = null;

    // needed to bind the PdService
    private ServiceConnection mServiceConnection = null;

    /**
     *  Do not set or keep Android Context custom objects held by YouTransactorAndroidLib
     *  (this is the reason why this member is not static)
     *  otherwise you can introduce memory leaks
     *  mContext is set to null in cleanup()
     *  Always properly cleanup YouTransactorAndroidLib when you are done with it in your app
     */
    Context mContext = null;
    PdService mPdService = null;
    AudioManager mAudioManager = null;

    List<ContentObserver> mContentObservers = new ArrayList<ContentObserver>();

    /** contains all the YouTransactorAndroidLibObserver subscribers */
    List<YouTransactorAndroidLibObserver> mYouTransactorAndroidLibObservers = new ArrayList<YouTransactorAndroidLibObserver>();

    /**
     * Init the Android YouTransactor Lib. Responsible for :
     * - getting the AudioManager
     * - creating and binding a PdService
     * - setting a ServiceConnection
     *
     * YouTransactorAndroidLib.init() must be called BEFORE ANY use of the lib.
     * YouTransactorAndroidLib.cleanup() must be called when the lib is not needed anymore
     *
     *
     * @param context
     */
    public void init(Context context) {
        if (context == null) {
            Log.e("YouTransactorAndroidLib", "YouTransactorLib::init Context used to init YouTransactorLib should not be null");
            throw new IllegalArgumentException("Context used to init YouTransactorLib should not be null");
        }
        // Calling init twice unbinds the old service and drops all subscribed observers before
        // rebinding.
        if (mContext != null) {
            // if a context was already existing, cleanup and start from scratch
            cleanup();
        }

        this.mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mServiceConnection = new YouTransactorServiceConnection(); // needed to receive PdService infos

        PdPreferences.initPreferences(context);
        // Binding is asynchronous; mPdService stays null, and sendData returns -400, until
        // onServiceConnected runs.
        context.bindService(new Intent(context, PdService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        // Forces the music stream to full volume on every init, showing the system volume UI.
        setVolume(100, AudioManager.STREAM_MUSIC);
    }

    /**
     * Warning : this is a fire and forget process. Message sent could not be received.
     * Make sure that a jack connector is actually plugged before calling it. If not, malfunction can happen
     *
     * @param byteArray the byte array to send
     * @return the result of PdBase.sendMessage, -500 if no headset is plugged, -400 if the lib is not initialized
     */
    public int sendData(byte[] byteArray) {
        // -400 covers both "init never called" and "service not yet connected".
        if (mPdService == null || mAudioManager == null) {
            return -400;
        }
        if (!mAudioManager.isWiredHeadsetOn()) {
            return -500; // headset is not plugged in, failing as if 'nobody is listening'
        }

        // modulate the given data and send it
        String encodage = YouTransactorUtil.encodeOctal(byteArray); // transforms binary array of bytes in octal characters
        // The label must match the one the Pd patch listens on.
        return PdBase.sendMessage("message-to-encode", encodage);
    }

    public void setVolume(int percentage) {
        setVolume(percentage, AudioManager.STREAM_MUSIC);
    }

    /**
     * Start the audio service
     */
    public void startAudio() throws YTNotInitializedException {
        if (mPdService == null) {
            Log.e("YouTransactorAndroidLib", "YouTransactorLib::startAudio PdService is null, you should call init() first");
            throw new YTNotInitializedException(); // startAudio should not be called if instance was not initiated
        }

        mPdService.startAudio();
    }

    /**
     * Stop the audio service
     */
    public void stopAudio() throws YTNotInitializedException {
        if (mPdService == null) {
            Log.e("YouTransactorAndroidLib", "YouTransactorLib::stopAudio PdService is null, you should call init() first");
            throw new YTNotInitializedException(); // stopAudio should not be called if instance was not initiated
        }

        mPdService.stopAudio();
    }

    /**
     * Reset the audio service
     */
    public void resetAudio() throws YTNotInitializedException {
        // Throws before starting if the lib is not initialized.
        stopAudio();
        startAudio();
    }

    /**
     * Stop the audio service, unbind it, destroy needed object to properly release
     */
    public void cleanup() {
        try {
            stopAudio();
        } catch (YTNotInitializedException e) {
            // PdService is null, there is no audio to stop
            Log.d("YouTransactorAndroidLib", "YouTransactorLib::cleanup Tried to stopAudio before cleanup but PdService was null");
        }

        // Observers are cleared here too, so callers must subscribe again after init, since init
        // on an existing context also goes through cleanup.
        unsubscribeAll();

        if (mContext != null) {
            if (mServiceConnection != null) {
                mContext.unbindService(mServiceConnection);
            }
            for (ContentObserver contentObserver : mContentObservers) {
                mContext.getContentResolver().unregisterContentObserver(contentObserver);
            }
            mContext = null;
        } else {
            Log.d("YouTransactorAndroidLib", "YouTransactorLib::cleanup Tried to unbind PdService, but context was null");
        }

        // Runs even when nothing was initialized.
        PdBase.release();
        mPdService = null;
        mAudioManager = null;
    }

    public String getVersion() {
        return "1.3.3";
    }

    /**
     * Uses mAudioManager directly, so it must only be called after init has set it. Example: 100%
     * of a 15-step maximum gives 15; 50% gives 7, since the division rounds down.
     */
    private void setVolume(int percentage, int typeAudio) {
        int maxVolume = mAudioManager.getStreamMaxVolume(typeAudio);
        int targetVolume = (percentage * maxVolume) / 100;
        mAudioManager.setStreamVolume(typeAudio, (targetVolume > maxVolume ? maxVolume : targetVolume), AudioManager.FLAG_SHOW_UI);
    }

    // ---- Singleton
    public static YouTransactorAndroidLib getInstance() {
        // Not synchronized; the first call should happen on one thread.
        if (sInstance == null) {
            sInstance = new YouTransactorAndroidLib();
        }

        return sInstance;
    }

    public static YouTransactorAndroidLib getInstance(Context context) {
        getInstance().init(context);
        return sInstance;
    }


    public static YouTransactorAndroidLib getInstance(YouTransactorAndroidLibObserver observer) {
        getInstance().subscribe(observer);
        return sInstance;
    }

    /**
     * Subscribes after init, so the observer is kept even when init re-initializes and its
     * cleanup clears the earlier observers.
     */
    public static YouTransactorAndroidLib getInstance(Context context, YouTransactorAndroidLibObserver observer) {
        getInstance().init(context);
        sInstance.subscribe(observer);
        return sInstance;
    }

    public static YouTransactorAndroidLib getInstance(ArrayList<YouTransactorAndroidLibObserver> youTransactorAndroidLibObservers) {
        getInstance().subscribe(youTransactorAndroidLibObservers);
        return sInstance;
    }
    // ---- EOF: Singleton


    // ---- Observers pattern
    public void subscribe(YouTransactorAndroidLibObserver observer) {
        if (observer != null) {
            mYouTransactorAndroidLibObservers.add(observer);
        }
    }


    public void subscribe(List<YouTransactorAndroidLibObserver> observers) {
        if (observers != null) {
            mYouTransactorAndroidLibObservers.addAll(observers);
        }
    }

    public void unsubscribe(YouTransactorAndroidLibObserver observer) {
        // remove() drops only the first occurrence; an observer subscribed twice stays registered
        // once.
        if (observer != null && mYouTransactorAndroidLibObservers.contains(observer)) {
            mYouTransactorAndroidLibObservers.remove(observer);
        }
    }


    public void unsubscribe(List<YouTransactorAndroidLibObserver> observers) {
        if (observers != null) {
            for (YouTransactorAndroidLibObserver observer : observers) {
                unsubscribe(observer);
            }
        }
    }

    public void unsubscribeAll() {
        mYouTransactorAndroidLibObservers.clear();
    }
    // ---- EOF: Observers pattern

    /***** EVENTS: PD PATCH LISTENERS *****/
    public void receiveBang(String source) {
    }

    public void receiveFloat(String source, float x) {
    }

    public void receiveList(String source, Object... args) {
    }

    public void receiveMessage(String source, String symbol, Object... args) {
    }
    /***** EOF: PD PATCH LISTENERS *****/


    /***** EVENTS: PD PATCH RECEIVER -> android (called directly from the Pd Base object)  *****/

    /**
     * Called when a symbol is received. Anything except [0-7]+ (octal regex) is not considered as a valid message and isn't translated
     *
     * @param source the label the symbol was received on
     * @param symbol the received message, or debug info from Pd Patch
     */
    public void receiveSymbol(String source, String symbol) {
        //Process the received message only if headset is plugged in
        if (!mAudioManager.isWiredHeadsetOn()) return;

        // symbols containing "msg" are not processed
        if (symbol.contains("msg")) return;

        // Decoded in groups of four digits; a length not a multiple of 4, or a bad digit, reaches
        // observers as onError rather than onReceive.
        if (symbol.matches("[0-7]+")) {
            try {
                byte[] message = YouTransactorUtil.decodeBase4(symbol);
                for (YouTransactorAndroidLibObserver youTransactorAndroidLibObserver : mYouTransactorAndroidLibObservers) {
                    youTransactorAndroidLibObserver.onReceive(message);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();

                for (YouTransactorAndroidLibObserver youTransactorAndroidLibObserver : mYouTransactorAndroidLibObservers) {
                    youTransactorAndroidLibObserver.onError(e); // Perhaps should return a more specific and nice to read error
                }
            }
        } else {
            Log.e("YouTransactorAndroidLib", "YouTransactor::receiveSymbol : symbol received not matching " + "[0-7]+ " + symbol);
        }

    }

    /**
     * Called when a string is printed by the pure data patch
     *
     * @param symbol the sent message, or debug info from Pd Patch
     */
    public void print(String symbol) {
        // Checked first because this text also contains "msg" and would otherwise fall through to
        // the other branches.
        if (symbol.contains("set_message|sent|msg")) {
            // this message is ignored
            return;
        }

        // Substring matches, so the order of these checks decides which event a mixed string
        // produces.
        if (symbol.contains("ready")) {
            //We can consider the Pure data lib as ready once it started correctly
            for (YouTransactorAndroidLibObserver youTransactorAndroidLibObserver : mYouTransactorAndroidLibObservers) {
                youTransactorAndroidLibObserver.onLibReady();
            }
        } else if (symbol.contains("drop message")) {

            if (mAudioManager.isWiredHeadsetOn()) {
                for (YouTransactorAndroidLibObserver youTransactorAndroidLibObserver : mYouTransactorAndroidLibObservers) {
                    youTransactorAndroidLibObserver.onError(new YTDroppedMessageException());
                }
            }

        } else if (symbol.contains("empty message")) {

            if (mAudioManager.isWiredHeadsetOn()) {
                for (YouTransactorAndroidLibObserver youTransactorAndroidLibObserver : mYouTransactorAndroidLibObservers) {
                    youTransactorAndroidLibObserver.onError(new YTEmptyMessageException());
                }
            }
        } else if (symbol.matches("[0-7]+")) {

            // A plain octal print is reported as the echo of a sent message, not as received data.
            for (YouTransactorAndroidLibObserver youTransactorAndroidLibObserver : mYouTransactorAndroidLibObservers) {
                youTransactorAndroidLibObserver.onMessageSent(symbol);
            }
        }
    }
    /***** EOF: EVENTS: PD PATCH RECEIVER -> android *****/
}

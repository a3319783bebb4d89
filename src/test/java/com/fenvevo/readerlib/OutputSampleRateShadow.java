package com.fenvevo.readerlib;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's audio output rate, which Robolectric leaves at 0: a phone's 44.1 kHz.
 */
@Implements(AudioTrack.class)
public class OutputSampleRateShadow extends ShadowAudioTrack {

    @Implementation
    protected static int getNativeOutputSampleRate(int streamType) {
        return 44100;
    }
}

/*
 * Stand-in for the Mirivo SDK's AudioReaderPlayer: instead of modulating sound, it plays the bytes
 * and the wake tone onto the stand-in audio jack (standin.AudioJack) while started.
 */
package com.mirivo.audioreader;

import android.content.Context;

import standin.AudioJack;

public class AudioReaderPlayer {

	private volatile boolean mStarted;

	public AudioReaderPlayer(Context context, int baudRate, int volume) {
	}

	public void start() {
		mStarted = true;
	}

	public void stop() {
		mStarted = false;
	}

	public void playBytes(byte[] data) {
		if (mStarted) {
			AudioJack.play(data, 0);
		}
	}

	public void playTone(int frequency, int amplitude, int durationMs) {
		if (mStarted) {
			AudioJack.playTone();
		}
	}

	/** Bytes go out on the jack at once, so nothing is left to flush. */
	public void flush() {
	}
}

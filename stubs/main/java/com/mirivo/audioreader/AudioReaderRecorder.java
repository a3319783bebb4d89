/*
 * Stand-in for the Mirivo SDK's AudioReaderRecorder: instead of demodulating sound, it takes the
 * frames the device answers on the stand-in audio jack and hands each to its listener as int
 * values 0..255, on the jack's line thread.
 */
package com.mirivo.audioreader;

import standin.AudioJack;

public class AudioReaderRecorder implements AudioJack.Listener {

	public interface RecorderListener {
		boolean onPacketReceived(int index, int[] buffer, int offset, int length);

		void onDataReceiving(int iteration);
	}

	private final RecorderListener mListener;
	private volatile boolean mActive;
	private int mIndex;

	public AudioReaderRecorder(RecorderListener listener) {
		mListener = listener;
	}

	/** Frames arrive whole here, so the end length needs no handling. */
	public void setEndLength(int length) {
	}

	public void start() {
		mActive = true;
		AudioJack.listen(this);
	}

	public void stop() {
		mActive = false;
		AudioJack.unlisten(this);
	}

	public boolean isActive() {
		return mActive;
	}

	@Override
	public void onAnswer(byte[] data) {
		int[] buffer = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			buffer[i] = data[i] & 0xFF;
		}
		mListener.onDataReceiving(mIndex);
		mListener.onPacketReceived(mIndex++, buffer, 0, buffer.length);
	}
}

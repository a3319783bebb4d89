/*
 * Tracks whether a four-pole plug with a microphone is in the headset jack by listening for
 * ACTION_HEADSET_PLUG broadcasts, keeping the result in a flag and passing each change to an
 * optional listener. The constructor registers at once; stop unregisters, and finalize does so if
 * stop was never called.
 */
package com.fenvevo.readerlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class AudioPlugStateManager {

	private BroadcastReceiver mReceiver;
	private Context mContext;
	private ConnectionStateChangeListener mListener;
	private boolean mIsTrrsConnected = false;

	public AudioPlugStateManager(Context context, ConnectionStateChangeListener listener) {
		mContext = context;
		mListener = listener;
		start();
	}

	public boolean isTrrsConnected() {
		return mIsTrrsConnected;
	}

	public void start() {
		// Repeated start calls must not register a second receiver.
		if (mReceiver != null) {
			return;
		}

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A plug counts as connected only when both extras are 1: headphones without a
				// microphone report state 1 and microphone 0, which gives false.
				boolean state = intent.getExtras().getInt("state", 0) == 1;
				boolean microphone = intent.getExtras().getInt("microphone", 0) == 1;

				mIsTrrsConnected = state && microphone;

				if (mListener != null) {
					mListener.onStateChanged(mIsTrrsConnected);
				}
			}
		};

		Intent stickyIntent = mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		// The returned sticky intent holds the last plug broadcast, so the flag is correct as soon
		// as start returns, before any onReceive runs, and the listener is not called for it here.
		if (stickyIntent != null) {
			boolean state = stickyIntent.getExtras().getInt("state", 0) == 1;
			boolean microphone = stickyIntent.getExtras().getInt("microphone", 0) == 1;
			mIsTrrsConnected = state && microphone;
		}
	}

	public void stop() {
		mContext.unregisterReceiver(mReceiver);
		mReceiver = null;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			if (mReceiver != null) {
				this.stop();
			}
		} finally {
			super.finalize();
		}
	}

	public interface ConnectionStateChangeListener {
		public void onStateChanged(boolean isTrrsConnected);
	}
}

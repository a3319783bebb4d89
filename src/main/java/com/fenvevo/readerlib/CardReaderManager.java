/*
 * Holds one process-wide manager that owns the current card reader device, an optional Otto event
 * bus and an optional headset plug listener. Init must run before getInstance returns anything. A
 * PIN+ device is attached synchronously. A Mirivo device is found by a background detection whose
 * result arrives through deviceAttached, which stores the device and notifies the attach listener.
 * Devices reach the app context and the bus through the manager, and logToBackend moves to the
 * main thread before posting.
 */
package com.fenvevo.readerlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.mirivo.MirivoReaderDetector;
import com.fenvevo.readerlib.model.BackendLogEvent;
import com.fenvevo.readerlib.model.ReaderParameters;

public class CardReaderManager {

	private static CardReaderManager sInstance = null;

	private Context mContext;
	private final Bus mEventBus;
	private BroadcastReceiver mReceiver = null;

	private OnTrrsStateChangeListener mOnTrrsStateChangeListener = null;
	private CardReaderDevice mCardReaderDevice;
	private OnDeviceAttachedListener mDeviceAttachedListener;

	public CardReaderDevice getDevice() {
		return mCardReaderDevice;
	}

	public void stopDevice() {
		if (mCardReaderDevice != null) {
			mCardReaderDevice.stop();
			mCardReaderDevice = null;
		}
    }

    public void setOnDeviceAttachedListener(OnDeviceAttachedListener deviceAttachedListener) {
		mDeviceAttachedListener = deviceAttachedListener;
	}

    public interface OnDeviceAttachedListener {
        public void onDeviceAttached(CardReaderDevice device);
    }

    public static void Init (Context context, Bus bus)
	{
		// Later Init calls are ignored while an instance exists, even with a different context or
		// bus; destroy must run first to replace it.
		if (sInstance == null) {
			sInstance = new CardReaderManager(context,bus);
		}
	}

	public static void Init (Context context)
	{
		Init(context,null);
	}

	public static CardReaderManager getInstance()
	{
		return sInstance;
	}

	public static void destroy()
	{
		if (sInstance != null) {
			// Clearing the listener unregisters the plug receiver before the instance is dropped;
			// the attached device is not stopped here.
			sInstance.setOnTrrsStateChangeListener(null);
			sInstance = null;
		}
	}

	private CardReaderManager (Context context,Bus bus) {
		mContext = context;
		mEventBus = bus;
		// The bus is null when the one-argument Init was used, so registration is skipped.
		if (mEventBus!=null){
			mEventBus.register(this);
		}
	}

	public Bus getEventBus(){
		return mEventBus;
	}

	public void setOnTrrsStateChangeListener (OnTrrsStateChangeListener listener)
	{
		mOnTrrsStateChangeListener = listener;
		// The receiver is registered on the first non-null listener and unregistered when null is
		// set. Swapping one listener for another keeps the same receiver, which reads the field
		// each time a broadcast arrives.
		if (mReceiver == null && mOnTrrsStateChangeListener != null) {
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					boolean state = (intent.getExtras().getInt("state", 0) == 1);
					boolean microphone = (intent.getExtras().getInt("microphone", 0) == 1);
					if (mOnTrrsStateChangeListener != null)
						mOnTrrsStateChangeListener.onTrrs_StateChanged(state && microphone);
				}
			};

			mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		} else if (mReceiver != null && mOnTrrsStateChangeListener == null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	public OnTrrsStateChangeListener getOnTrrsStateChangeListener() {
		return mOnTrrsStateChangeListener;
	}

	public interface OnTrrsStateChangeListener {
		public void onTrrs_StateChanged(boolean connected);
	}

	public Context getContext() {
		return mContext;
	}

    public void attachPinPlusDevice(ReaderParameters parameters){

        // Replaces the current device directly; unlike attachMirivoDevice, this path does not call
        // the attach listener.
        mCardReaderDevice = new PinPlusReaderDevice(this,CardReaderDevice.DeviceId.ID_PINPLUS,parameters);
        mCardReaderDevice.setDeviceName("PIN+");
        ((PinPlusReaderDevice)mCardReaderDevice).attachDevice();

    }

    public void attachMirivoDevice(){
        class DeviceConnectionThread extends AsyncTask<Void,Void,CardReaderDevice>{

			@Override
			protected CardReaderDevice doInBackground(Void... voids) {
				// Detection runs in doInBackground, off the main thread; onPostExecute then hands
				// the result to deviceAttached on the main thread.
				MirivoReaderDetector detector = new MirivoReaderDetector(CardReaderManager.this.getContext(),CardReaderManager.this);
				return detector.getConnectedDevice();
			}

			@Override
			protected void onPostExecute(CardReaderDevice cardReaderDevice) {
				deviceAttached(cardReaderDevice);
			}
		}
		new DeviceConnectionThread().execute();
    }

	public void deviceAttached(CardReaderDevice device)
	{
		// A detection that finishes after destroy is dropped here, so no device is stored on a
		// discarded manager.
		if (sInstance==null) return;
		mCardReaderDevice = device;
		mDeviceAttachedListener.onDeviceAttached(device);
	}

	public void logToBackend(final BackendLogEvent event) {
		// Otto buses using the default main-thread enforcer reject posts from other threads, so
		// posts from workers are moved onto the main looper. This needs a bus given to Init.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			getEventBus().post(event);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					getEventBus().post(event);
				}
			});
		}
	}

}

/*
 * Powers on the audio reader through the wrapper, reads its identification, and builds a chip
 * reader device from the name, version, serial number and battery level. getConnectedDevice
 * returns null when no pattern matches, when an IOException or ArrayIndexOutOfBoundsException is
 * caught, or when powering off fails. For the array index failure, sendExceptionToLogger reports
 * the wrapper's last sent and received data and retry count. It runs before the finally block
 * closes the wrapper, so it still reads the reader from the failing exchange.
 */
package com.fenvevo.readerlib.mirivo;

import android.content.Context;

import com.mirivo.audioreader.AudioReader;
import com.mirivo.audioreader.AudioReaderException;
import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.MirivoEmvChipReaderDevice;
import com.fenvevo.readerlib.Devices.MirivoTRRSChipReaderDevice;
import com.fenvevo.readerlib.model.BackendLogEvent;
import com.fenvevo.readerlib.utils.HexUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detects an attached Mirivo audio reader by its identification name and always powers off and
 * closes the reader before returning.
 */
public class MirivoReaderDetector {
    /**
     * String.matches must match the whole name, so the leading and trailing ".*" let the tag
     * appear anywhere; for example, "XX-SCR-2" matches SCR_REGEX.
     */
    public static final String MSR_REGEX = ".*MSR.*";
    public static final String SCR_REGEX = ".*SCR.*";
    public static final String EMV_REGEX = ".*EMV.*";
    private final AudioReaderWrapper mAudioReaderWrapper;
    private final CardReaderManager mManager;

    public MirivoReaderDetector(final Context context, final CardReaderManager manager) {
        this(manager, new AudioReaderWrapper(new AudioReaderFactoryImpl(context)));
    }

    /**
     * Takes the wrapper from the caller instead of building one from a context.
     */
    protected MirivoReaderDetector(final CardReaderManager manager, final AudioReaderWrapper audioReaderWrapper) {
        this.mAudioReaderWrapper = audioReaderWrapper;
        this.mManager = manager;
    }

    public CardReaderDevice getConnectedDevice() {
        CardReaderDevice device = null;
        try {
            // Skips powerOn when the reader is already on; the wrapper would also ignore a
            // repeated powerOn.
            if (!mAudioReaderWrapper.isPoweredOn()) mAudioReaderWrapper.powerOn();

            // The reader type is derived from the identification name
            AudioReader.Identification identification = mAudioReaderWrapper.getIdent();
            final String name = identification.name;
            // Order decides ties: a name containing both MSR and EMV is rejected, and one
            // containing SCR and EMV becomes a TRRS device. A name matching none leaves device
            // null, so the setup below is skipped.
            if (name.matches(MSR_REGEX)) {
                // Thrown as an IOException so that the catch below logs it and returns null.
                throw new IOException("MSR is not supported anymore");
            } else if (name.matches(SCR_REGEX)) {
                device = new MirivoTRRSChipReaderDevice(mManager);
            } else if (name.matches(EMV_REGEX)) {
                device = new MirivoEmvChipReaderDevice(mManager);
            }

            if (device != null) {
                device.setDeviceName(identification.name);
                device.setDeviceVersion(identification.version);
                device.setSerialNumber(mAudioReaderWrapper.getSerialNumber());
                try {
                    // The battery is read twice, once for the null check and once for the level. A
                    // reader status error sets BATTERY_READ_UNSUPPORTED and keeps the device.
                    AudioReader.Battery battery = mAudioReaderWrapper.getBattery();
                    if (battery != null) {
                        device.setBatteryLevel(mAudioReaderWrapper.getBattery().level);
                    }
                } catch (AudioReaderException e) {
                    device.setBatteryLevel(CardReaderDevice.BATTERY_READ_UNSUPPORTED);
                }
            }
        } catch (IOException e) {
            Log.e("IOException during MirivoReaderDetection. Failed to detect Mirivo reader", e);
            device = null;
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e("ArrayIndexOutOfBoundsException during MirivoReaderDetection. Fatal error in Mirivo Reader Library");
            sendExceptionToLogger(e);
            device = null;
        } finally {
            try {
                // A failure here discards even a device that was fully detected.
                if (mAudioReaderWrapper.isPoweredOn()) mAudioReaderWrapper.powerOff();
            } catch (Exception e){
                Log.e("In finally: Exception while powering off Mirivo reader.", e);
                device = null;
            }

            // Runs even when powerOff threw. It drops the reader, so the next detection gets a new
            // one from the factory.
            mAudioReaderWrapper.close();
        }

        return device;
    }

    /**
     * Failures while reading the wrapper data or building the JSON are only logged, so reporting
     * cannot change the detection result.
     */
    private void sendExceptionToLogger(Exception e) {
        try {
            JSONObject exceptionDetails = new JSONObject();

            exceptionDetails.put("type", e.getClass().getCanonicalName());
            exceptionDetails.put("message", e.getMessage());
            exceptionDetails.put("lastSentData", HexUtils.nullSafeBsToString(mAudioReaderWrapper.getLastSentData(), false));
            exceptionDetails.put("lastRecvData", HexUtils.nullSafeBsToString(mAudioReaderWrapper.getLastRecvData(), false));
            exceptionDetails.put("lastRetries", mAudioReaderWrapper.getLastRetries());

            JSONObject details = new JSONObject();
            details.put("chipsig_exception", exceptionDetails);
            CardReaderManager.getInstance().logToBackend(new BackendLogEvent(details));
        } catch (IOException | JSONException e1) {
            Log.e("Exception while analysing exception", e1);
        }
    }
}

package com.fenvevo.readerlib.mirivo;

import android.util.Base64;

import com.mirivo.audioreader.AudioReader;
import com.mirivo.audioreader.AudioReaderException;
import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.model.ChipSigReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Synchronized wrapper around one lazily created AudioReader that tracks power and protected-mode
 * state.
 */
public class AudioReaderWrapper {
    private AudioReader mAudioReader;
    private AudioReaderFactory mAudioReaderFactory;
    private volatile boolean mPoweredOn = false;
    private boolean mProtectedMode = false;

    public AudioReaderWrapper(AudioReaderFactory audioReaderFactory) {
        mAudioReaderFactory = audioReaderFactory;
    }

    private AudioReader getAudioReader() throws IOException {
        //Lazy
        if (mAudioReader == null) {
            try {
                mAudioReader = mAudioReaderFactory.getReader();
            } catch (IOException e) {
                Log.e("Exception getting new AudioReader: ", e);
                throw e;
            }
        }
        return mAudioReader;
    }

    public synchronized byte[] enterProtectedMode() throws AudioReaderException, IOException {
        byte[] deviceInfo = getAudioReader().enterProtectedMode();
        // Set only after the call returns, so a failed entry leaves the flag false.
        mProtectedMode = true;
        return deviceInfo;
    }

    public synchronized AudioReader.Battery getBattery() throws AudioReaderException, IOException {
        return getAudioReader().getBattery();
    }

    public synchronized AudioReader.Identification getIdent() throws AudioReaderException, IOException {
        return getAudioReader().getIdent();
    }

    public synchronized String getSerialNumber() throws IOException {
        return getAudioReader().getSerialNumber();
    }

    /**
     * @return the data that was last sent to the reader
     */
    public synchronized byte[] getLastSentData() throws IOException {
        return getAudioReader().getLastSentData();
    }

    /**
     * @return the last data that was received from the reader
     */
    public synchronized byte[] getLastRecvData() throws IOException {
        return getAudioReader().getLastRecvData();
    }

    /**
     * @return number of retries of the last exchange with the reader
     */
    public synchronized int getLastRetries() throws IOException {
        return getAudioReader().getLastRetries();
    }

    public synchronized void powerOff() throws IOException {
        try {
            // Protected mode is cleared even when the reader is already off.
            mProtectedMode = false;
            if (mPoweredOn) {
                // The flag is cleared before the call, so a failing powerOff is not retried on a
                // later call.
                mPoweredOn = false;
                getAudioReader().powerOff();
            }
        } catch (IOException ex) {
            // Drop the reader when powering off fails
            close();
            throw ex;
        }
    }

    public synchronized void powerOn() throws IOException {
        // Repeated calls are no-ops. The flag is set only once powerOn has succeeded.
        if (!mPoweredOn) {
            getAudioReader().powerOn();
            mPoweredOn = true;
        }
    }

    public synchronized List<ReaderResponse> processMessages(List<String> requests) {
        List<ReaderResponse> responses = new ArrayList<ReaderResponse>();

        // Responses keep request order, one per request. A failure gives a response with an error,
        // not an exception, so later requests still run.
        for (String request : requests) {
            // Requests are Base64 without line breaks.
            byte[] payloadData = Base64.decode(request, Base64.NO_WRAP);
            byte[] responseData = null;
            int errorCode = 0;

            try {
                // The reader is made here, so a failure to make it is an error response like any
                // other IO failure.
                responseData = getAudioReader().processMessage(payloadData);
            } catch (AudioReaderException exception) {
                Log.e(exception.toString());
                errorCode = exception.getStatusCode();
            } catch (IOException exception) {
                Log.e(exception.toString());
                // Status 1 marks an IO failure, so it cannot be told apart from a reader status of
                // 1.
                errorCode = 1;
            }

            ReaderResponse response;
            if (errorCode == 0) {
                response = new ReaderResponse(responseData);
            } else {
                // The error carries the status code, or 1 for an IO failure. The response data
                // stays null because the exchange threw.
                response = new ReaderResponse(responseData, new ChipSigReaderError(errorCode));
            }
            responses.add(response);
        }

        return responses;
    }

    public synchronized AudioReader.CardResetResponse waitForCardAndEMVReset(int timeoutSeconds) throws AudioReaderException, IOException {
        return getAudioReader().waitForCardAndEMVReset(timeoutSeconds);
    }

    public synchronized void close() {
        mPoweredOn = false;
        mProtectedMode = false;
        // With no current reader there is nothing to close.
        if (mAudioReader != null) {
            mAudioReader.close();
        }
        mAudioReader = null;
    }

    /**
     * Not synchronized, so it does not wait for a powerOn or powerOff in progress; the flag is
     * volatile, so it reads the last value set.
     */
    public boolean isPoweredOn() {
        return mPoweredOn;
    }

    public boolean isProtectedMode() {
        return mProtectedMode;
    }
}

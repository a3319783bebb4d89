/*
 * Drives a Mirivo audio-jack EMV reader. Public calls turn into commands for the worker, but only
 * while the headset jack holds a four-pole plug and the device is started. The worker first checks
 * that the reader answers power-on and reports onReady. It then runs commands in arrival order and
 * reports each result to the listener. Stopping queues a StopReader command, and the worker's
 * three-argument error report clears the queue and queues one too, so the worker powers off,
 * closes the reader and reports onStopped.
 */
package com.fenvevo.readerlib.Devices;

import android.content.Context;
import android.os.SystemClock;

import com.mirivo.audioreader.AudioReader;
import com.mirivo.audioreader.AudioReaderException;
import com.mirivo.audioreader.AudioReaderManager;
import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.ChipSigReaderError;
import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Mirivo audio-jack EMV reader driven by a single worker thread fed through a command queue.
 */
public class MirivoEmvChipReaderDevice extends AbstractMirivoReaderDevice {

    private TRRSReaderThread mReaderThread = null;
    /**
     * Made fresh for each new worker, so commands left over from an earlier run are not seen by
     * the next one.
     */
    private LinkedBlockingQueue<TRRSReaderThread.ReaderCommand> mMessageQueue = null;

    public MirivoEmvChipReaderDevice(CardReaderManager manager){
        super(manager,DeviceId.ID_MIRIVO_EMV);
    }

    protected boolean startReaderThread() {
        // Returns false while a worker is alive or when no four-pole microphone plug is present,
        // so start leaves the state unchanged.
        if (mReaderThread != null && mReaderThread.isAlive()) return false;
        if (mAudioPlugStateManager.isTrrsConnected()) {
            mMessageQueue = new LinkedBlockingQueue<>();
            mReaderThread = new TRRSReaderThread(getContext(),mMessageQueue,this,mListener);
            mReaderThread.start();
            return true;
        }
        return false;
    }

    protected boolean stopReaderThread() {
        TRRSReaderThread thread = mReaderThread;
        if (thread != null) {
            // Shutdown is queued like any command so it runs after earlier ones; the worker powers
            // off and closes the reader. Queued directly, so it arrives whatever the plug state.
            mMessageQueue.add(new TRRSReaderThread.ReaderCommand(ReaderCommandType.StopReader));
            // Dropping the reference lets startReaderThread create a new worker before the old one
            // has finished its shutdown.
            mReaderThread = null;
            return true;
        }
        return false;
    }

    private boolean sendReaderCommand(TRRSReaderThread.ReaderCommand command){
        try {
            // Commands are queued only while ready; otherwise the error goes to the listener and
            // the method still returns true, so false means only that put was interrupted. The
            // queue has no bound, so put never waits for space.
            if (this.isReady()) {
                mMessageQueue.put(command);
            } else {
                onCardReaderError(new ChipSigReaderError(1));
            }
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    public boolean isReady(){
        // Both checks are needed: the plug can be pulled while started, and a plug alone does not
        // mean a worker is running.
        if (mAudioPlugStateManager.isTrrsConnected() && mReaderState == ReaderState.STATE_STARTED)
        {
            return true;
        }
        return false;
    }

    public boolean processMessage(List<String> messages) {
        return sendReaderCommand(new TRRSReaderThread.ReaderCommand(ReaderCommandType.ProcessMessage, messages));
    }

    public boolean enterProtectedMode() {
        return sendReaderCommand(new TRRSReaderThread.ReaderCommand(ReaderCommandType.EnterProtectedMode, null));
    }

    public void waitForCard() {
        this.sendReaderCommand(new TRRSReaderThread.ReaderCommand(ReaderCommandType.WaitForCard));
    }

    public static class TRRSReaderThread extends BaseReaderThread {
        private Context mContext;
        private LinkedBlockingQueue<ReaderCommand> mMessageQueue;
        private MirivoEmvChipReaderDevice mDevice;

        /**
         * Timing for waitForDeviceReady: a 2.5 s overall deadline, with 250 ms pauses between
         * attempts.
         */
        private final static int TIMEOUT_DEVICE_READY_MS = 2500;
        private final static int POLL_INTERVAL_DEVICE_READY_MS = 250;

        static class ReaderCommand {
            private final ReaderCommandType mType;
            private final List<String> mPayLoad;

            ReaderCommandType getType() {
                return mType;
            }

            ReaderCommand(ReaderCommandType type) {
                mType = type;
                mPayLoad = null;
            }

            ReaderCommand(ReaderCommandType type, List<String> payload) {
                mType = type;
                mPayLoad = payload;
            }

            List<String> getPayLoad() {
                return mPayLoad;
            }

            @Override
            public String toString() {
                return "ReaderCommand{" +
                        "mPayLoad=" + mPayLoad +
                        ", mType=" + mType +
                        '}';
            }
        }

        public TRRSReaderThread(Context context, LinkedBlockingQueue<ReaderCommand> messageQueue, MirivoEmvChipReaderDevice device, CardReaderDevice.OnCardReaderListener listener)
        {
            super(listener);
            mContext = context;
            mMessageQueue = messageQueue;
            mDevice = device;
        }

        public void run(){
            // Only a StopReader command clears this flag, so the loop keeps taking commands until
            // one arrives.
            boolean waitForMessage = true;

            if (mCardReaderListener != null) {
                mCardReaderListener.onStarted(mDevice);
            }

            // If the reader never answers power-on, the error is reported and the command loop is
            // skipped, going straight to onStopped.
            if (!waitForDeviceReady()) {
                this.sendError(mDevice, new ChipSigReaderError(1));
            } else {
                if (mCardReaderListener != null) {
                    mCardReaderListener.onReady(mDevice);
                }

                while(waitForMessage) {
                    try {
                        // Blocks until a command arrives, so commands run one at a time in the
                        // order they were queued.
                        ReaderCommand command = mMessageQueue.take();
                        switch (command.getType()) {
                            case WaitForCard:
                                sendWaitForCard(command);
                                break;
                            case EnterProtectedMode:
                                sendEnterProtectedMode();
                                break;
                            case ProcessMessage:
                                sendProcessMessages(command);
                                break;
                            case StopReader:
                                waitForMessage = false;
                                // Shuts the reader down on this thread, where every other reader
                                // call in the loop is made, before onStopped is reported.
                                mDevice.getAudioReaderWrapper().powerOff();
                                mDevice.getAudioReaderWrapper().close();
                                break;
                        }
                    } catch (Exception e) {
                        // Any exception from a command, including an interrupted take, is reported
                        // as error code 1 instead of ending the thread.
                        sendError(mDevice, new ChipSigReaderError(1));
                    }
                }
            }
            if (mCardReaderListener != null) {
                mCardReaderListener.onStopped(mDevice);
            }
        }

        @Override
        protected void sendError(CardReaderDevice device, ReaderError e, List<ReaderResponse> responses) {
            // Runs on the worker thread. Pending commands are discarded, then stopReaderThread
            // queues a StopReader, so the loop ends at its next take. Clearing must come first, or
            // it would discard the StopReader just queued.
            mMessageQueue.clear();
            mDevice.stopReaderThread();
            super.sendError(device, e, responses);
        }

        private void sendWaitForCard(ReaderCommand command){
            try {
                AudioReader.CardResetResponse response = mDevice.getAudioReaderWrapper().waitForCardAndEMVReset(100);
                if (mCardReaderListener != null) {
                    // The result code is passed to the listener as it is; reader failures go to
                    // the error path, with the reader's own status code when it has one.
                    mCardReaderListener.onWaitingForCardResultMirivo(mDevice,response.result);
                }
            } catch (AudioReaderException e) {
                Log.e("AudioReaderException: ", e);
                sendError(mDevice, new ChipSigReaderError(e.getStatusCode()));
            } catch(IOException e){
                Log.e("IOException: ",e);
                sendError(mDevice, new ChipSigReaderError(1));
            }
        }

        private void sendEnterProtectedMode(){
            try {
                // Power-on and protected-mode entry are each skipped when already in effect, so a
                // repeated command only logs warnings and does not call the listener again.
                if (!mDevice.getAudioReaderWrapper().isPoweredOn()) {
                    mDevice.getAudioReaderWrapper().powerOn();
                } else {
                    Log.w("audioReader is already in powered on");
                }
                if (!mDevice.getAudioReaderWrapper().isProtectedMode()) {
                    byte result[] = mDevice.getAudioReaderWrapper().enterProtectedMode();
                    if (mCardReaderListener != null) {
                        mCardReaderListener.onEnteredProtectedMode(mDevice, new ReaderResponse(result));
                    }
                } else {
                    Log.w("AudioReader is already in protected mode");
                }
            } catch (AudioReaderException e) {
                sendError(mDevice, new ChipSigReaderError(e.getStatusCode()));
            } catch(IOException e){
                sendError(mDevice, new ChipSigReaderError(1));
            }
        }

        private void sendProcessMessages(ReaderCommand command){
            // No exceptions are caught here; anything thrown reaches the catch in run.
            List<ReaderResponse> readerResponses = mDevice.getAudioReaderWrapper().processMessages(command.getPayLoad());
            if (mCardReaderListener != null) {
                mCardReaderListener.onProcessedMessage(mDevice,readerResponses);
            }
        }

        private boolean isAudioReaderDeviceConnected() {
            AudioReader audioReader = null;
            try {
                // Opens a fresh reader and tries power-on; a throw from getReader or powerOn
                // counts as not connected. Whenever a reader was obtained, it is powered off and
                // closed again, even on success.
                audioReader = AudioReaderManager.getReader(mContext);
                audioReader.powerOn();
                return true;
            } catch (Exception e) {
                Log.e("Exception during powerOn()", e);
            } finally {
                if (audioReader != null) {
                    try {
                        audioReader.powerOff();
                    } catch (Exception e) {
                        Log.e("Exception during powerOff()", e);
                    }
                    audioReader.close();
                    // This sleep makes every attempt take at least 2.5 s, which equals the whole
                    // deadline in waitForDeviceReady.
                    SystemClock.sleep(2500);
                }
            }
            return false;
        }

        // Retries the connection test until it succeeds or the timeout has passed.
        private boolean waitForDeviceReady() {
            // Trace: the first attempt alone sleeps 2,500 ms, which reaches the 2,500 ms deadline,
            // so after a failed first attempt the loop condition is normally already false and
            // false is returned.
            final long timeout = System.currentTimeMillis() + TIMEOUT_DEVICE_READY_MS;
            boolean deviceConnected = isAudioReaderDeviceConnected();
            while (!deviceConnected && System.currentTimeMillis() < timeout) {
                SystemClock.sleep(POLL_INTERVAL_DEVICE_READY_MS);
                deviceConnected = isAudioReaderDeviceConnected();
            }
            return deviceConnected;
        }
    }
}

/*
 * Drives a chip card reader plugged into the headset (TRRS) jack through a dedicated worker thread
 * that owns all hardware access. Public calls such as readCard() and updateFirmware() wrap a
 * command type in a ReaderCommand and put it on a blocking queue. The worker takes commands one at
 * a time and reports results, progress and errors to the listener. startReaderThread() creates a
 * fresh queue and worker for each run, and stopReaderThread() ends the worker by queueing
 * StopReader. The volatile isReaderStopping flag is shared between caller and worker so that a
 * card read finishing during shutdown is turned into error 2.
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
import com.fenvevo.readerlib.model.UpdateMirivoFirmwareInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Mirivo chip reader (connected using TRRS connector)
 */
public class MirivoTRRSChipReaderDevice extends AbstractMirivoReaderDevice {

    /**
     * Worker of the current run; nulled by stopReaderThread() so that a later start can create a
     * new one even before the old worker has finished.
     */
    private TRRSReaderThread mReaderThread = null;

    /**
     * Shared between callers (producers) and the worker (consumer); replaced on every start, so
     * each worker only drains its own queue.
     */
    private LinkedBlockingQueue<ReaderCommand> mMessageQueue = null;

    // Set once the reader is being stopped; late card reads are then reported as errors
    private volatile boolean isReaderStopping;

    /**
     * Read-only view over the reader library's card result; every getter reads straight through to
     * the wrapped object.
     */
    public static class MirivoTRRSChipReaderCardInfo implements CardInfo {
        private static final int ELV_CARD_NUMBER_LENGTH = 19;

        private AudioReader.FinancialCard mCardInfo;

        protected MirivoTRRSChipReaderCardInfo(AudioReader.FinancialCard cardInfo) {
            mCardInfo = cardInfo;
        }

        public String getCard() {
            return mCardInfo.number;
        }

        public String getHolder() {
            return mCardInfo.holder;
        }

        public int getMonth() {
            return mCardInfo.month;
        }

        public int getYear() {
            return mCardInfo.year;
        }

        public byte[] getData() {
            return mCardInfo.data;
        }

        public boolean isEncrypted() {
            return true;
        }

        /**
         * A card number of exactly 19 characters is classified as ELV, e.g. a 19-digit number
         * gives true and a 16-digit one false; a null number would throw here.
         */
        public boolean isELV() {
            if (getCard().length() == ELV_CARD_NUMBER_LENGTH) {
                return true;
            }
            return false;
        }
    }

    /**
     * Immutable queue message; the firmware information is null except for commands built with the
     * two-argument constructor, used for UpdateFirmware.
     */
    private static class ReaderCommand {
        private final ReaderCommandType mType;

        private final AudioReader.FirmwareInformation mFirmwareInformation;

        ReaderCommand(ReaderCommandType type) {
            mType = type;
            mFirmwareInformation = null;
        }

        ReaderCommand(ReaderCommandType type, AudioReader.FirmwareInformation information) {
            mType = type;
            mFirmwareInformation = information;
        }

        public ReaderCommandType getType() {
            return mType;
        }

        public AudioReader.FirmwareInformation getFirmwareInformation() {
            return mFirmwareInformation;
        }

        @Override
        public String toString() {
            return "ReaderCommand{" + "mType=" + mType + ", mFirmwareInformation="
                    + mFirmwareInformation + '}';
        }
    }

    public MirivoTRRSChipReaderDevice(CardReaderManager readerManager) {
        super(readerManager, DeviceId.ID_MIRIVO_CHIP);
    }

    /**
     * Returns true only when it actually launched a worker: there must be no live worker and the
     * TRRS plug must be connected, otherwise nothing changes and false is returned.
     */
    @Override
    protected boolean startReaderThread() {
        if (mReaderThread == null || !mReaderThread.isAlive()) {

            if (!mAudioPlugStateManager.isTrrsConnected()) {
                return false;
            }

            // A new queue per run means commands left in a previous run's queue are never seen by
            // the new worker.
            mMessageQueue = new LinkedBlockingQueue<>();

            isReaderStopping = false;
            mReaderThread = new TRRSReaderThread(getContext(), mMessageQueue, this, mListener);
            mReaderThread.start();
            return true;

        } else {
            return false;
        }
    }

    @Override
    protected boolean stopReaderThread() {
        // Set before the stop command is queued so a card read finishing meanwhile is reported as
        // error 2 instead of a normal read. startReaderThread() resets it for the next run.
        isReaderStopping = true;
        if (mReaderThread != null) {
            // Queued directly, whatever the plug state, so the worker always sees StopReader.
            mMessageQueue.add(new ReaderCommand(ReaderCommandType.StopReader));

            mReaderThread = null;
            return true;

        } else {
            return false;
        }
    }

    /**
     * Runs the whole reader lifecycle on its own thread: onStarted, a readiness probe, onReady,
     * the command loop, and onStopped, which is reached on both the ready and the not-ready path.
     */
    private class TRRSReaderThread extends BaseReaderThread {
        /**
         * Readiness is probed immediately and then every 250 ms until 2500 ms have passed, so
         * about ten retries at most, each also taking the probe's own time.
         */
        private static final int TIMEOUT_DEVICE_READY_MS = 2500;
        private static final int POLL_INTERVAL_DEVICE_READY_MS = 250;

        private Context mContext;
        private LinkedBlockingQueue<ReaderCommand> mMessageQueue;
        private MirivoTRRSChipReaderDevice mDevice;

        /**
         * Volatile because it is set from the caller's thread through stopFirmwareUpdate() and
         * read by the update callback on the worker thread.
         */
        private volatile boolean mStopFirmwareUpdate;

        public TRRSReaderThread(Context context,
                                LinkedBlockingQueue<ReaderCommand> messageQueue,
                                MirivoTRRSChipReaderDevice device,
                                OnCardReaderListener listener) {
            super(listener);
            mContext = context;
            mMessageQueue = messageQueue;
            mDevice = device;
        }

        @Override
        public void run() {
            if (mCardReaderListener != null) {
                mCardReaderListener.onStarted(mDevice);
            }

            if (waitForDeviceReady()) {
                if (mCardReaderListener != null) {
                    mCardReaderListener.onReady(mDevice);
                }

                boolean running = true;
                while (running) {
                    try {
                        // Blocks until a command arrives, so an idle worker waits here until
                        // StopReader is queued.
                        ReaderCommand command = mMessageQueue.take();
                        Log.d("Sending " + command.getType().name());

                        switch (command.getType()) {
                            case GetCardInfo:
                                sendGetCardInfo();
                                break;
                            case UpdateFirmware:
                                sendUpdateFirmware(command.getFirmwareInformation());
                                break;
                            case StopReader:
                                running = false;
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        // Any exception escaping a command, including an interrupt of take(), is
                        // reported as error 1 and the loop keeps running; only StopReader ends it.
                        sendError(mDevice, new ChipSigReaderError(1));
                    }
                }
            } else {
                sendError(mDevice, new ChipSigReaderError(1));
            }

            if (mCardReaderListener != null) {
                mCardReaderListener.onStopped(mDevice);
            }
        }

        /**
         * Opens, powers on and closes the reader for each single request, so no reader handle
         * outlives one command.
         */
        private void sendGetCardInfo() {
            AudioReader reader = null;
            try {
                reader = AudioReaderManager.getReader(mContext);
                reader.powerOn();

                AudioReader.FinancialCard cardData = reader.getFinancialCard();
                MirivoTRRSChipReaderCardInfo chipSigCardInfo
                        = new MirivoTRRSChipReaderCardInfo(cardData);

                // If stopping began while the card was being read, or no listener is set, the
                // result is dropped and error 2 is sent instead.
                if (mCardReaderListener != null && !isReaderStopping) {
                    mCardReaderListener.onReadComplete(mDevice, chipSigCardInfo);
                } else {
                    Log.w("Card info got back when already stopping");
                    sendError(mDevice, new ChipSigReaderError(2));
                }

                reader.powerOff();
            } catch (AudioReaderException e) {
                Log.e("AudioReaderException " + e);
                // Reader library failures pass their own status code through; other exceptions map
                // to 2 during shutdown and to 1 otherwise.
                sendError(mDevice, new ChipSigReaderError(e.getStatusCode()));
            } catch (Exception e) {
                Log.e("Exception " + e);
                if (isReaderStopping) {
                    Log.w("Reader already stopping");
                    sendError(mDevice, new ChipSigReaderError(2));
                } else {
                    sendError(mDevice, new ChipSigReaderError(1));
                }
            } finally {
                // Closing in finally releases the reader on every path, including the exception
                // paths that skip powerOff().
                if (reader != null) {
                    reader.close();
                }
            }
        }

        private void sendUpdateFirmware(AudioReader.FirmwareInformation info) {
            AudioReader reader = null;

            try {
                reader = AudioReaderManager.getReader(mContext);
                reader.powerOn();

                // The callback runs for each chunk sent; returning true asks the library to abort
                // the transfer, which happens once stopFirmwareUpdate() has set the flag.
                reader.updateFirmware(info, new AudioReader.OnUpdateFirmwareListener() {
                    @Override
                    public boolean onDataSend(int bytesSent, int totalBytes) {
                        if (mCardReaderListener != null) {
                            mCardReaderListener.onUpdateFirmwareInfo(mDevice,
                                    new UpdateMirivoFirmwareInfo(bytesSent, totalBytes));
                        }

                        Log.d("bytesSent/totalBytes: " + bytesSent + "/" + totalBytes + " mStopFirmwareUpdate: " + mStopFirmwareUpdate);

                        if (mStopFirmwareUpdate) {
                            return true;
                        }
                        return false;
                    }
                });

                // An aborted update clears the flag so the next update can run, and reports
                // progress 0/0; a normal finish reports full length, e.g. 40000/40000 for a
                // 40000-byte image.
                if (mStopFirmwareUpdate) {
                    mStopFirmwareUpdate = false;
                    if (mCardReaderListener != null) {
                        mCardReaderListener.onUpdateFirmwareInfo(mDevice,
                                new UpdateMirivoFirmwareInfo(0, 0));
                    }
                } else {
                    if (mCardReaderListener != null) {
                        mCardReaderListener.onUpdateFirmwareInfo(mDevice,
                                new UpdateMirivoFirmwareInfo(info.firmware.length,
                                        info.firmware.length));
                    }
                }

                reader.powerOff();
            } catch (AudioReaderException e) {
                Log.e("AudioReaderException thrown during update: ", e);
                sendError(mDevice, new ChipSigReaderError(e.getStatusCode()));
            } catch (Exception e) {
                sendError(mDevice, new ChipSigReaderError(1));
                Log.e("Exception thrown during update: ", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        /**
         * Treats the reader as present when it can be obtained and powered on; a failing
         * powerOff() is only logged and does not change the true result.
         */
        private boolean isAudioReaderDeviceConnected() {
            AudioReader reader = null;
            try {
                reader = AudioReaderManager.getReader(mContext);
                reader.powerOn();

            } catch (Exception e) {
                Log.e("Exception during getting the reader or powerOn(): ", e);
                return false;
            } finally {
                if (reader != null) {
                    try {
                        reader.powerOff();
                    } catch (Exception e) {
                        Log.e("Exception during powerOff(): ", e);
                    }
                    reader.close();
                }
            }

            return true;
        }

        private boolean waitForDeviceReady() {
            long timeout = System.currentTimeMillis() + TIMEOUT_DEVICE_READY_MS;
            boolean isReady = isAudioReaderDeviceConnected();
            while (!isReady && timeout > System.currentTimeMillis()) {
                SystemClock.sleep(POLL_INTERVAL_DEVICE_READY_MS);
                isReady = isAudioReaderDeviceConnected();
            }
            return isReady;
        }

        public boolean isStopFirmwareUpdate() {
            return mStopFirmwareUpdate;
        }

        public void stopFirmwareUpdate() {
            mStopFirmwareUpdate = true;
        }
    }

    /**
     * Returns false only if put() is interrupted; when the reader is not ready it reports error 1
     * through onCardReaderError() and still returns true, so callers learn of that failure through
     * the listener.
     */
    private boolean sendReaderCommand(ReaderCommand cmd) {
        Log.d("sendReaderCommand() called with: command = [" + cmd + "]");
        try {
            if (isReady()) {
                // The queue has no capacity bound, so put() does not wait for space here.
                mMessageQueue.put(cmd);
                return true;
            } else {
                onCardReaderError(
                        new ChipSigReaderError(1));
                return true;
            }
        } catch (InterruptedException e) {
            return false;
        }
    }

    @Override
    public boolean isReady() {
        // Needs both a connected plug and the started state kept by the base class; mReaderState
        // is expected to reach STATE_STARTED only after the worker exists, which is what makes
        // mMessageQueue usable in sendReaderCommand().
        return mAudioPlugStateManager.isTrrsConnected()
                && mReaderState == ReaderState.STATE_STARTED;
    }

    public boolean readCard() {
        return sendReaderCommand(new ReaderCommand(ReaderCommandType.GetCardInfo));
    }

    public boolean updateFirmware(AudioReader.FirmwareInformation information) {
        return sendReaderCommand(
                new ReaderCommand(ReaderCommandType.UpdateFirmware, information));
    }

    /**
     * Static parsing only; it does not touch the worker or the queue, so it can be called before
     * the reader is started.
     */
    public AudioReader.FirmwareInformation getFirmwareFileInformation(InputStream inputStream)
            throws IOException {
        return AudioReader.getFirmwareFileInformation(inputStream);
    }

    /**
     * Sets the abort flag on the current worker, which the running update checks at its next
     * progress callback; without a worker the call does nothing.
     */
    public void stopFirmwareUpdate() {
        if (mReaderThread != null) {
            mReaderThread.stopFirmwareUpdate();
        }
    }
}

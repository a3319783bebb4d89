/*
 * Runs a state machine that searches for workable receive (reader) and transmit (phone) dividers
 * for a PIN+ reader's audio link. Each step sends one command to the device and queues a snapshot
 * of the current parameters. The caller must pass each reply to onResponse or onError, and those
 * methods pick the next step. Quality-indicator events from the bus take the queued snapshots in
 * order. A run goes through reset, initial device info, an RX divider sweep, RX payload tests, a
 * TX divider sweep, TX payload tests and final device info, then ends in IDLE. Every callback is
 * posted to the main thread with a snapshot taken before posting.
 */
package com.fenvevo.readerlib.pinplus.manchester.negotiation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.CommandWithTimeout;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.pinplus.PinPlusAdapter;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicatorEvent;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.model.NegotiationParameters;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.model.SpeedNegotiationInfo;
import com.fenvevo.readerlib.pinplus.model.PinPlusDeviceInfo;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.utils.HexUtils;

import de.iosphere.sumup.pinplus.manchesterlib.NativeManchesterWrapper;

import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SpeedNegotiation {

    /**
     * Callbacks are posted through this handler, so they run on the main looper whichever thread
     * delivered the reply.
     */
    private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());

    // In ms
    private static final int TIMEOUT_MS = 30 * 1000;

    /**
     * Each payload test doubles the echo length from 16 up to 1024 and then restarts from 16 for
     * up to 2 extra rounds. That gives 6 echoes in the first round (32 to 1024) and 7 in each
     * repeat, 20 echoes in all.
     */
    private static final int RX_TEST_PAYLOAD_LENGTH_MIN = 16;
    private static final int RX_TEST_PAYLOAD_LENGTH_MAX = 1024;
    private static final int RX_TEST_MAX_REPEATS = 2;
    private static final int TX_TEST_PAYLOAD_LENGTH_MIN = 16;
    private static final int TX_TEST_PAYLOAD_LENGTH_MAX = 1024;
    private static final int TX_TEST_MAX_REPEATS = 2;

    private final Context mContext;
    private final Bus mBus;
    /**
     * One snapshot is added per command sent, and onReaderQualityIndicatorEvent removes one per
     * event, so the two stay paired in FIFO order.
     */
    private final Queue<SpeedNegotiationInfo> mInfoQueue = new ConcurrentLinkedQueue<SpeedNegotiationInfo>();
    private volatile State mState;

    private volatile PinPlusReaderDevice mDevice;
    private volatile ReaderParameters mParameters;
    private volatile PinPlusDeviceInfo mPinPlusDeviceInfo;
    private volatile int mSampleRate;
    private volatile int mRxDivider;

    private int mRxPayloadLength;

    private int mRxTestRepeats;

    private volatile int mTxDivider;

    private int mTxPayloadLength;

    private int mTxTestRepeats;

    /**
     * Reset in startTx, so a TX sweep that begins at DEFAULT_TX_DIVIDER_MAX takes at least one
     * step down before the max check can end it.
     */
    private boolean mTxDividerWasDecreased;
    private Callback mCallback;
    private NegotiationParameters mNegotiationParameters;

    private NativeManchesterWrapper mManchesterWrapper;


    /**
     * The sample rate is read once here and used for every frequency in later runs. The instance
     * registers itself on the bus right away to receive quality events.
     */
    public SpeedNegotiation(Context context, Bus bus) {
        mContext = context;
        mState = State.IDLE;
        mSampleRate = ManchesterUtil.getDeviceSampleRate();
        mBus = bus;
        mBus.register(this);
    }

    /**
     * Initiate the speed negotiation to find optimal transmission divider sizes.
     *
     * @param readerDevice the PIN+ reader device to use for the negotiation
     * @param parameters   parameters of the PIN+ reader device
     * @param callback     callback to inform of successfull or unsuccessfull
     */
    public void newNegotiatedPinPlusReaderDevice(@NonNull PinPlusReaderDevice readerDevice, @NonNull ReaderParameters parameters,
                                                 @NonNull NegotiationParameters negotiationParameters,
                                                 @NonNull Callback callback) throws RuntimeException {

        // Runtime checks back up the @NonNull annotations, which are not enforced at runtime.
        if (callback == null) {
            throw new IllegalArgumentException("Callback is null");
        }
        if (readerDevice == null) {
            throw new IllegalArgumentException("CardReaderDevice is null");
        }
        if (parameters == null) {
            throw new IllegalArgumentException("ReaderParameters is null");
        }
        if (negotiationParameters == null) {
            throw new IllegalArgumentException("NegotiationParameters is null");
        }
        // Only one run at a time. A run returns to IDLE when it finishes, fails validation, fails
        // the final info fetch, or is aborted.
        if (mState != State.IDLE) {
            throw new IllegalStateException("Should be in state IDLE");
        }
        this.mDevice = readerDevice;
        this.mCallback = callback;
        // Cleared so that snapshots in this run do not carry device info from an earlier run.
        this.mPinPlusDeviceInfo = null;
        this.mParameters = parameters;
        this.mNegotiationParameters = negotiationParameters;
        try {
            // If getInstance fails, the fields above stay assigned, but the state stays IDLE and
            // nothing is sent.
            this.mManchesterWrapper = NativeManchesterWrapper.getInstance();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot access NativeManchesterWrapper");
        }

        // Initiate the speed negotiation
        resetCommParams();
    }


    /**
     * Returns false when no run is active. Setting IDLE makes any late reply fall into the default
     * branch of onResponse or onError, where it is only logged. The snapshot is taken before the
     * reset so onAborted reports where the run stopped.
     */
    public boolean abort() {
        if (mState == State.IDLE) {
            return false;
        }
        final SpeedNegotiationInfo info = getCurrentSpeedNegotiationInfo();
        Log.e(String.format("Aborting SpeedNegotiation. Current State: %s Params: %s", mState, info));
        mState = State.IDLE;

        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onAborted(mDevice, info);
            }
        });

        return true;
    }

    /**
     * Pairs each quality event with the oldest queued snapshot, which belongs to the command the
     * event refers to. Extra events beyond the queued snapshots are logged and dropped.
     */
    @Subscribe
    public void onReaderQualityIndicatorEvent(final ReaderQualityIndicatorEvent event) {
        // Wait for a ManchesterLib QualityIndicatorEvent to arrive, and use the attached
        // parameter info as current parameters
        final SpeedNegotiationInfo info = mInfoQueue.poll();
        if (info == null) {
            Log.e(String.format("onReaderQualityIndicatorEvent called but info queue is already empty. Event %s", event));
            return;
        }
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onProcessedMessage(mDevice, info, event);
            }
        });
    }

    /**
     * Callers set mState to IDLE before calling this, so onError always marks the end of the run.
     */
    private void sendError(final Error error) {
        final SpeedNegotiationInfo info = getCurrentSpeedNegotiationInfo();
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onError(mDevice, info, error);
            }
        });
    }

    /**
     * The accepted range is readerDividerStop to DEFAULT_RX_DIVIDER_MAX (40), inclusive. On
     * failure it ends the run and returns false, so the caller sends nothing.
     */
    private boolean validateRxWithCallback(int divider) {
        if (divider < mNegotiationParameters.getReaderDividerStop()) {
            Log.e("RX: Error. Divider too low");
            mState = State.IDLE;
            sendError(Error.RX_TOO_LOW);
            return false;
        }
        if (divider > ManchesterUtil.DEFAULT_RX_DIVIDER_MAX) {
            Log.e("RX: Error. Divider too large");
            mState = State.IDLE;
            sendError(Error.RX_TOO_LARGE);
            return false;
        }
        return true;
    }

    /**
     * Same as the RX check, with phoneDividerStop and DEFAULT_TX_DIVIDER_MAX (20) as the bounds.
     */
    private boolean validateTxWithCallback(int divider) {
        if (divider < mNegotiationParameters.getPhoneDividerStop()) {
            Log.e("TX: Error. Divider too low");
            mState = State.IDLE;
            sendError(Error.TX_TOO_LOW);
            return false;
        }
        if (divider > ManchesterUtil.DEFAULT_TX_DIVIDER_MAX) {
            Log.e("TX: Error. Divider too large");
            mState = State.IDLE;
            sendError(Error.TX_TOO_LARGE);
            return false;
        }
        return true;
    }

    /**
     * Begins the RX sweep by sending set-communication-parameters with this divider. Each later
     * success in onResponse steps the divider down by one.
     */
    private void startRx(int divider) {
        if (!validateRxWithCallback(divider)) {
            return;
        }
        mState = State.RX;
        mRxDivider = divider;
        final SpeedNegotiationInfo info = getCurrentSpeedNegotiationInfo();
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onStateChange(mDevice, info, State.RX);
            }
        });
        rx(mRxDivider);
    }

    /**
     * Also called again after each RX_TEST error with a larger divider. It resets the payload
     * length and repeat count so the test restarts from scratch, but posts the state change only
     * on first entry. The first command applies the divider through rx; the echo tests follow in
     * onResponse.
     */
    private void startRxTest(int divider) {
        if (!validateRxWithCallback(divider)) {
            return;
        }
        mRxPayloadLength = RX_TEST_PAYLOAD_LENGTH_MIN;
        mRxTestRepeats = 0;
        if (mState != State.RX_TEST) {
            final SpeedNegotiationInfo info = getCurrentSpeedNegotiationInfo();
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onStateChange(mDevice, info, State.RX_TEST);
                }
            });
        }
        mState = State.RX_TEST;
        rx(divider);
    }

    /**
     * Sets mTxDivider, and tx switches the phone's encoder to it before sending the first short
     * echo.
     */
    private void startTx(int divider) {
        if (!validateTxWithCallback(divider)) {
            return;
        }
        mTxDividerWasDecreased = false;
        mState = State.TX;
        mTxDivider = divider;
        final SpeedNegotiationInfo info = getCurrentSpeedNegotiationInfo();
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onStateChange(mDevice, info, State.TX);
            }
        });
        tx(mTxDivider);
    }

    /**
     * Like startRxTest: it is re-entered with a larger divider after each TX_TEST error, and the
     * counters restart each time.
     */
    private void startTxTest(int divider) {
        if (!validateTxWithCallback(divider)) {
            return;
        }
        mTxPayloadLength = TX_TEST_PAYLOAD_LENGTH_MIN;
        mTxTestRepeats = 0;
        if (mState != State.TX_TEST) {
            final SpeedNegotiationInfo info = getCurrentSpeedNegotiationInfo();
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onStateChange(mDevice, info, State.TX_TEST);
                }
            });
        }
        mState = State.TX_TEST;
        tx(divider);
    }

    /**
     * Drops snapshots left over from an earlier or aborted run, and loads both start dividers. The
     * phone's encoder is set to the TX start before anything is sent. The first command then sets
     * the reader to the RX start frequency.
     */
    private void resetCommParams() {
        mInfoQueue.clear();
        mState = State.RESET_COMM_PARAMS;
        mRxDivider = mNegotiationParameters.getReaderDividerStart();
        mRxPayloadLength = RX_TEST_PAYLOAD_LENGTH_MIN;
        mRxTestRepeats = 0;
        mTxDivider = mNegotiationParameters.getPhoneDividerStart();
        mTxPayloadLength = TX_TEST_PAYLOAD_LENGTH_MIN;
        mTxTestRepeats = 0;
        mManchesterWrapper.setSampleRateDivider(mTxDivider);
        final SpeedNegotiationInfo info = getCurrentSpeedNegotiationInfo();
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onStateChange(mDevice, info, State.RESET_COMM_PARAMS);
            }
        });
        rx(mRxDivider);
    }

    /**
     * The snapshot is queued before the command so the quality event for its reply finds it.
     */
    private void startDeviceInfo(final State state) {
        mState = state;
        final SpeedNegotiationInfo info = getCurrentSpeedNegotiationInfo();
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onStateChange(mDevice, info, state);
            }
        });
        mInfoQueue.add(info);
        mDevice.processMessage(new CommandWithTimeout(createDeviceInfoCommand(), TIMEOUT_MS));
    }

    /**
     * Expects exactly one call per command sent, either here or in onError. Each branch sends the
     * next command or ends the run.
     */
    public void onResponse(List<ReaderResponse> lines) {
        switch (mState) {
            case RESET_COMM_PARAMS:
                startDeviceInfo(State.FETCH_DEVICE_INFO_INITIAL);
                break;
            case FETCH_DEVICE_INFO_INITIAL:

                // Only the first reply line is parsed. A parse failure is handled like an error
                // reply here: the run moves on to RX.
                try {
                    mPinPlusDeviceInfo = new PinPlusDeviceInfo(lines.get(0));
                } catch (PinPlusParseErrorException e) {
                    Log.e("Error parsing PIN+ device info: " + e.getMessage());
                }
                startRx(mNegotiationParameters.getReaderDividerStart());
                break;
            case RX:

                // Each success lowers the divider, which raises the frequency, until the stop
                // value or 40 is reached. For example, start 20 and stop 10 sends 20, 19 ... 10
                // and then tests at 10; at 44100 Hz that takes the rate from 2205 Hz to 4410 Hz.
                if (mRxDivider == mNegotiationParameters.getReaderDividerStop() || mRxDivider == ManchesterUtil.DEFAULT_RX_DIVIDER_MAX) {
                    startRxTest(mRxDivider);
                } else {
                    rx(--mRxDivider);
                }
                break;
            case RX_TEST:

                // The payload grows 16→32→…→1024. After 1024 it restarts at 16 while the repeat
                // count is below 2, and after the last 1024 the TX phase begins at the phone start
                // divider.
                if (mRxPayloadLength < RX_TEST_PAYLOAD_LENGTH_MAX) {
                    mRxPayloadLength *= 2;
                    rxTest(mRxPayloadLength);
                } else if (mRxTestRepeats < RX_TEST_MAX_REPEATS) {
                    mRxPayloadLength = RX_TEST_PAYLOAD_LENGTH_MIN;
                    mRxTestRepeats++;
                    rxTest(mRxPayloadLength);
                } else {
                    startTx(mNegotiationParameters.getPhoneDividerStart());
                }
                break;
            case TX:

                // Each success lowers the phone divider by one until phoneDividerStop. For
                // example, start 20 and stop 12 tries 20 down to 12, then tests at 12.
                if ((mTxDividerWasDecreased && mTxDivider == ManchesterUtil.DEFAULT_TX_DIVIDER_MAX)
                        || mTxDivider == mNegotiationParameters.getPhoneDividerStop()) {
                    startTxTest(mTxDivider);
                } else {
                    mTxDividerWasDecreased = true;
                    tx(--mTxDivider);
                }
                break;
            case TX_TEST:

                // Same doubling and repeat scheme as RX_TEST. When it finishes, the final device
                // info is fetched.
                if (mTxPayloadLength < TX_TEST_PAYLOAD_LENGTH_MAX) {
                    mTxPayloadLength *= 2;
                    txTest(mTxPayloadLength);
                } else if (mTxTestRepeats < TX_TEST_MAX_REPEATS) {
                    mTxPayloadLength = TX_TEST_PAYLOAD_LENGTH_MIN;
                    mTxTestRepeats++;
                    txTest(mTxPayloadLength);
                } else {
                    startDeviceInfo(State.FETCH_DEVICE_INFO_FINAL);
                }
                break;
            case FETCH_DEVICE_INFO_FINAL:

                // The run is over whatever the parse gives. Success is reported through
                // onStateChange with the fresh device info; a parse failure is reported as
                // FETCH_DEVICE_INFO.
                mState = State.IDLE;
                try {
                    mPinPlusDeviceInfo = new PinPlusDeviceInfo(lines.get(0));
                    final SpeedNegotiationInfo info = getCurrentSpeedNegotiationInfo();
                    // Snapshots still queued mean the reply came before its quality events; this
                    // is only logged.
                    if (mInfoQueue.size() > 0) {
                        Log.e("Finished before receiving QualityIndicatorEvent.");
                    }
                    MAIN_THREAD.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onStateChange(mDevice, info, mState);
                        }
                    });
                    // Finished succesfully
                } catch (PinPlusParseErrorException e) {
                    Log.e("Error parsing PIN+ device info: " + e.getMessage());
                    sendError(Error.FETCH_DEVICE_INFO);
                }
                break;
            default:
                // ERROR
                Log.e(String.format("State: %s", mState),
                        new IllegalStateException("Should not be in this state"));
                break;

        }
    }

    /**
     * Errors during reset and the initial info fetch are skipped. During a sweep or test, an error
     * backs the divider off toward slower rates and restarts testing there.
     */
    public void onError(List<ReaderResponse> lines) {
        switch (mState) {
            case RESET_COMM_PARAMS:

                Log.e(String.format("%s:ERROR", mState));
                // Ignore error, start fetching device info
                startDeviceInfo(State.FETCH_DEVICE_INFO_INITIAL);
                break;
            case FETCH_DEVICE_INFO_INITIAL:

                Log.e(String.format("%s:ERROR", mState));
                // Ignore error, start RX
                startRx(mNegotiationParameters.getReaderDividerStart());
                break;
            case RX:

                // A failed RX step backs off two dividers, capped at 40. For example, failing at
                // 12 tests at 14; failing at 39 tests at 40.
                mRxDivider += 2;
                mRxDivider = Math.min(mRxDivider, ManchesterUtil.DEFAULT_RX_DIVIDER_MAX);
                startRxTest(mRxDivider);
                break;
            case RX_TEST:

                // Each failed RX test moves one divider slower and starts over. Past 40,
                // validation ends the run with RX_TOO_LARGE.
                mRxDivider++;
                startRxTest(mRxDivider);
                break;
            case TX:

                // A failed TX step moves one divider back up and tests there.
                mTxDivider++;
                startTxTest(mTxDivider);
                break;
            case TX_TEST:

                // Each failed TX test moves one divider slower and starts over. Past 20,
                // validation ends the run with TX_TOO_LARGE.
                mTxDivider++;
                startTxTest(mTxDivider);
                break;
            case FETCH_DEVICE_INFO_FINAL:

                Log.e(String.format("%s:ERROR INFO: %s", mState, getCurrentSpeedNegotiationInfo()));
                mState = State.IDLE;
                sendError(Error.FETCH_DEVICE_INFO);
                break;
            default:
                // ERROR
                Log.e(String.format("State: %s", mState),
                        new IllegalStateException("Should not be in this state"));
                break;

        }
    }

    /**
     * The frequency is sent in milli-hertz, truncated to int. For example, 44100 / 21 ≈ 2100.0 Hz
     * becomes 2100000.
     */
    private void rx(int divider) {
        final int frequency = (int) (1000.0 * ManchesterUtil.calcFrequencyHz(mSampleRate, divider));
        mInfoQueue.add(getCurrentSpeedNegotiationInfo());
        mDevice.processMessage(new CommandWithTimeout(ManchesterUtil.createSetComParametersCommand(
                ManchesterUtil.PRECARRIER_MS, frequency), TIMEOUT_MS));
    }

    private void rxTest(int payloadLength) {
        mInfoQueue.add(getCurrentSpeedNegotiationInfo());
        mDevice.processMessage(new CommandWithTimeout(createEchoCommandWithPayloadLength(payloadLength), TIMEOUT_MS));
    }

    /**
     * Changes the phone-side encoder divider before sending, so this 8-byte echo already uses the
     * new transmit rate.
     */
    private void tx(int divider) {
        mManchesterWrapper.setSampleRateDivider(divider);
        mInfoQueue.add(getCurrentSpeedNegotiationInfo());
        mDevice.processMessage(new CommandWithTimeout(createEchoCommandWithPayloadLength(8), TIMEOUT_MS));
    }

    private void txTest(int payloadLength) {
        mInfoQueue.add(getCurrentSpeedNegotiationInfo());
        mDevice.processMessage(
                new CommandWithTimeout(createEchoCommandWithPayloadLength(payloadLength), TIMEOUT_MS));
    }

    /**
     * Builds a fresh snapshot from the current dividers. Both frequencies are 0 if a divider is 0.
     */
    private SpeedNegotiationInfo getCurrentSpeedNegotiationInfo() {
        return new SpeedNegotiationInfo(ManchesterUtil.PRECARRIER_MS, mRxDivider, mTxDivider,
                ManchesterUtil.calcFrequencyHz(mSampleRate, mRxDivider),
                ManchesterUtil.calcFrequencyHz(mSampleRate, mTxDivider), mParameters, mPinPlusDeviceInfo);
    }


    private static byte[] createDeviceInfoCommand() {
        return PinPlusAdapter.getCommandGetDeviceInfo();
    }

    /**
     * Fills a new random payload of the requested length. The adapter returns it as a hex string,
     * which is turned back into bytes for sending.
     */
    private static byte[] createEchoCommandWithPayloadLength(int payloadLength) {
        byte[] payload = new byte[payloadLength];
        new Random().nextBytes(payload);
        return HexUtils.stringToBytes(PinPlusAdapter.createEchoCommand(payload, payloadLength));
    }

    /**
     * IDLE is both the state before a run and the state after any finish, error or abort.
     */
    public enum State {
        IDLE,
        RESET_COMM_PARAMS,
        FETCH_DEVICE_INFO_INITIAL,
        RX,
        RX_TEST,
        TX,
        TX_TEST,
        FETCH_DEVICE_INFO_FINAL
    }

    public enum Error {
        RX_TOO_LOW, RX_TOO_LARGE, TX_TOO_LOW, TX_TOO_LARGE, FETCH_DEVICE_INFO
    }

    /**
     * Every method is called through MAIN_THREAD, so implementations run on the main looper.
     */
    public interface Callback {
        void onAborted(PinPlusReaderDevice device, SpeedNegotiationInfo info);

        void onProcessedMessage(PinPlusReaderDevice device, SpeedNegotiationInfo info,
                                ReaderQualityIndicatorEvent event);

        void onStateChange(PinPlusReaderDevice device, SpeedNegotiationInfo info, SpeedNegotiation.State state);

        void onError(PinPlusReaderDevice device, SpeedNegotiationInfo info,
                     SpeedNegotiation.Error error);
    }
}

/*
 * Runs one command-and-reply exchange at a time with a card reader over a transport built by
 * TransportFactory. sendData waits on a CountDownLatch that the previous exchange releases,
 * records the frame and its sequence number, arms an acknowledge timer and hands the bytes to the
 * transport. onReceive parses each incoming frame, checks its sequence number and routes it to
 * ack, nack, error, unsolicited or response handling. Timeouts are Runnables posted on mHandler,
 * and each one advances a TransportState, which may throw CommunicationFailedException and so end
 * in a fatal error. prepare() must create the single static instance before getInstance() works,
 * and stop() clears it.
 */
package com.fenvevo.readerlib.pinplus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.VisibleForTesting;

import com.squareup.otto.Bus;
import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.model.BaseMessage;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.pinplus.model.PinPlusUnsolicitedMessage;
import com.fenvevo.readerlib.pinplus.transport.BtSmartGmxTransport;
import com.fenvevo.readerlib.pinplus.transport.PinPlusTransport;
import com.fenvevo.readerlib.pinplus.transport.TransportListener;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.concurrent.CountDownLatch;

public class TransportController implements TransportListener {

    /**
     * Receives readiness and errors. onTransportError reaches it from the init timeout, and from
     * onFatalError when no response callback is pending.
     */
    public interface TransportControllerListener {
        void onTransportReady();
        void onTransportError(PinPlusReaderError errorCode);
    }

    /**
     * Shared instance. Must be created before usage.
     */
    private static TransportController sInstance;

    /**
     * Timeout constants in milliseconds.
     */
    private static final int INIT_TIMEOUT_MS = 5000;
    /**
     * The init timeout values are chosen in installInitializationErrorAction, checking PinCSR
     * first, then Wuble, then PINPLUS_AIR, and using INIT_TIMEOUT_MS otherwise.
     */
    private static final int INIT_TIMEOUT_PINCSR_MS = 20000;
    private static final int INIT_TIMEOUT_WUBLE = 6000;
    private static final int INIT_TIMEOUT_AIR_BT_SMART = 20000;
    /**
     * The acknowledge timeout is 2500 ms plus 50 ms per frame byte, so a 20-byte frame gets 3500
     * ms.
     */
    private static final int ACK_BASE_TIMEOUT_MS = 2500;
    private static final int ACK_PER_BYTE_TIMEOUT_MS = 50;

    private final Context mContext;
    /**
     * Event bus for unsolicited results, taken from the CardReaderManager. May be null.
     */
    private final Bus mEventBus;
    /**
     * Set by init() through TransportFactory, or replaced by setYouTransactorService.
     */
    private PinPlusTransport mPinPlusTransport;
    /**
     * Each event method returns the next state to store. Some may throw
     * CommunicationFailedException, which is handled as a fatal transmission error.
     */
    private TransportState mTransportState;

    /**
     * A latch with count 1 that serialises exchanges. sendData waits on it, then replaces it with
     * a fresh one for its own exchange.
     */
    private CountDownLatch mBarrier;

    private TransportControllerListener mListener;

    /**
     * The callback for the exchange in progress. It is cleared before a response is delivered and
     * after a fatal error is reported.
     */
    private OnReaderResponse mOnReaderResponse;

    // Sequence numbers and message monitoring
    private int mLastSequenceNumber;
    /**
     * A NACK is checked against the sequence number of the last ACK received, not the last one
     * sent.
     */
    private int mLastAckedSequenceNumber;
    private byte[] mLastMessage;

    // Handle third party timeout issues.
    private final Handler mHandler;
    /**
     * Each action is a single instance, so removeCallbacks can cancel exactly the pending copy and
     * a reset never leaves two pending.
     */
    private AcknowledgeTimeoutAction mAcknowledgeTimeoutAction = new AcknowledgeTimeoutAction();
    private ResponseTimeoutAction mResponseTimeoutAction = new ResponseTimeoutAction();
    private InitializationErrorAction mInitializationErrorAction = new InitializationErrorAction();
    private AudioGarbageTimeoutAction mAudioGarbageDelayAction = new AudioGarbageTimeoutAction();

    /**
     * Comes from the last sendData. It only starts counting after an ACK or after sendNack, never
     * straight after sending.
     */
    private int mResponseTimeoutMilliseconds;

    private final ReaderParameters mReaderParameters;

    private ReaderQualityIndicatorCollector mReaderQualityIndicatorCollector;

    /**
     * We enter a retry state when we receive a broken message in cable mode. In this state, we will
     * discard all incoming audio until the specified timeouts ends.
     */
    private volatile boolean mIgnoreAudioInput;

    /**
     * Throws until prepare() has run, and throws again after stop() clears the instance.
     */
    public static TransportController getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("You must call prepare() before using this method.");
        }

        return sInstance;
    }

    /**
     * A second prepare() throws until stop() resets sInstance.
     */
    public static void prepare(Context context, ReaderParameters parameters,
                               TransportControllerListener listener) {
        if (sInstance != null) {
            throw new IllegalStateException("Can not prepare, transport already initialized");
        }

        sInstance = new TransportController(context, parameters, listener);
        sInstance.init();
    }

    @VisibleForTesting
    TransportController(Context context, ReaderParameters readerParameters,
                        TransportControllerListener listener) {
        // Starts in NOT_READY with cleared error counters; onTransportReady moves it on.
        mTransportState = TransportState.NOT_READY.resetCommunicationErrorCounters();
        mContext = context.getApplicationContext();
        // new Handler() binds to the calling thread's Looper, so every timeout Runnable and posted
        // resend runs on that thread, which must have a Looper.
        mHandler = new Handler();
        sInstance = this;

        this.mReaderParameters = readerParameters;
        // CardReaderManager must already be set up, because its bus is read here.
        mEventBus = CardReaderManager.getInstance().getEventBus();
        if (mEventBus != null) {
            mEventBus.register(this);
        }

        mReaderQualityIndicatorCollector = new ReaderQualityIndicatorCollector(mEventBus);
        mListener = listener;
    }

    protected void init() {
        // The init timer is armed before the transport is built, so a transport that never reports
        // ready ends in InitializationErrorAction.
        installInitTimeout();
        // The first sendData blocks on this latch until onTransportReady or a fatal transport
        // error releases it.
        mBarrier = new CountDownLatch(1);
        mPinPlusTransport = TransportFactory.getTransport(mContext,
                this, mReaderParameters);
    }

    /*
     * TransportListener
     */

    @Override
    public void installInitTimeout() {
        installInitializationErrorAction();
    }

    @Override
    public void onMessageSent() {

    }

    @Override
    public void onTransportReady() {
        // Cancel the transport init timeout, if it's still active
        cancelInitializationErrorAction();
        // The state advances before the listener hears about it, and the latch is released last,
        // so a sendData from the listener still waits for the release.
        setTransportState(mTransportState.transportReady());
        mListener.onTransportReady();
        unblockBarrier();
    }

    @Override
    public void onTransportDisconnected() {
        // A disconnect is fatal. The latch is released so a sendData waiting on it returns instead
        // of hanging.
        onFatalError(PinPlusReaderError.TRANSPORT_DISCONNECTED);
        unblockBarrier();
    }

    @Override
    public void onTransportError() {
        // Non-fatal transport errors count like a corrupt frame against the state's error
        // handling.
        handleInvalidMessage();
    }

    @Override
    public void onFatalTransportError() {
        onFatalError(PinPlusReaderError.TRANSPORT_ERROR);
        unblockBarrier();
    }

    /**
     * In NOT_READY, a fatal error triggers the init-failure path at once instead of waiting for
     * the init timer, and in STOPPED it is ignored. Otherwise it records the error code on the
     * current quality event and sends that event. It then reports to the pending response
     * callback, or else to the listener. mListener is cleared afterwards, so later fatal errors
     * reach only a response callback.
     */
    private synchronized void onFatalError(PinPlusReaderError errorCode) {
        if (mTransportState == TransportState.NOT_READY) {
            cancelInitializationErrorAction();
            mHandler.post(mInitializationErrorAction);
            return;
        }
        if (mTransportState == TransportState.STOPPED) {
            return;
        }
        Log.e("onFatalError() " + errorCode);
        if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
            mReaderQualityIndicatorCollector.getCurrentEventBuilder()
                    .setErrorCode(errorCode.getErrorCode());
            ReaderQualityIndicator indicator = mReaderQualityIndicatorCollector
                    .finishRecordingEvents(null);
            mReaderQualityIndicatorCollector.sendEvent(indicator, null);
        }
        if (mOnReaderResponse != null) {
            mOnReaderResponse.onError(errorCode);
            setOnReaderResponse(null);
        } else if (mListener != null) {
            mListener.onTransportError(errorCode);
        }
        mListener = null;
    }

    @Override
    public void cancelInitTimeout() {
        cancelInitializationErrorAction();
    }

    public void setYouTransactorService(PinPlusTransport pinPlusTransport) {
        // A new latch makes the next sendData wait until this transport reports ready or fails.
        mBarrier = new CountDownLatch(1);
        mPinPlusTransport = pinPlusTransport;
    }

    /*
     * Commands sent to the card reader
     */

    public void sendData(byte[] data, OnReaderResponse onResult, int responseTimeoutMs) {
        // Blocks the caller until the previous exchange ends. Calling this on mHandler's thread
        // would stop the timeout Runnables that release the latch on failure. If the wait is
        // interrupted, nothing is sent and onResult is never called.
        try {
            mBarrier.await(); // waits until the previous exchange unblocks the barrier
            mBarrier = new CountDownLatch(1);
        } catch (InterruptedException e) {
            Log.e("InterruptedException: " + e);
            return;
        }
        // Synchronised with onReceive, so a fast reply cannot be handled before the state,
        // callback and sequence number are in place.
        synchronized (this) {
            mLastMessage = data;
            setTransportState(mTransportState.send());
            setOnReaderResponse(onResult);
            // The frame needs at least four bytes, because byte 3 holds the sequence number.
            mLastSequenceNumber = getSequenceNumber(data);
            mResponseTimeoutMilliseconds = responseTimeoutMs;

            BaseMessage msg = new BaseMessage(data, true);
            mReaderQualityIndicatorCollector.startRecordingEvent(msg);
            // Only the acknowledge timer is armed here; handleAck later swaps it for the response
            // timer.
            installAcknowledgeTimeoutAction(data);
            // Ends any ignore window left over from a broken frame in an earlier exchange.
            acceptAllAudioInput();
            mPinPlusTransport.sendData(data);
        }
    }

    /*
     * Callback from the transport
     */

    @Override
    public synchronized void onReceive(byte[] data) {
        // Set by handleBrokenMessage in cable mode. Input stays discarded until sendData,
        // resendCommand or sendNack clears it.
        if (mIgnoreAudioInput) {
            return;
        }

        // Nothing is in flight in these states, so any reply is stale.
        if (mTransportState == TransportState.IDLE || mTransportState == TransportState.STOPPED
                || mTransportState == TransportState.NOT_READY) {
            Log.e("Ignoring response received in " + mTransportState);
            return;
        }

        // parse message
        BaseMessage message = null;
        try {
            message = new BaseMessage(data, true);
        } catch (PinPlusParseErrorException e) {
            Log.e("Invalid message received: " + e.getMessage());
            handleBrokenMessage(data);
            return;
        }

        // sequence number checked here
        if (!checkSequenceNumber(message)) {
            Log.e("Wrong sequence number: Expected: " + mLastSequenceNumber + ", received: "
                            + getSequenceNumber(data)
            );

            // When the sequence number does not match, a general error still ends the exchange:
            // the protected-mode case reports its own error, and other general errors are
            // delivered as the response. Any other mismatched frame counts as invalid.
            if (message.isGeneralError()) {
                if (message.isInvalidSequenceNumberInProtectedMode()) {
                    handleInvalidSequenceNumberInProtectedMode();
                } else {
                    handleResponse(data);
                }
            } else {
                handleInvalidMessage();
            }
            return;
        }

        // Unsolicited message received
        if (message.isUnsolicitedMessage()) {
            // Unsolicited frames pass through the sequence check first, so they must carry the
            // expected number.
            handleUnsolicitedMessage(message);
            return;
        }

        // ACK message received
        if (message.isAck()) {
            handleAck(message);
            return;
        }

        // NAK message received
        if (message.isNack()) {
            handleNack();
            return;
        }

        // Recoverable error received
        if (message.isRecoverableError()) {
            handleInvalidMessage();
            return;
        }

        // Not allowed error received
        if (message.isNotAllowedError()) {
            handleNotAllowedError();
            return;
        }

        // Handle expected message
        handleResponse(data);
    }

    /**
     * Resets to IDLE with cleared counters and releases the latch before the callback runs, so the
     * callback can start a new exchange.
     */
    private void handleInvalidSequenceNumberInProtectedMode() {
        setTransportState(TransportState.IDLE.resetCommunicationErrorCounters());
        unblockBarrier();
        mOnReaderResponse.onError(PinPlusReaderError.INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE);
    }

    /**
     * The response timer is cancelled first so that it cannot fire after the exchange has
     * completed. The callback is cleared and the latch released before the callback runs, so the
     * callback can send the next command straight away, and an exception in it cannot block
     * every later sendData.
     */
    private void handleResponse(byte[] data) {
        // Cancel timeout, readers responded before it expired
        cancelResponseTimeoutAction();
        // The state moves on before the callback runs, so a command sent from the callback starts
        // from the post-response state.
        setTransportState(mTransportState.responseReceived());
        ReaderQualityIndicator indicator = mReaderQualityIndicatorCollector
                .finishRecordingEvents(data);
        mReaderQualityIndicatorCollector.sendEvent(indicator, data);
        OnReaderResponse onReaderResponse = mOnReaderResponse;
        setOnReaderResponse(null);
        unblockBarrier();
        if (onReaderResponse != null) {
            // The callback gets the payload with its framing removed by Utils.removeFrame.
            onReaderResponse.onResult(Utils.removeFrame(data));
        } else {
            Log.e("Unexpected response received: "
                    + ((data == null) ? "No Data" : HexUtils.bsToString(data)));
        }
    }

    /**
     * A payload without a valid notification id is dropped silently. A valid one is posted to the
     * bus from the main looper, so subscribers run on the main thread. The exchange, its timers
     * and the latch are left as they are.
     */
    private void handleUnsolicitedMessage(BaseMessage message) {
        int notificationId;
        try {
            notificationId = PinPlusUnsolicitedMessage.getNotificationIdFromPayload(message
                    .getPayload());
        } catch (IllegalArgumentException e) {
            return;
        }
        final PinPlusUnsolicitedMessage unsolicitedMessage = new PinPlusUnsolicitedMessage(message
                .getCommandId(), notificationId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mEventBus != null) {
                    mEventBus.post(unsolicitedMessage);
                }
            }
        });
    }

    private void handleBrokenMessage(byte[] data) {
        // Outside cable mode, a broken frame counts as one invalid message straight away.
        if (getConnectionMode() != ConnectionMode.CABLE) {
            handleInvalidMessage();
            return;
        }

        // Enter an ignore audio input state. this lock will be reset when the current
        // transaction times out, retries have been depleted or a new transaction has
        // been initiated.
        mIgnoreAudioInput = true;

        // If we have a broken message, it's too late to insist on a ACK response, so we ignore all
        // installed timeout actions upon reception of a ACK
        cancelAcknowledgeTimeoutActions();

        // When this delay ends, AudioGarbageTimeoutAction counts the broken frame as one invalid
        // message. The delay length comes from Utils.getBrokenMessageTimeoutMS for the received
        // bytes.
        installAudioGarbageDelayAction(data);
    }

    /**
     * If the state change throws, the exchange fails fatally. The quality counter is still
     * increased afterwards.
     */
    private void handleInvalidMessage() {
        try {
            setTransportState(mTransportState.brokenResponseReceived());
        } catch (CommunicationFailedException e) {
            handleCommunicationFailedException(e);
        }
        if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
            mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseErrorsReceived();
        }
    }

    /**
     * Ends the exchange in the same order as handleInvalidSequenceNumberInProtectedMode, but
     * reports NOT_ALLOWED.
     */
    private void handleNotAllowedError() {
        setTransportState(TransportState.IDLE.resetCommunicationErrorCounters());
        unblockBarrier();
        mOnReaderResponse.onError(PinPlusReaderError.NOT_ALLOWED);
    }

    /**
     * The NACK is counted before the state change, so it is recorded even if the change ends the
     * exchange.
     */
    private void handleNack() {
        if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
            mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseNacksReceived();
        }
        try {
            setTransportState(mTransportState.nackReceived());
        } catch (CommunicationFailedException e) {
            handleCommunicationFailedException(e);
        }
    }

    /**
     * Re-sends the command
     */
    protected void resendCommand() {
        // The acknowledge timer is re-armed from mLastMessage's length, and the send itself is
        // posted to mHandler's thread.
        resetAcknowledgeTimeoutAction(mLastMessage);
        acceptAllAudioInput();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Counted before sending, since a quick reply finishes the event.
                if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
                    mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseResends();
                }
                mPinPlusTransport.sendData(mLastMessage);
            }
        });
    }

    protected void sendNack() {
        // Frames a fixed NACK body with the last sent sequence number. Only the response timer is
        // restarted and the acknowledge timer is cancelled, so the reader gets the full response
        // timeout to reply.
        final byte[] message = Utils.getFramedCommand(HexUtils.stringToBytes("0004FF8001FFF8"),
                mLastSequenceNumber);
        cancelAcknowledgeTimeoutActions();
        resetResponseTimeoutAction();
        acceptAllAudioInput();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Counted before sending, since a quick reply finishes the event.
                if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
                    mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseNackSent();
                }
                mPinPlusTransport.sendData(message);
            }
        });
    }

    /**
     * An ACK swaps the acknowledge timer for the response timer. With responseTimeoutMs of 10000,
     * for example, the reader then has 10 s to send its reply.
     */
    private void handleAck(BaseMessage message) {
        if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
            mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseAcksReceived();
        }
        // Cancel Timeout
        cancelAcknowledgeTimeoutActions();
        // Reset response timeout
        resetResponseTimeoutAction();
        setTransportState(mTransportState.ackReceived());
        // Later NACKs are matched against this number in checkSequenceNumber.
        mLastAckedSequenceNumber = message.getSequenceNumber();
    }

    /**
     * Clearing the flag and cancelling the pending garbage delay together ensures a late delay
     * cannot count an old broken frame against a new send.
     */
    private void acceptAllAudioInput() {
        mIgnoreAudioInput = false;
        cancelAudioGarbageDelayAction();
    }

    /**
     * Returns false on a mismatch. A NACK matches the last acknowledged number; every other frame
     * matches the last number sent.
     */
    private boolean checkSequenceNumber(BaseMessage message) {
        int sequenceNumber = message.getSequenceNumber();
        if (message.isNack()) {
            if (mLastAckedSequenceNumber != sequenceNumber) {
                return false;
            }
        } else {
            if (mLastSequenceNumber != sequenceNumber) {
                return false;
            }
        }
        return true;
    }

    private int getSequenceNumber(byte[] data) {
        // Reads byte index 3 as unsigned, so 0xFE gives 254 rather than -2.
        return Utils.unsignedByte(data[3]);
    }

    @VisibleForTesting
    TransportState getTransportState() {
        return mTransportState;
    }

    private void handleCommunicationFailedException(CommunicationFailedException commEx) {
        Log.e("handleCommunicationFailedException() " + commEx.getMessage());

        // IDLE is neither NOT_READY nor STOPPED, so onFatalError goes on to report
        // TRANSMISSION_ERROR instead of returning early.
        setTransportState(TransportState.IDLE.resetCommunicationErrorCounters());

        onFatalError(PinPlusReaderError.TRANSMISSION_ERROR);
        unblockBarrier();
    }

    private void unblockBarrier() {
        mBarrier.countDown();
    }

    public void stop() {
        setOnReaderResponse(null);
        synchronized (this) {
            // Removes every pending timeout and posted resend or NACK on mHandler. Unsolicited
            // messages already posted to the main looper still run.
            mHandler.removeCallbacksAndMessages(null);
            // STOPPED makes onReceive and onFatalError ignore later events. Clearing sInstance
            // lets prepare() run again.
            setTransportState(TransportState.STOPPED);
            sInstance = null;
            mPinPlusTransport.cleanup();
        }
    }

    private void setOnReaderResponse(OnReaderResponse onReaderResponse) {
        mOnReaderResponse = onReaderResponse;
    }

    public void setTransportState(TransportState transportState) {
        mTransportState = transportState;
    }

    /**
     * Runs on mHandler's thread once the reader has acknowledged but not replied in time. The
     * timeout is counted even when the state change fails.
     */
    private class ResponseTimeoutAction implements Runnable {
        @Override
        public void run() {
            try {
                setTransportState(mTransportState.responseTimeout());
            } catch (CommunicationFailedException e) {
                handleCommunicationFailedException(e);
            }
            if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
                mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseResponseTimeouts();
            }
        }
    }

    /**
     * Runs when no ACK arrives within calculateAcknowledgeTimeout of the last send.
     */
    private class AcknowledgeTimeoutAction implements Runnable {
        @Override
        public void run() {
            try {
                setTransportState(mTransportState.acknowledgeTimeout());
            } catch (CommunicationFailedException e) {
                handleCommunicationFailedException(e);
            }
            if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
                mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseAckTimeouts();
            }
        }
    }

    /**
     * Fires after the init delay, or at once from onFatalError while NOT_READY. It reports
     * TRANSPORT_ERROR to the listener and does not release the latch.
     */
    private class InitializationErrorAction implements Runnable {
        @Override
        public void run() {
            setTransportState(mTransportState.initializationError());
            mListener.onTransportError(PinPlusReaderError.TRANSPORT_ERROR);
        }
    }

    private class AudioGarbageTimeoutAction implements Runnable {
        @Override
        public void run() {
            handleInvalidMessage();
        }
    }

    private void installInitializationErrorAction() {
        final long timeoutInMilliseconds;
        // The order matters: a PinCSR reader gets 20000 ms even if it is also Wuble. A plain
        // PINPLUS_AIR reader gets 20000 ms, and all others get 5000 ms.
        if (mReaderParameters.isPinCSR()) {
            timeoutInMilliseconds = INIT_TIMEOUT_PINCSR_MS;
        } else if (mReaderParameters.isWubleReader()) {
            timeoutInMilliseconds = INIT_TIMEOUT_WUBLE;
        } else if (mReaderParameters.getReaderType() == ReaderType.PINPLUS_AIR) {
            timeoutInMilliseconds = INIT_TIMEOUT_AIR_BT_SMART;
        } else {
            timeoutInMilliseconds = INIT_TIMEOUT_MS;
        }
        mHandler.postDelayed(mInitializationErrorAction, timeoutInMilliseconds);
    }

    private void cancelInitializationErrorAction() {
        mHandler.removeCallbacks(mInitializationErrorAction);
    }

    /**
     * Calculates a dynamic time to acknowledge message.
     *
     * @param message the framed message; null yields no timeout
     */
    protected static long calculateAcknowledgeTimeout(byte[] message) {
        // A null message gives a zero delay, and postDelayed runs a zero-delay action on the next
        // pass of the loop.
        if (message == null) {
            return 0;
        }
        // A 40-byte frame gives 2500 + 50 * 40 = 4500 ms.
        return ACK_BASE_TIMEOUT_MS + ACK_PER_BYTE_TIMEOUT_MS * message.length;
    }

    private void installAcknowledgeTimeoutAction(byte[] message) {
        mHandler.postDelayed(mAcknowledgeTimeoutAction, calculateAcknowledgeTimeout(message));
    }

    private void cancelAcknowledgeTimeoutActions() {
        mHandler.removeCallbacks(mAcknowledgeTimeoutAction);
    }

    private void resetAcknowledgeTimeoutAction(byte[] message) {
        cancelAcknowledgeTimeoutActions();
        installAcknowledgeTimeoutAction(message);
    }

    private void installResponseTimeoutAction() {
        // Uses the timeout stored by the last sendData.
        mHandler.postDelayed(mResponseTimeoutAction, mResponseTimeoutMilliseconds);
    }

    private void cancelResponseTimeoutAction() {
        mHandler.removeCallbacks(mResponseTimeoutAction);
    }

    private void resetResponseTimeoutAction() {
        cancelResponseTimeoutAction();
        installResponseTimeoutAction();
    }

    private void installAudioGarbageDelayAction(byte[] brokenMessage) {
        mHandler.postDelayed(mAudioGarbageDelayAction, Utils.getBrokenMessageTimeoutMS(
                brokenMessage));
    }

    private void cancelAudioGarbageDelayAction() {
        mHandler.removeCallbacks(mAudioGarbageDelayAction);
    }

    public boolean isDeviceConnected() {
        return mPinPlusTransport.isConnected();
    }

    public void setNewEOMSupported() {
        // Only the BtSmartGmxTransport has this setting; other transports leave it unchanged.
        if (mPinPlusTransport instanceof BtSmartGmxTransport) {
            ((BtSmartGmxTransport) mPinPlusTransport).setNewEOMSupported();
        }
    }

    public ConnectionMode getConnectionMode() {
        // Cable mode selects the ignore-and-delay handling of broken frames in
        // handleBrokenMessage.
        return mReaderParameters.getConnectionMode();
    }

    /**
     * @return the mReaderQualityIndicatorCollector
     */
    protected ReaderQualityIndicatorCollector getReaderQualityIndicatorCollector() {
        return mReaderQualityIndicatorCollector;
    }

}

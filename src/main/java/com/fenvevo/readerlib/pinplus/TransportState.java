/*
 * Drives a command/acknowledge/response exchange as a state machine: each constant answers an
 * event by returning the next state. NOT_READY becomes IDLE once the transport is ready, send
 * moves to WAIT_FOR_ACK, an ack moves to WAIT_FOR_RESPONSE, and a good response returns to IDLE
 * after every error counter is reset. Nacks, broken responses and timeouts are retried through
 * TransportController, either by resending the command or by sending a nack, until a Counter limit
 * is reached and CommunicationFailedException is thrown. Any event that a state does not override
 * falls to the base methods, which throw IllegalStateException.
 */
package com.fenvevo.readerlib.pinplus;

import com.fenvevo.android.logging.Log;

public enum TransportState {

    /**
     * Before the transport is ready, only readiness or an initialization error is accepted, and an
     * error leaves the state at NOT_READY.
     */
    NOT_READY {
        @Override
        public final TransportState transportReady() {
            return IDLE;
        }

        @Override
        public final TransportState initializationError() {
            return NOT_READY;
        }
    },
    /**
     * IDLE tolerates stray acks, nacks and responses by logging them and staying IDLE, but either
     * timeout here throws CommunicationFailedException.
     */
    IDLE {
        @Override
        public final TransportState send() {
            return WAIT_FOR_ACK;
        }

        @Override
        public final TransportState ackReceived() {
            Log.w("Ignoring unexpected Ack in IDLE");
            return IDLE;
        }

        @Override
        public final TransportState nackReceived() {
            Log.w("Ignoring unexpected Nack in IDLE");
            return IDLE;
        }

        @Override
        public final TransportState brokenResponseReceived() {
            Log.w("Ignoring unexpected broken response in IDLE");
            return IDLE;
        }

        @Override
        public final TransportState acknowledgeTimeout() throws CommunicationFailedException {
            throw new CommunicationFailedException("acknowledgeTimeout in IDLE");
        }

        @Override
        public final TransportState responseTimeout() throws CommunicationFailedException {
            throw new CommunicationFailedException("responseTimeout in IDLE");
        }

        @Override
        public final TransportState responseReceived() {
            Log.w("Ignoring unexpected response.");
            return IDLE;
        }
    },
    /**
     * While waiting for an ack, each failure path calls resendCommand, so nacks, broken responses
     * and both timeouts share the command-resend limit.
     */
    WAIT_FOR_ACK {
        @Override
        public final TransportState ackReceived() {
            // Only the resend counters are reset here; nack and broken-response counts carry over
            // until a full response arrives.
            resetNumberOfCommandResends();
            return WAIT_FOR_RESPONSE;
        }

        @Override
        public final TransportState nackReceived() throws CommunicationFailedException {
            mNumberOfNacksReceived.increase();

            resendCommand();
            return WAIT_FOR_ACK;
        }

        // With MAX_COMMAND_RESENDS at 2, two calls resend and raise the count from 0 to 2, and the
        // third call finds the maximum reached and throws before resending. The count is raised
        // only after TransportController has resent the command.
        private boolean resendCommand() throws CommunicationFailedException {
            Log.e("resendCommand() -> getNumberOfCommandResends(): " + mNumberCommandsResent.getCounterValue());
            if (mNumberCommandsResent.isMaxValueReached()) {
                Log.e("Too many command resends. Bailing out.");
                throw new CommunicationFailedException("Too many resends necessary. Communication impossible");
            }
            TransportController.getInstance().resendCommand();
            mNumberCommandsResent.increase();
            return true;
        }

        @Override
        public final TransportState responseReceived() {
            // Resets the counters of every state, then returns IDLE, because each reset returns
            // the constant it was called on.
            return IDLE.resetCommunicationErrorCounters();
        }

        @Override
        public final TransportState brokenResponseReceived() throws CommunicationFailedException {
            // The count is raised before the check, so with a limit of 3 the first two broken
            // responses each trigger a resend and the third throws.
            mBrokenResponsesReceived.increase();

            if (mBrokenResponsesReceived.isMaxValueReached()) {
                throw new CommunicationFailedException("Too many broken responses. Communication impossible");
            }

            resendCommand();
            return WAIT_FOR_ACK;
        }

        @Override
        public final TransportState acknowledgeTimeout() throws CommunicationFailedException {
            resendCommand();
            return WAIT_FOR_ACK;
        }

        @Override
        public final TransportState responseTimeout() throws CommunicationFailedException {
            resendCommand();
            return WAIT_FOR_ACK;
        }
    },
    /**
     * Once the ack has arrived, the command is not resent: broken responses and response timeouts
     * are answered with a nack instead, and late acks or ack timeouts leave the state unchanged.
     */
    WAIT_FOR_RESPONSE {
        @Override
        public final TransportState responseReceived() {
            return IDLE.resetCommunicationErrorCounters();
        }

        @Override
        public final TransportState brokenResponseReceived() throws CommunicationFailedException {
            mBrokenResponsesReceived.increase();
            // The check comes before the increase, so with MAX_NACKS_SENT at 3 up to three nacks
            // are sent and the fourth request throws. The broken-response count is raised here but
            // never checked.
            if (mNumberOfNacksSent.isMaxValueReached()) {
                throw new CommunicationFailedException("Too many NACKs send. Communication impossible");
            }
            mNumberOfNacksSent.increase();

            TransportController.getInstance().sendNack();

            return WAIT_FOR_RESPONSE;
        }

        @Override
        public final TransportState nackReceived() throws CommunicationFailedException {
            // The count is raised before the check, so with MAX_NACKS_RECEIVED at 3 the first two
            // received nacks are each answered with a nack and the third throws.
            mNumberOfNacksReceived.increase();
            if (mNumberOfNacksReceived.isMaxValueReached()) {
                throw new CommunicationFailedException("Received too many Nacks. Communication impossible");
            }
            TransportController.getInstance().sendNack();
            return WAIT_FOR_RESPONSE;
        }

        @Override
        public final TransportState responseTimeout() throws CommunicationFailedException {
            Log.w("responseTimeout received in WAIT_FOR_RESPONSE");
            // This uses the same nacks-sent counter as brokenResponseReceived, so timeouts and
            // broken responses together may send at most three nacks before this throws.
            if (mNumberOfNacksSent.isMaxValueReached()) {
                throw new CommunicationFailedException("Sent too many Nacks. Communication impossible");
            }
            mNumberOfNacksSent.increase();
            TransportController.getInstance().sendNack();
            return WAIT_FOR_RESPONSE;
        }

        @Override
        public final TransportState acknowledgeTimeout() {
            return WAIT_FOR_RESPONSE;
        }

        @Override
        public final TransportState ackReceived() {
            return WAIT_FOR_RESPONSE;
        }
    },
    /**
     * STOPPED overrides no event, so every event called on it throws IllegalStateException.
     */
    STOPPED {
    };

    /**
     * Each constant holds its own counters, so counts made in WAIT_FOR_ACK and in
     * WAIT_FOR_RESPONSE are kept apart. They are assigned only by the reset methods below.
     */
    protected Counter mNumberOfNacksReceived;
    protected Counter mNumberOfNacksSent;
    protected Counter mBrokenResponsesReceived;
    protected Counter mNumberCommandsResent;

    /**
     * Each reset puts a fresh Counter at zero on every constant, not just this one, and returns
     * this so that resets can be chained.
     */
    protected TransportState resetNumberOfNacksReceived(){
        for (TransportState transportState : TransportState.values()) {
            transportState.mNumberOfNacksReceived = new Counter(Constants.MAX_NACKS_RECEIVED);
        }
        return this;
    }

    protected TransportState resetNumberOfCommandResends(){
        for (TransportState transportState : TransportState.values()) {
            transportState.mNumberCommandsResent = new Counter(Constants.MAX_COMMAND_RESENDS);
        }
        return this;
    }

    public TransportState resetNumberOfBrokenResponses(){
        for (TransportState transportState : TransportState.values()) {
            transportState.mBrokenResponsesReceived = new Counter(Constants.MAX_BROKEN_RESPONSE_RECEIVED);
        }
        return this;
    }

    public TransportState resetNumberOfNacksSent(){
        for (TransportState transportState : TransportState.values()) {
            transportState.mNumberOfNacksSent = new Counter(Constants.MAX_NACKS_SENT);
        }
        return this;
    }

    /**
     * Chains all four resets and returns the constant it was called on.
     */
    public TransportState resetCommunicationErrorCounters(){
        return resetNumberOfCommandResends()
            .resetNumberOfNacksReceived()
            .resetNumberOfBrokenResponses()
            .resetNumberOfNacksSent();
    }

    /**
     * A state that does not override an event rejects it with IllegalStateException, naming the
     * event and the current state.
     */
    public TransportState transportReady() {
        throw new IllegalStateException("Illegal transition: transportReady() in " + this);
    }

    public TransportState send() {
        throw new IllegalStateException("Illegal transition: send() in " + this);
    }

    public TransportState ackReceived() {
        throw new IllegalStateException("Illegal transition: ackReceived() in " + this);
    }

    public TransportState nackReceived() throws CommunicationFailedException {
        throw new IllegalStateException("Illegal transition: nackReceived() in " + this);
    }

    public TransportState responseReceived() {
        throw new IllegalStateException("Illegal transition: responseReceived() in " + this);
    }

    public TransportState brokenResponseReceived() throws CommunicationFailedException {
        throw new IllegalStateException("Illegal transition: brokenResponseReceived() in " + this);
    }

    public TransportState responseTimeout() throws CommunicationFailedException {
        throw new IllegalStateException("Illegal transition: responseTimeout() in " + this);
    }

    public TransportState acknowledgeTimeout() throws CommunicationFailedException {
        throw new IllegalStateException("Illegal transition: acknowledgeTimeout() in " + this);
    }

    public TransportState initializationError() {
        throw new IllegalStateException("Illegal transition: initializationError() in " + this);
    }

    /**
     * Counts events against a fixed limit; as an inner class, each instance belongs to one enum
     * constant.
     */
    private class Counter {
        private int mCounterValue = 0;
        private final int mAllowedMax;

        public Counter(int allowedMax) {
            mAllowedMax = allowedMax;
        }

        public void increase() {
            mCounterValue++;
        }

        public int getCounterValue() {
            return mCounterValue;
        }

        /**
         * Reports true once the count equals or exceeds the limit; with a limit of 3, for example,
         * it turns true after the third increase.
         */
        public boolean isMaxValueReached() {
            if (mCounterValue < mAllowedMax) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * The limits that the reset methods give each new Counter.
     */
    private static class Constants {
        public static final int MAX_COMMAND_RESENDS = 2;
        public static final int MAX_NACKS_RECEIVED = 3;
        public static final int MAX_NACKS_SENT = 3;
        public static final int MAX_BROKEN_RESPONSE_RECEIVED = 3;
    }
}

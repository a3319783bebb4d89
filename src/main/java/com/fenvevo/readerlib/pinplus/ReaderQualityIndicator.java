/*
 * Immutable record of one reader command exchange: timing, command and response lengths, counts of
 * acks, nacks, errors, resends and timeouts, an error code, and hex identifiers. The nested
 * Builder collects values while the exchange runs, with counters that start at zero and grow by
 * one per call. create() copies them into a new instance whose fields are final. The start Date is
 * turned into text only at that point, so the record holds a formatted string rather than a Date.
 */
package com.fenvevo.readerlib.pinplus;

import com.fenvevo.readerlib.utils.TimeUtils;

import java.util.Date;

public class ReaderQualityIndicator {

    /**
     * Mutable and not synchronized; one builder accumulates a single exchange, and create() may be
     * called more than once, each time taking a snapshot of the current values.
     */
    public static class Builder {
        /**
         * Defaults to the moment the builder is constructed, so setDuration() with no argument
         * measures from then unless setTimeStamp replaces it.
         */
        private Date mTimeStamp = new Date();
        private long mDurationMs;
        private int mRspLength;
        private int mCmdLength;
        private int mAckRecv;
        private int mErrorRecv;
        private int mNackRecv;
        private int mResend;
        private int mNackSent;
        private int mAckTimeouts;
        private int mResponseTimeouts;
        private int mErrorCode;
        private String mModuleId;
        private String mCommandId;
        private String mSeqNo;
        private String mRandomServerValue;
        private String mRandomPEDValue;

        /**
         * Replacing the start time also moves the base that setDuration() measures from, so call
         * this before setDuration().
         */
        public Builder setTimeStamp(Date timeStamp) {
            this.mTimeStamp = timeStamp;
            return this;
        }

        /**
         * Writes the same field as setDurationMs, widening the int; whichever of the two or
         * setDuration() is called last decides the stored duration.
         */
        public Builder setDuration(int duration) {
            this.mDurationMs = duration;
            return this;
        }

        public Builder setRspLength(int rspLength) {
            this.mRspLength = rspLength;
            return this;
        }

        public Builder setDurationMs(long durationMs) {
            this.mDurationMs = durationMs;
            return this;
        }

        public Builder setCmdLength(int cmdLength) {
            this.mCmdLength = cmdLength;
            return this;
        }

        /**
         * Each increase method adds one to its own counter; an int counter wraps to a negative
         * value once it passes Integer.MAX_VALUE.
         */
        public Builder increaseAcksReceived() {
            this.mAckRecv++;
            return this;
        }

        public Builder increaseErrorsReceived() {
            this.mErrorRecv++;
            return this;
        }

        public Builder increaseNacksReceived() {
            this.mNackRecv++;
            return this;
        }

        public Builder increaseResends() {
            this.mResend++;
            return this;
        }

        public Builder increaseNackSent() {
            this.mNackSent++;
            return this;
        }

        public Builder increaseAckTimeouts() {
            this.mAckTimeouts++;
            return this;
        }

        public Builder increaseResponseTimeouts() {
            this.mResponseTimeouts++;
            return this;
        }

        public Builder setErrorCode(int errorCode) {
            this.mErrorCode = errorCode;
            return this;
        }

        public Builder setModuleId(String moduleId) {
            this.mModuleId = moduleId;
            return this;
        }

        public Builder setCommandId(String commandId) {
            this.mCommandId = commandId;
            return this;
        }

        /**
         * Stores the milliseconds between mTimeStamp and now; a timestamp at 10000 ms and a call
         * at 10250 ms stores 250. mTimeStamp must be non-null here, and a later call overwrites
         * the earlier result.
         */
        public Builder setDuration() {
            Date endTimestamp = new Date();
            setDurationMs(endTimestamp.getTime() - this.mTimeStamp.getTime());
            return this;
        }

        public Builder setSeqNo(String seqNo) {
            this.mSeqNo = seqNo;
            return this;
        }

        public Builder setRandomServerValue(String randomServerValue) {
            this.mRandomServerValue = randomServerValue;
            return this;
        }

        public Builder setRandomPEDValue(String randomPEDValue) {
            this.mRandomPEDValue = randomPEDValue;
            return this;
        }

        /**
         * The new instance does not follow later changes to the builder, since primitives and
         * String references are copied and the timestamp is formatted at once.
         */
        public ReaderQualityIndicator create() {
            return new ReaderQualityIndicator(this);
        }
    }

    private final String timeStamp;
    private final long durationMs;
    private final int rspLength;
    private final int cmdLength;
    private final int ackRecv;
    private final int errorRecv;
    private final int nackRecv;
    private final int resend;
    private final int nackSent;
    private final int ackTimeouts;
    private final int recvTimeouts;
    private final int errorCode;
    private final String moduleId;
    private final String commandId;
    private final String seqNo;
    private final String rndSrv;
    private final String rndPed;

    private ReaderQualityIndicator(Builder builder) {
        // Formatting happens here, once, via TimeUtils, so the record never sees later changes to
        // the Date object.
        this.timeStamp = TimeUtils.getGMTFormatFullDate(builder.mTimeStamp);
        this.durationMs = builder.mDurationMs;
        this.rspLength = builder.mRspLength;
        this.cmdLength = builder.mCmdLength;
        this.ackRecv = builder.mAckRecv;
        this.errorRecv = builder.mErrorRecv;
        this.nackRecv = builder.mNackRecv;
        this.resend = builder.mResend;
        this.nackSent = builder.mNackSent;
        this.ackTimeouts = builder.mAckTimeouts;
        // The builder's response-timeout counter is kept under the name recvTimeouts, which
        // toString prints, while the getter keeps the builder's name.
        this.recvTimeouts = builder.mResponseTimeouts;
        this.errorCode = builder.mErrorCode;
        this.moduleId = builder.mModuleId;
        this.commandId = builder.mCommandId;
        this.seqNo = builder.mSeqNo;
        this.rndSrv = builder.mRandomServerValue;
        this.rndPed = builder.mRandomPEDValue;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public int getRspLength() {
        return rspLength;
    }

    public int getCmdLength() {
        return cmdLength;
    }

    public int getAckRecv() {
        return ackRecv;
    }

    public int getErrorRecv() {
        return errorRecv;
    }

    public int getNackRecv() {
        return nackRecv;
    }

    public int getResend() {
        return resend;
    }

    public int getNackSent() {
        return nackSent;
    }

    public int getAckTimeouts() {
        return ackTimeouts;
    }

    public int getResponseTimeouts() {
        return recvTimeouts;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getCommandId() {
        return commandId;
    }

    public String getSeqNo() {
        return seqNo;
    }

    public String getRndSrv() {
        return rndSrv;
    }

    public String getRndPed() {
        return rndPed;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so an unset one prints as 'null'.
        return "ReaderQualityIndicator{" +
                "timeStamp='" + timeStamp + '\'' +
                ", durationMs=" + durationMs +
                ", rspLength=" + rspLength +
                ", cmdLength=" + cmdLength +
                ", ackRecv=" + ackRecv +
                ", errorRecv=" + errorRecv +
                ", nackRecv=" + nackRecv +
                ", resend=" + resend +
                ", nackSent=" + nackSent +
                ", ackTimeouts=" + ackTimeouts +
                ", recvTimeouts=" + recvTimeouts +
                ", errorCode=" + errorCode +
                ", moduleId='" + moduleId + '\'' +
                ", commandId='" + commandId + '\'' +
                ", seqNo='" + seqNo + '\'' +
                ", rndSrv='" + rndSrv + '\'' +
                ", rndPed='" + rndPed + '\'' +
                '}';
    }
}

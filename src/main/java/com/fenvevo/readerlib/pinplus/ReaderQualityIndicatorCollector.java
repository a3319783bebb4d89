/*
 * Tracks one request/response exchange at a time. startRecordingEvent opens a builder from the
 * request, and callers may add counters through getCurrentEventBuilder. finishRecordingEvents adds
 * response data and the elapsed time and builds the indicator. sendEvent then posts it on the Otto
 * bus from the main thread.
 */
package com.fenvevo.readerlib.pinplus;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.squareup.otto.Bus;
import com.fenvevo.readerlib.pinplus.model.BaseMessage;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.Date;

public class ReaderQualityIndicatorCollector {
    private Bus mBus;
    /**
     * Shared by startRecordingEvent and finishRecordingEvents; null until the first start, and
     * replaced by each start.
     */
    private ReaderQualityIndicator.Builder mCurrentEventBuilder;
    /**
     * Set by startRecordingEvent so finishRecordingEvents knows whether to read the PED random
     * value.
     */
    private boolean isProtectedMessage;
    public ReaderQualityIndicatorCollector(Bus bus) {
        mBus = bus;
    }

    /**
     * Discards any builder still open; a protected request records its random server value instead
     * of command and module ids, which then stay null.
     */
    public void startRecordingEvent(BaseMessage request) {
        mCurrentEventBuilder = new ReaderQualityIndicator.Builder()
                .setCmdLength(request.getLengthWithoutFrame())
                .setSeqNo(HexUtils.intToHexString(request.getSequenceNumber()))
                .setTimeStamp(new Date());
        isProtectedMessage = request.isProtectedMessage();
        if (isProtectedMessage) {
            mCurrentEventBuilder.setRandomServerValue(HexUtils.intToHexString(request.getRandomServerNumber()));
        } else {
            mCurrentEventBuilder.setCommandId(HexUtils.intToHexString(request.getCommandId()))
                    .setModuleId(HexUtils.intToHexString(request.getModuleId()));
        }
    }

    /**
     * Needs a prior startRecordingEvent. With a null response the length stays 0 and no PED value
     * is set; otherwise the length counts the unframed bytes, and a protected response must hold
     * at least five bytes.
     */
    public ReaderQualityIndicator finishRecordingEvents(@Nullable byte[] response) {
        if (response != null) {
            byte[] realResponse = Utils.removeFrame(response);
            mCurrentEventBuilder.setRspLength(realResponse.length);
            if (isProtectedMessage) {
                // the PED random value is read from byte 4 of the framed response
                mCurrentEventBuilder.setRandomPEDValue(
                        HexUtils.intToHexString(Utils.unsignedByte(response[4])));
            }
        }
        return mCurrentEventBuilder.setDuration().create();
    }

    public void sendEvent(final ReaderQualityIndicator qualityIndicator, final @Nullable byte[] response) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        // The bus sees the event on the main thread, and mBus is checked only when the runnable
        // runs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBus != null) {
                    ReaderQualityIndicatorEvent event = new ReaderQualityIndicatorEvent(qualityIndicator, response);
                    mBus.post(event);
                }
            }
        });
    }

    /**
     * Changes made through this builder, such as increaseResends, go into the indicator the next
     * finishRecordingEvents creates.
     */
    public ReaderQualityIndicator.Builder getCurrentEventBuilder() {
        return mCurrentEventBuilder;
    }
}

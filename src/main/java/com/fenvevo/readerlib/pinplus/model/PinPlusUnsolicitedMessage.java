/*
 * Holds the command id and notification id of an unsolicited reader message. The static helper
 * reads the notification id from a raw payload, so it can be obtained before an instance is built.
 */
package com.fenvevo.readerlib.pinplus.model;

import com.fenvevo.readerlib.utils.HexUtils;

public class PinPlusUnsolicitedMessage {
    public static final int NOTIFICATION_ID_PIN_ENTRY = 0x01;
    public static final int NOTIFICATION_ID_DOUBLE_TAB = 0x02;

    int mCommandId;
    int mNotificationId;

    public PinPlusUnsolicitedMessage(int commandId, int notificationId) {

        mCommandId = commandId;
        mNotificationId = notificationId;
    }

    /**
     * Looks into the payload to extract the notification_id.
     */
    public static int getNotificationIdFromPayload(byte[] payload) throws IllegalArgumentException {
        // A null payload or one shorter than three bytes is rejected because index 2 must exist.
        // The payload's hex text is added to the message.
        if (payload == null || payload.length < 3) {
            throw new IllegalArgumentException("Payload is too short" + HexUtils.bsToString(payload));
        }

        // byte #2 of the payload holds the notification_id
        return HexUtils.byteToInt(payload[2]);
    }

    public int getCommandId() {
        return mCommandId;
    }

    public int getNotificationId() {
        return mNotificationId;
    }
}

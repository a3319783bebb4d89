/*
 * Parses a protocol status reply. The constructor hands the raw frame to BaseMessage and checks
 * that byte 4 is module 0x80 and byte 5 is command 0x01. It then maps the two status bytes at
 * positions 6 and 7 to OK or BADMSG. Any other module, command or status pair makes construction
 * throw ExceptionInInitializerError, so a new instance always holds one of the two known outcomes
 * until setResponseStatus replaces it.
 */
package com.fenvevo.readerlib.pinplus.model;

import com.fenvevo.readerlib.pinplus.util.Utils;

/**
 * Value object used to store the ProtocolStatus message
 */
public class ProtocolStatusResponse extends BaseMessage {

    /* Positions and IDs */
    private static final int POSITION_MODULE_ID = 4;
    private static final int POSITION_COMMAND_ID = 5;
    private static final int POSITION_PROTOCOL_STATUS_BYTE_1 = 6;
    private static final int POSITION_PROTOCOL_STATUS_BYTE_2 = 7;
    private static final int MODULE_ID_PROTOCOL_STATUS = 0x80;
    private static final int COMMAND_ID_PROTOCOL_STATUS = 0x01;

    public static final int STATUS_BYTE_OK = 0x00;  //message syntactically correct
    public static final int STATUS_BYTE_BAD_MSG_1 = 0xFF; //Message syntactically faulty
    public static final int STATUS_BYTE_BAD_MSG_2 = 0xF8; //Message syntactically faulty
    /* -------------------------------------------------------------------------------*/

    public enum ResponseStatus {
        OK,
        BADMSG
    }

    private ResponseStatus mResponseStatus;

    /**
     * Parsing constructor for protocol status message
     *
     * @param message the raw message bytes
     */
    public ProtocolStatusResponse(byte[] message) {
        super(message);

        // Bytes go through Utils.unsignedByte before comparison so they can match constants above
        // 0x7F, such as 0x80.
        boolean isModuleId = Utils.unsignedByte(message[POSITION_MODULE_ID]) == MODULE_ID_PROTOCOL_STATUS;
        boolean isCommandId = Utils.unsignedByte(message[POSITION_COMMAND_ID]) == COMMAND_ID_PROTOCOL_STATUS;
        if (!isModuleId || !isCommandId) {
            // The module byte is concatenated as a signed Java byte, so module 0x81 prints as
            // -127.
            throw new ExceptionInInitializerError("Not a protocol status response: " + message[POSITION_MODULE_ID]);
        }

        // Both bytes must match one pair. 0x00 0x00 gives OK and 0xFF 0xF8 gives BADMSG. A mixed
        // pair such as 0x00 0xF8 falls through to the else branch and throws.
        if ((Utils.unsignedByte(message[POSITION_PROTOCOL_STATUS_BYTE_1]) == STATUS_BYTE_OK) && (Utils.unsignedByte(message[POSITION_PROTOCOL_STATUS_BYTE_2]) == STATUS_BYTE_OK)) {
            mResponseStatus = ResponseStatus.OK;
        } else if ((Utils.unsignedByte(message[POSITION_PROTOCOL_STATUS_BYTE_1]) == STATUS_BYTE_BAD_MSG_1) && (Utils.unsignedByte(message[POSITION_PROTOCOL_STATUS_BYTE_2]) == STATUS_BYTE_BAD_MSG_2)) {
            mResponseStatus = ResponseStatus.BADMSG;
        } else {
            throw new ExceptionInInitializerError("Unknown Status");
        }
    }

    public ResponseStatus getResponseStatus() {
        return mResponseStatus;
    }

    public void setResponseStatus(ResponseStatus responseStatus) {
        this.mResponseStatus = responseStatus;
    }

    @Override
    public String toString() {
        return "ProtocolStatusResponse{" +
                "mResponseStatus=" + mResponseStatus +
                '}';
    }
}

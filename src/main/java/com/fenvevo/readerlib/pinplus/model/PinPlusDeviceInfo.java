package com.fenvevo.readerlib.pinplus.model;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.util.PinPlusUtils;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.tlv.Parser;
import com.fenvevo.readerlib.utils.tlv.TlvObj;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

/**
 * Value object used to store the Device Info provided by the DeviceInfo message
 */
public class PinPlusDeviceInfo {

    private static final int MIN_MESSAGE_LENGTH = 11;

    /* TAGS */
    private static final int C1_TAG = 0xC1;
    private static final int C2_TAG = 0xC2;
    private static final int C3_TAG = 0xC3;
    private static final int C4_TAG = 0xC4;
    private static final int C5_TAG = 0xC5;
    private static final int C6_TAG = 0xC6;
    private static final int C7_TAG = 0xC7;
    private static final int C8_TAG = 0xC8;
    private static final int C9_TAG = 0xC9;
    private static final int CA_TAG = 0xCA;
    private static final int CB_TAG = 0xCB;
    private static final int CC_TAG = 0xCC;
    private static final int CD_TAG = 0xCD;
    private static final int CE_TAG = 0xCE;
    /* -------------------------------------------------------------------------------*/

    private byte[] mSvppSoftwareVersion;
    private byte[] mBaseFirmwareVersion;
    private byte[] mEmvl1KernelVersion;
    private byte[] mEmvl2KernelVersion;
    private byte[] mEmvCfg;
    private byte[] mAtmelSerialNumber;
    private String mPartNumber;
    private byte[] mTerminalSerialNumber;
    private byte[] mDisplayTextVersion;
    private byte[] mTrxState;
    private byte[] mMaxPayloadSize;
    private byte[] mLinkModuleState;
    private byte[] mBatteryState;
    private byte[] mAutomaticPowerOffTimeout;
    private final ReaderResponse mReaderResponse;

    public PinPlusDeviceInfo(ReaderResponse deviceInfoResponse) throws PinPlusParseErrorException {
        mReaderResponse = deviceInfoResponse;
        parseMessage(deviceInfoResponse.getBytes());
    }

    /**
     * Parse the DeviceInfo Message
     */
    private void parseMessage(byte[] bytes) {
        // Rejects anything under 11 bytes before framing, so an unframed input is held to the same
        // minimum as a framed one.
        if (bytes.length < MIN_MESSAGE_LENGTH) {
            throw new PinPlusParseErrorException("Message too short to have meaningful information", bytes);
        }

        // Messages may arrive with or without the STX frame; everything below assumes a framed
        // message, so the frame is added first when byte 0 is not 0x02.
        if (bytes[0] != BaseMessage.STX) { // no STX: add the frame before parsing
            bytes = Utils.addFrame(bytes);
        }

        // Protected payloads are not plain TLV, so they are rejected here instead of being handed
        // to the TLV parser.
        boolean isProtected = Utils.isProtected(bytes, true);

        if (isProtected) {//Can't parse encrypted Messages
            throw new PinPlusParseErrorException("Cannot parse protected message", bytes);
        }

        // The header's payload length locates where ETX must sit; a mismatch means a truncated or
        // padded message.
        int payloadLength = Utils.getPayloadLengthForFramedMessageFromHeader(bytes);
        if (!BaseMessage.checkLengthAndETX(bytes, payloadLength, false)) {
            String hint = "Length mismatch. Expected ETX at : " + (BaseMessage.STX_LENGTH + payloadLength + BaseMessage.CRC16_LENGTH);
            throw new PinPlusParseErrorException(hint, bytes);
        }

        // Header removal must come before postfix removal, since stripPostfix trims from the end
        // of whatever array it receives.
        byte[] payload = stripHeader(bytes);
        payload = stripPostfix(payload);

        // A frame with no TLV body is valid and leaves every field null.
        if (payload.length == 0) {
            return;
        }

        List<TlvObj> referenceList = Parser.parse(payload);

        // A repeated tag overwrites the earlier value, so the last occurrence wins. Unknown tags
        // are ignored, so newer firmware that adds tags still parses.
        for (TlvObj obj : referenceList) {
            switch (obj.getTagAsInteger()) {
                case C1_TAG: {
                    mSvppSoftwareVersion = obj.getValueBytes();
                    break;
                }

                case C2_TAG: {
                    mEmvl1KernelVersion = obj.getValueBytes();
                    break;
                }

                case C3_TAG: {
                    mEmvl2KernelVersion = obj.getValueBytes();
                    break;
                }

                case C4_TAG: {
                    mEmvCfg = obj.getValueBytes();
                    break;
                }

                case C5_TAG: {
                    mAtmelSerialNumber = obj.getValueBytes();
                    break;
                }

                case C6_TAG: {
                    try {
                        mPartNumber = new String(obj.getValueBytes(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        // If this fails, mPartNumber stays null and parsing continues.
                        Log.e("Charset UTF-8 not supported");
                    }
                    break;
                }

                case C7_TAG: {
                    mTerminalSerialNumber = obj.getValueBytes();
                    break;
                }

                case C8_TAG: {
                    mDisplayTextVersion = obj.getValueBytes();
                    break;
                }

                case C9_TAG: {
                    mTrxState = obj.getValueBytes();
                    break;
                }

                case CA_TAG: {
                    mMaxPayloadSize = obj.getValueBytes();
                    break;
                }

                case CB_TAG: {
                    mLinkModuleState = obj.getValueBytes();
                    break;
                }

                case CC_TAG: {
                    mBatteryState = obj.getValueBytes();
                    break;
                }

                case CD_TAG: {
                    mAutomaticPowerOffTimeout = obj.getValueBytes();
                    break;
                }

                case CE_TAG: {
                    mBaseFirmwareVersion = obj.getValueBytes();
                    break;
                }

                default: {
                    //NOOP, we skip the tlv objects that we don't recognize..
                }
            }
        }
    }

    /**
     * Drops the fixed 8-byte frame header, so the TLV payload starts at index 8 of the framed
     * message.
     */
    private static byte[] stripHeader(byte[] bytes) {
        return Arrays.copyOfRange(bytes, 8, bytes.length);
    }

    /**
     * Drops the 3 trailing frame bytes that come after the payload, ETX among them.
     */
    private static byte[] stripPostfix(byte[] bytes) {
        return Arrays.copyOfRange(bytes, 0, bytes.length - 3);
    }

    /**
     * Returns SVPP Software Version available in C1 TLV
     */
    public byte[] getSvppSoftwareVersion() {
        return mSvppSoftwareVersion;
    }

    /**
     * Returns EMV L1 Kernel Version available in C2 TLV
     */
    public byte[] getEmvl1KernelVersion() {
        return mEmvl1KernelVersion;
    }

    /**
     * Returns EMV L2 Kernel Version available in C3 TLV
     */
    public byte[] getEmvl2KernelVersion() {
        return mEmvl2KernelVersion;
    }

    /**
     * Returns EMV configuration for Terminal available in C4 TLV
     */
    public byte[] getEmvCfg() {
        return mEmvCfg;
    }

    /**
     * Returns Atmel Serial Number available in C5 TLV
     */
    public byte[] getAtmelSerialNumber() {
        return mAtmelSerialNumber;
    }

    /**
     * Returns Part Number in C6 TLV
     */
    public String getPartNumber() {
        return mPartNumber;
    }

    /**
     * Returns Terminal Serial Number, available in C7 TLV
     */
    public byte[] getTerminalSerialNumber() {
        return mTerminalSerialNumber;
    }

    /**
     * Returns Display Text Version in C8 TLV
     */
    public byte[] getDisplayTextVersion() {
        return mDisplayTextVersion;
    }

    /**
     * Returns TRx State in C9 TLV
     */
    public byte[] getTrxState() {
        return mTrxState;
    }

    /**
     * Returns Max Payload Size in CA TLV
     */
    public byte[] getMaxPayloadSize() {
        return mMaxPayloadSize;
    }

    /**
     * Returns Link Module State in CB TLV
     */
    public byte[] getLinkModuleState() {
        return mLinkModuleState;
    }

    /**
     * Returns Battery State in CC TLV, e.g. 75 = 75%
     *
     * @return int as percent value, -1 if not available
     */
    public int getBatteryStatePercent() {
        // The -1 sentinel covers both a missing CC tag and an empty value.
        if (mBatteryState == null || mBatteryState.length <= 0) {
            return -1;
        }

        // The byte is signed, so raw values 0x80..0xFF come back negative; percentages 0..100 fit
        // in 0..0x64.
        return mBatteryState[0];
    }

    /**
     * Returns Automatic Power Off Timeout in CD TLV
     */
    public byte[] getAutomaticPowerOffTimeout() {
        return mAutomaticPowerOffTimeout;
    }

    /**
     * Returns DeviceInfo Object from the Decoded Information
     *
     * @param readerParameters the basic/static info about the reader
     * @throws PinPlusParseErrorException the exception is thrown if parsing fails.
     */
    public CardReaderDeviceInfo getCardReaderDeviceInfo(ReaderParameters readerParameters) throws PinPlusParseErrorException {
        // Only Air readers report a base firmware version (CE); other reader types pass a null
        // baseFW.
        String baseFwType = readerParameters.getReaderType() == ReaderType.PINPLUS_AIR ? "air" : "pin+";
        Integer baseFW = null;
        if (readerParameters.getReaderType() == ReaderType.PINPLUS_AIR) {
            baseFW = PinPlusUtils.getFirmwareVersionInteger(mBaseFirmwareVersion);
        }
        return new CardReaderDeviceInfo(CardReaderDevice.DeviceId.ID_PINPLUS,
                getBatteryStatePercent(),
                PinPlusUtils.getSerialNumberAsString(mTerminalSerialNumber),
                PinPlusUtils.getFirmwareVersionAsString(mSvppSoftwareVersion),
                PinPlusUtils.getFirmwareVersionInteger(mSvppSoftwareVersion),
                baseFW,
                baseFwType,
                readerParameters.getReaderType(),
                readerParameters.getConnectionMode());
    }

    /**
     * Returns the reader response this info was parsed from.
     */
    public ReaderResponse getReaderResponse() {
        return mReaderResponse;
    }

    /**
     * Check if the device is a Born Device, i.e. the Link Module State is 0.
     */
    public boolean isBornDevice() {

        // No CB tag, or an empty one (parsed as null), is not a born device.
        if (mLinkModuleState != null && mLinkModuleState[0] == 0) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return "PinPlusDeviceInfo{" +
                "mSvppSoftwareVersion=" + PinPlusUtils.getFirmwareVersionInteger(mSvppSoftwareVersion) +
                ", mBaseFirmwareVersion=" + PinPlusUtils.getFirmwareVersionInteger(mBaseFirmwareVersion) +
                ", mEmvl1KernelVersion=" + Arrays.toString(mEmvl1KernelVersion) +
                ", mEmvl2KernelVersion=" + Arrays.toString(mEmvl2KernelVersion) +
                ", mEmvCfg=" + Arrays.toString(mEmvCfg) +
                ", mAtmelSerialNumber=" + Arrays.toString(mAtmelSerialNumber) +
                ", mPartNumber='" + mPartNumber + '\'' +
                ", mTerminalSerialNumber=" + Arrays.toString(mTerminalSerialNumber) +
                ", mDisplayTextVersion=" + Arrays.toString(mDisplayTextVersion) +
                ", mTrxState=" + Arrays.toString(mTrxState) +
                ", mMaxPayloadSize=" + Arrays.toString(mMaxPayloadSize) +
                ", mLinkModuleState=" + Arrays.toString(mLinkModuleState) +
                ", mBatteryState=" + Arrays.toString(mBatteryState) +
                ", mAutomaticPowerOffTimeout=" + Arrays.toString(mAutomaticPowerOffTimeout) +
                ", mReaderResponse=" + mReaderResponse +
                '}';
    }
}

/*
 * Holds the identity, battery level, serial number, firmware versions, name, reader type and
 * connection mode of one card reader. All values are set once through the constructor and read
 * through getters. No setters exist, so changing a value means building a new instance.
 */
package com.fenvevo.readerlib.model;

import com.fenvevo.readerlib.Devices.CardReaderDevice;

public class CardReaderDeviceInfo {

    public static final int FIRMWARE_VERSION_UNKNOWN = -1;

    private CardReaderDevice.DeviceId mDeviceId;
    private int mBatteryLevel;
    private String mSerialNumber;
    private String mFirmwareVersionString;
    /**
     * Both firmware numbers are boxed Integers, so either can be null when the version is not
     * known; callers must check before unboxing.
     */
    private Integer mFirmwareVersionInt;
    private Integer mBaseFirmwareVersion;
    private String mDeviceName;
    private ReaderType mReaderType;
    private ConnectionMode mConnectionMode;

    /**
     * Stores every argument as given, with no validation, so null references are kept and returned
     * unchanged by the getters.
     */
    public CardReaderDeviceInfo(CardReaderDevice.DeviceId deviceId, int batteryLevel, String serialNumber, String firmwareVersionString, Integer firmwareVersionInt, Integer baseFirmwareVersion, String deviceName, ReaderType readerType, ConnectionMode connectionMode) {
        mDeviceId = deviceId;
        mBatteryLevel = batteryLevel;
        mSerialNumber = serialNumber;
        mFirmwareVersionString = firmwareVersionString;
        mFirmwareVersionInt = firmwareVersionInt;
        mBaseFirmwareVersion = baseFirmwareVersion;
        mDeviceName = deviceName;
        mReaderType = readerType;
        mConnectionMode = connectionMode;
    }

    public CardReaderDevice.DeviceId getDeviceId() {
        return mDeviceId;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getFirmwareVersionString() {
        return mFirmwareVersionString;
    }

    public Integer getFirmwareVersionInt() {
        return mFirmwareVersionInt;
    }

    public Integer getBaseFirmwareVersion() {
        return mBaseFirmwareVersion;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public ReaderType getReaderType() {
        return mReaderType;
    }

    public ConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    @Override
    public String toString() {
        // Quotes the string fields; a null string prints as 'null', and a null Integer or enum
        // prints as null.
        final StringBuilder sb = new StringBuilder("CardReaderDeviceInfo{");
        sb.append("mDeviceId=").append(mDeviceId);
        sb.append(", mBatteryLevel=").append(mBatteryLevel);
        sb.append(", mSerialNumber='").append(mSerialNumber).append('\'');
        sb.append(", mFirmwareVersionString='").append(mFirmwareVersionString).append('\'');
        sb.append(", mFirmwareVersionInt=").append(mFirmwareVersionInt);
        sb.append(", mBaseFirmwareVersion=").append(mBaseFirmwareVersion);
        sb.append(", mDeviceName='").append(mDeviceName).append('\'');
        sb.append(", mReaderType=").append(mReaderType);
        sb.append(", mConnectionMode=").append(mConnectionMode);
        sb.append('}');
        return sb.toString();
    }
}

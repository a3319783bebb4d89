/*
 * Turns integer codes from Bluetooth GATT, connection and bond state into the names of their
 * BluetoothGatt, BluetoothProfile or BluetoothDevice constants, for logging and messages.
 */
package com.fenvevo.readerlib.pinplus.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

public class BluetoothUtils {
	/**
	 * Compares against each GATT status constant in turn and falls back to a prefixed number, e.g.
	 * status 999 gives "UNKNOWN_999"; it never throws.
	 */
	public static String getGattOperationStateString (int status){
		if(status == BluetoothGatt.GATT_SUCCESS) {
			return "GATT_SUCCESS";
		} else if (status == BluetoothGatt.GATT_READ_NOT_PERMITTED) {
			return "GATT_READ_NOT_PERMITTED";
		} else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
			return "GATT_WRITE_NOT_PERMITTED";
		} else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
			return "GATT_INSUFFICIENT_AUTHENTICATION";
		} else if (status == BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED) {
			return "GATT_REQUEST_NOT_SUPPORTED";
		} else if (status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION){
			return "GATT_INSUFFICIENT_ENCRYPTION";
		} else if (status == BluetoothGatt.GATT_INVALID_OFFSET) {
			return "GATT_INVALID_OFFSET";
		} else if (status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) {
			return "GATT_INVALID_ATTRIBUTE_LENGTH";
		} else if (status == BluetoothGatt.GATT_FAILURE){
			return "GATT_FAILURE";
		} else {
			return "UNKNOWN_" + status;
		}
	}
	
	/**
	 * Despite the parameter name this maps the four BluetoothProfile connection states; anything
	 * else gives "UNKNOWN_" plus the number.
	 */
	public static String getBluetoothGattStateString (int status)
	{
		if(status == BluetoothProfile.STATE_CONNECTED)
		{
			return "STATE_CONNECTED";
		}
		else if(status == BluetoothProfile.STATE_DISCONNECTED)
		{
			return "STATE_DISCONNECTED";
		}
		else if (status == BluetoothProfile.STATE_DISCONNECTING)
		{
			return "STATE_DISCONNECTING";
		}
		else if (status == BluetoothProfile.STATE_CONNECTING)
		{
			return "STATE_CONNECTING";
		}
		else 
		{
			return "UNKNOWN_" + status;
		}
	}

	public static String getBondStateString(int state) {
		switch (state) {
			case BluetoothDevice.BOND_NONE: return "BOND_NONE";
			case BluetoothDevice.BOND_BONDED: return "BOND_BONDED";
			case BluetoothDevice.BOND_BONDING: return "BOND_BONDING";
			// Unlike the two methods above, an unknown bond state throws IllegalArgumentException
			// instead of returning a fallback string.
			default: throw new IllegalArgumentException("Unkown state " + state);
		}
	}
}

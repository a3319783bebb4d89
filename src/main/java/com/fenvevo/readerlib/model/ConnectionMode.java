/*
 * How a reader is linked: by cable or Bluetooth Smart.
 */
package com.fenvevo.readerlib.model;

public enum ConnectionMode {
    CABLE,
    BLUETOOTH_SMART
}

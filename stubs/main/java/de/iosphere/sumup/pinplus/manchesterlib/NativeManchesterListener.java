/*
 * Stand-in for the native Manchester modem's listener interface.
 */
package de.iosphere.sumup.pinplus.manchesterlib;

public interface NativeManchesterListener {
    void onReceived(int status, byte[] data);

    void onSent(int status);
}

/*
 * Static helpers that start or undo bonding, confirm pairing and find bonded devices by address
 * through the default Bluetooth adapter. Where the public API is not used (below API 19 for
 * createBond and setPairingConfirmation, and always for removeBond), the BluetoothDevice method is
 * called through reflection. Reflection failures are printed or logged and not rethrown, so
 * callers see only a false result or nothing.
 */
package com.fenvevo.readerlib.pinplus.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.support.annotation.Nullable;

import com.fenvevo.android.logging.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

public class BluetoothDeviceUtils {

    /**
     * Wrapper to handle pre-Kitkat createBond methods
     * @param device BluetoothDevice requested to bond to
     * @return {@code true} if bonding was started
     */
    public static boolean createBond(BluetoothDevice device) {
        boolean requested = false;

        // From API 19 the public method is called directly; older releases look up the same
        // no-argument method by name, and any of the three caught exceptions leaves requested
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            requested = device.createBond();
        } else {
            try {
                Method method = BluetoothDevice.class.getMethod("createBond");
                Object obj = method.invoke(device);
                requested = (Boolean) obj;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        return requested;
    }

    /**
     * Uses reflection on every API level and discards the result; any exception, including one
     * thrown inside the invoked method, is only logged, so callers cannot tell whether unbonding
     * started.
     */
    public static void removeBond(BluetoothDevice device){
        Method m = null;
        try {
            m = BluetoothDevice.class.getMethod("removeBond");
            m.invoke(device);
        } catch (Exception e) {
            Log.e(e.toString());
        }
    }

    /**
     * Wrapper to handle pre-Kitkat pairing confirmation
     * @param device BluetoothDevice to confirm actions for
     */
    public static void setPairingConfirmation(BluetoothDevice device) {
        // Always confirms with true; below API 19 the method is looked up with a primitive boolean
        // parameter and failures are only printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            device.setPairingConfirmation(true);
        } else {
            try {
                Method method = BluetoothDevice.class.getMethod("setPairingConfirmation", Boolean.TYPE);
                method.invoke(device, true);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    public static BluetoothDevice getBluetoothDeviceByAddress(String macAddress) {
        // Only bonded devices are searched, so a device that is merely in range yields null.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new IllegalStateException("Default bluetooth adapter is null. This device " +
                    "doesn't have Bluetooth");
        }

        for (BluetoothDevice device : adapter.getBondedDevices()) {
            // Exact String comparison, so format and letter case must match the adapter's address;
            // the first match wins.
            if (device.getAddress().equals(macAddress)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Same bonded-device search as getBluetoothDeviceByAddress, reduced to a yes/no answer and
     * without the adapter null check.
     */
    public static boolean isPairedDevice(String macAddress) {
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        if (pairedDevices.isEmpty()) {
            return false;
        }
        for (BluetoothDevice device : pairedDevices) {
            if (device.getAddress().equals(macAddress)) {
                return true;
            }
        }
        return false;
    }
}

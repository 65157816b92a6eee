/*
 * Logs Bluetooth diagnostics as a side effect of construction. With no default adapter it logs
 * only that. Otherwise it requests A2DP and headset profile proxies, and as each one connects
 * asynchronously it logs every connected device's name, profile and class, then closes that proxy.
 */
package com.cysadex.call;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.cysadex.log.Logger;

/**
 * Helper to output some diagnostics information about the bluetooth API and
 * any devices which may be connected.
 */
class BluetoothAdapterDiags {
    BluetoothAdapterDiags(final Context context, final Logger log) {
        final BluetoothAdapter btad = BluetoothAdapter.getDefaultAdapter();

        if (btad == null) {
            //Device does not support bluetooth
            log.i("No bluetooth adapter available");
        } else {
            log.i("Logging bluetooth hardware");
            // One listener serves both profiles; the profile argument tells them apart in the log.
            final BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceDisconnected(int profile) {
                }

                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    /* logs the connected devices to help diagnose bluetooth problems */
                    for (final BluetoothDevice device : proxy.getConnectedDevices()) {
                        log.i("Bluetooth device: ", " name: ", device.getName(), " profile: ", profile);
                        final BluetoothClass bdclass = device.getBluetoothClass();
                        log.i("Bluetooth device class: ", bdclass.getDeviceClass(),
                                " major class: ", bdclass.getMajorDeviceClass());
                    }
                    // Closing here releases each proxy right after its devices are logged, so
                    // nothing stays bound.
                    btad.closeProfileProxy(profile, proxy);
                }
            };

            final int headset = BluetoothProfile.HEADSET;
            final int a2dp = BluetoothProfile.A2DP;
            final int profiles[] = {a2dp, headset};

            for (int profile : profiles) {
                // A false return means the proxy request could not be made, so no callback and no
                // device lines follow for that profile.
                if (!btad.getProfileProxy(context, listener, profile)) {
                    log.i("Failed to retrieve bluetooth devices for profile ", profile);
                }
            }
        }
    }
}

/*
 * Builds the intent filter for the plugin's BLE event broadcasts. It declares the plugin's BLE
 * category and registers every event action defined in BlePluginGlobals. It also adds the
 * platform's device-found action, so both kinds of broadcast can reach one receiver.
 */
package com.talbelia.tools.blebaseplugin;

import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;

public class BleIntentFilter extends IntentFilter {
    public BleIntentFilter() {
        addCategory(BlePluginGlobals.CATEGORY_BLE);

        // A receiver registered with this filter never gets an action left out of this list, so
        // each new action constant needs a matching line here.
        addAction(BlePluginGlobals.ACTION_INITIALIZED);
        addAction(BlePluginGlobals.ACTION_LESCAN_STARTED);
        addAction(BlePluginGlobals.ACTION_CONNECTION_STATE_CHANGED);
        addAction(BlePluginGlobals.ACTION_PERIPHERAL_DISCOVERED);
        addAction(BlePluginGlobals.ACTION_DISCOVERY_CANCELED);
        addAction(BlePluginGlobals.ACTION_DISCOVERY_COMPLETED);
        addAction(BlePluginGlobals.ACTION_SERVICE_DISCOVERED);
        addAction(BlePluginGlobals.ACTION_CHARACTERISTIC_DISCOVERED);
        addAction(BlePluginGlobals.ACTION_CHARACTERISTIC_NOTIFICATION_SET);
        addAction(BlePluginGlobals.ACTION_CHARACTERISTIC_WRITTEN);
        addAction(BlePluginGlobals.ACTION_CHARACTERISTIC_READ);
        addAction(BlePluginGlobals.ACTION_CHARACTERISTIC_CHANGED);
        addAction(BlePluginGlobals.ACTION_RSSI_READ);
        addAction(BlePluginGlobals.ACTION_MTU_CHANGED);
        addAction(BlePluginGlobals.ACTION_DEVICE_FINALIZED);
        // This is a platform action, outside the plugin's namespace, which the system broadcasts
        // during Bluetooth device discovery.
        addAction(BluetoothDevice.ACTION_FOUND);
    }
}

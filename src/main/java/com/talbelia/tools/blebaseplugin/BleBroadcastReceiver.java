/*
 * Turns broadcast intents into typed callback calls: onReceive matches the intent's action against
 * a fixed list of action strings, unpacks that action's extras (device address, UUIDs, byte
 * payloads, status flags) and calls the matching hook. Every hook has an empty body, so a subclass
 * overrides only the events it needs and the rest are ignored. The Bluetooth system ACTION_FOUND
 * broadcast is routed into the same peripheralDiscovered hook as the custom discovery action. An
 * intent whose action matches no branch is dropped without any call.
 */
package com.talbelia.tools.blebaseplugin;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * abstract Class for interactions with BleConnectorService
 */

public abstract class BleBroadcastReceiver extends BroadcastReceiver  {

    /**
     * Protected so that subclasses can log under the same tag; onReceive itself logs nothing.
     */
    protected static final String LOG_TAG = "BleBroadcastReceiver";

    /**
     * The action is compared branch by branch with equals, so each intent reaches at most one
     * hook. A missing extra falls back to the default given at its getter: string, byte-array and
     * UUID extras become null, RSSI and MTU become 0, and GATT_SUCCESS becomes false except in the
     * scan-started case.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("de.talbelia.plugins.ble.action.LESCAN_STARTED")) {

            // The success flag defaults to true here, unlike every other GATT_SUCCESS read, so a
            // scan-started broadcast without the extra counts as successful.
            leScanStarted(intent.getBooleanExtra("de.talbelia.plugins.ble.extra.GATT_SUCCESS", true));

        } else if (intent.getAction().equals("de.talbelia.plugins.ble.action.PERIPHERAL_DISCOVERED")) {

            // The extras are passed in the hook's parameter order: full advertisement bytes, then
            // device-name bytes, then manufacturer-data bytes.
            peripheralDiscovered(
                    intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS"),
                    intent.getIntExtra("de.talbelia.plugins.ble.extra.RSSI", 0),
                    intent.getByteArrayExtra("de.talbelia.plugins.ble.extra.ADV_DATA"),
                    intent.getByteArrayExtra("de.talbelia.plugins.ble.extra.ADV_DATA_DEVICENAME"),
                    intent.getByteArrayExtra("de.talbelia.plugins.ble.extra.ADV_DATA_MANUFACTURERDATA")
            );

        } else if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {

            // This is a classic discovery result from the Bluetooth system, and the name extra may
            // be absent.
            String deviceName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // RSSI arrives as a short. Short.MIN_VALUE (-32768) stands for a missing value and is
            // widened unchanged to the int parameter.
            short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

            // Both the device and its name are required, so a found device without a name never
            // reaches peripheralDiscovered.
            if (device != null && deviceName != null) {
                try {
                    // The name's UTF-8 bytes go in the advertisement-data position, and the
                    // device-name and manufacturer-data arguments are empty arrays rather than
                    // null. For example, a device named "Lamp" yields the four bytes 4C 61 6D 70
                    // as advertisementData.
                    this.peripheralDiscovered(device.getAddress(), rssi, deviceName.getBytes("UTF-8"), new byte[0], new byte[0]);
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this branch is not expected to
                    // run; it only prints the stack trace.
                    e.printStackTrace();
                }
            }

        } else if (intent.getAction().equals("de.talbelia.plugins.ble.action.DISCOVERY_CANCELED")) {

            discoveryCanceled(intent.getBooleanExtra("de.talbelia.plugins.ble.extra.GATT_SUCCESS", false));

        } else if (intent.getAction().equals("de.talbelia.plugins.ble.action.CONNECTION_STATE_CHANGED")) {
            String address = intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS");
            // CONNECTION_STATE is passed as connected and the GATT_SUCCESS extra as success, in
            // that order. Keep this order when changing either side.
            boolean success = intent.getBooleanExtra("de.talbelia.plugins.ble.extra.GATT_SUCCESS", false);
            boolean connectionState = intent.getBooleanExtra("de.talbelia.plugins.ble.extra.CONNECTION_STATE", false);

            connectionStateChanged(address, connectionState, success);

        } else if (intent.getAction().equals("de.talbelia.plugins.ble.action.DISCOVERY_COMPLETED")) {

            discoveryCompleted(intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS"));

        } else if (intent.getAction().equals("de.talbelia.plugins.ble.action.SERVICE_DISCOVERED")) {

            // UUID extras are read with getSerializableExtra and cast. A missing extra yields
            // null, while an extra of another type throws ClassCastException here.
            serviceDiscovered(
                    intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS"),
                    (UUID) intent.getSerializableExtra("de.talbelia.plugins.ble.extra.SERVICE_UUID"));

        } else if (intent.getAction().equals("de.talbelia.plugins.ble.action.CHARACTERISTIC_DISCOVERED")) {

            characteristicDiscovered(
                    intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS"),
                    (UUID) intent.getSerializableExtra("de.talbelia.plugins.ble.extra.SERVICE_UUID"),
                    (UUID) intent.getSerializableExtra("de.talbelia.plugins.ble.extra.CHARACTERISTIC_UUID"));

        } else if (intent.getAction().equals("de.talbelia.plugins.ble.action.CHARACTERISTIC_WRITTEN")) {

            // The written, read and changed branches read the same address, service,
            // characteristic and data extras. Only CHARACTERISTIC_CHANGED carries no GATT_SUCCESS
            // flag.
            characteristicWritten(
                    intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS"),
                    (UUID) intent.getSerializableExtra("de.talbelia.plugins.ble.extra.SERVICE_UUID"),
                    (UUID) intent.getSerializableExtra("de.talbelia.plugins.ble.extra.CHARACTERISTIC_UUID"),
                    intent.getByteArrayExtra("de.talbelia.plugins.ble.extra.CHARACTERISTIC_DATA"),
                    intent.getBooleanExtra("de.talbelia.plugins.ble.extra.GATT_SUCCESS", false));

        } else if (intent.getAction().equals("de.talbelia.plugins.ble.action.CHARACTERISTIC_READ")) {

            characteristicRead(
                    intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS"),
                    (UUID) intent.getSerializableExtra("de.talbelia.plugins.ble.extra.SERVICE_UUID"),
                    (UUID) intent.getSerializableExtra("de.talbelia.plugins.ble.extra.CHARACTERISTIC_UUID"),
                    intent.getByteArrayExtra("de.talbelia.plugins.ble.extra.CHARACTERISTIC_DATA"),
                    intent.getBooleanExtra("de.talbelia.plugins.ble.extra.GATT_SUCCESS", false));

        } else if (intent.getAction().equals("de.talbelia.plugins.ble.action.CHARACTERISTIC_CHANGED")) {

            characteristicChanged(
                    intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS"),
                    (UUID) intent.getSerializableExtra("de.talbelia.plugins.ble.extra.SERVICE_UUID"),
                    (UUID) intent.getSerializableExtra("de.talbelia.plugins.ble.extra.CHARACTERISTIC_UUID"),
                    intent.getByteArrayExtra("de.talbelia.plugins.ble.extra.CHARACTERISTIC_DATA"));

        } else if (intent.getAction().equals("de.talbelia.plugins.ble.action.CHARACTERISTIC_NOTIFICATION_SET")) {

            characteristicNotificationSet(
                    intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS"),
                    (UUID) intent.getSerializableExtra("de.talbelia.plugins.ble.extra.SERVICE_UUID"),
                    (UUID) intent.getSerializableExtra("de.talbelia.plugins.ble.extra.CHARACTERISTIC_UUID"),
                    intent.getBooleanExtra("de.talbelia.plugins.ble.extra.NOTIFICATION_STATE", false),
                    intent.getBooleanExtra("de.talbelia.plugins.ble.extra.GATT_SUCCESS", false));

        } else if (intent.getAction().equals("de.talbelia.plugins.ble.action.RSSI_READ")) {

            // RSSI defaults to 0 here, not to Short.MIN_VALUE as in the ACTION_FOUND branch, so a
            // missing value looks the same as a reading of 0.
            rssiRead(
                    intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS"),
                    intent.getIntExtra("de.talbelia.plugins.ble.extra.RSSI", 0),
                    intent.getBooleanExtra("de.talbelia.plugins.ble.extra.GATT_SUCCESS", false));

        } else if (intent.getAction().equals("de.talbelia.plugins.ble.action.MTU_CHANGED")) {

            mtuChanged(
                    intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS"),
                    intent.getIntExtra("de.talbelia.plugins.ble.extra.MTU_SIZE", 0),
                    intent.getBooleanExtra("de.talbelia.plugins.ble.extra.GATT_SUCCESS", false));

        } else if (intent.getAction().equals("de.talbelia.plugins.ble.action.DEVICE_FINALIZED")) {

            deviceFinalized(intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS"));

        }
    }

    /**
     * Each default hook does nothing. It receives exactly the values unpacked in onReceive,
     * including nulls for absent extras.
     */
    public void leScanStarted(boolean success) {}

    /**
     * RSSI may hold Short.MIN_VALUE when the call came from ACTION_FOUND without an RSSI extra.
     */
    public void peripheralDiscovered(String deviceAddress, int RSSI, byte[] advertisementData, byte[] deviceName, byte[] manufacturerData) {}

    public void connectionStateChanged(String deviceAddress, boolean connected, boolean success) {}

    public void discoveryCompleted(String deviceAddress) {}

    public void discoveryCanceled(boolean success) {}

    public void deviceFinalized(String deviceAddress) {}

    public void serviceDiscovered(String deviceAddress, UUID serviceUUID) {}

    public void characteristicDiscovered(String deviceAddress, UUID serviceUUID, UUID characteristicUUID) {}

    public void characteristicWritten(String deviceAddress, UUID serviceUUID, UUID characteristicUUID, byte[] value, boolean success) {}

    public void characteristicRead(String deviceAddress, UUID serviceUUID, UUID characteristicUUID, byte[] value, boolean success) {}

    public void characteristicChanged(String deviceAddress, UUID serviceUUID, UUID characteristicUUID, byte[] value) {}

    public void characteristicNotificationSet(String deviceAddress, UUID serviceUUID, UUID characteristicUUID, boolean notificationState, boolean success) {}

    public void rssiRead(String deviceAddress, int rssi, boolean success) {}

    public void mtuChanged(String deviceAddress, int mtu, boolean success) {}
}

/*
 * Builds the Intents that carry BLE events as broadcasts. Each static method creates an Intent
 * whose action string names the event, adds the shared BLE category, and stores the event's values
 * as extras under fixed key strings. Readers tell events apart by action and must read each extra
 * with the same key and type: booleans, ints, strings, byte arrays, and UUIDs, which go in through
 * the Serializable overload of putExtra. Some keys, such as GATT_SUCCESS and RSSI, are reused
 * across events, so a key's meaning depends on the action it arrives with.
 */
package com.talbelia.tools.blebaseplugin;

import android.content.Intent;

import java.util.UUID;

/**
 * Every action and key string is written out in full in each method, so renaming one means
 * changing each occurrence here and every reader that looks it up.
 */
public class BleIntentFactory {
    /**
     * Carries only the status flag and no device address.
     */
    public static Intent LeScanStarted(boolean gattSuccess)
    {
        Intent intent = new Intent("de.talbelia.plugins.ble.action.LESCAN_STARTED");
        intent.addCategory("de.talbelia.plugins.ble.category.BLE");
        intent.putExtra("de.talbelia.plugins.ble.extra.GATT_SUCCESS", gattSuccess);
        return intent;
    }

    public static Intent AdapterEnabled(boolean enabled)
    {
        Intent intent = new Intent("de.talbelia.plugins.ble.action.BLUETOOTH_ADAPTER_ENABLED");
        intent.addCategory("de.talbelia.plugins.ble.category.BLE");
        // BleAdapterReceiver reads the enabled flag from GATT_SUCCESS.
        intent.putExtra("de.talbelia.plugins.ble.extra.GATT_SUCCESS", enabled);
        return intent;
    }

    /**
     * As with LeScanStarted, only GATT_SUCCESS is set and no address is included.
     */
    public static Intent DiscoveryCanceled(boolean gattSuccess)
    {
        Intent intent = new Intent("de.talbelia.plugins.ble.action.DISCOVERY_CANCELED");
        intent.addCategory("de.talbelia.plugins.ble.category.BLE");
        intent.putExtra("de.talbelia.plugins.ble.extra.GATT_SUCCESS", gattSuccess);
        return intent;
    }
    /**
     * The parameters come in the order address, gattSuccess, isConnected. Swapping the two
     * booleans at a call site still compiles, but it stores each value under the other key.
     */
    public static Intent ConnectionStateChanged(String address, boolean gattSuccess, boolean isConnected)
    {
        Intent intent = new Intent("de.talbelia.plugins.ble.action.CONNECTION_STATE_CHANGED");
        intent.addCategory("de.talbelia.plugins.ble.category.BLE");
        intent.putExtra("de.talbelia.plugins.ble.extra.ADDRESS", address);
        intent.putExtra("de.talbelia.plugins.ble.extra.GATT_SUCCESS", gattSuccess);
        intent.putExtra("de.talbelia.plugins.ble.extra.CONNECTION_STATE", isConnected);
        return intent;
    }

    /**
     * A reader must fetch the UUIDs with getSerializableExtra and cast them to UUID, and fetch the
     * data with getByteArrayExtra. The order in which extras are added has no effect because they
     * are looked up by key.
     */
    public static Intent CharacteristicRead(String address, UUID service, UUID characteristic, byte[] characteristicData, boolean gattSuccess)
    {
        Intent intent = new Intent("de.talbelia.plugins.ble.action.CHARACTERISTIC_READ");
        intent.addCategory("de.talbelia.plugins.ble.category.BLE");
        intent.putExtra("de.talbelia.plugins.ble.extra.ADDRESS", address);
        intent.putExtra("de.talbelia.plugins.ble.extra.CHARACTERISTIC_UUID", characteristic);
        intent.putExtra("de.talbelia.plugins.ble.extra.SERVICE_UUID", service);
        intent.putExtra("de.talbelia.plugins.ble.extra.CHARACTERISTIC_DATA", characteristicData);
        intent.putExtra("de.talbelia.plugins.ble.extra.GATT_SUCCESS", gattSuccess);
        return intent;
    }

    public static Intent CharacteristicWritten(String address, UUID service, UUID characteristic, byte[] characteristicData, boolean gattSuccess)
    {
        Intent intent = new Intent("de.talbelia.plugins.ble.action.CHARACTERISTIC_WRITTEN");
        intent.addCategory("de.talbelia.plugins.ble.category.BLE");
        intent.putExtra("de.talbelia.plugins.ble.extra.ADDRESS", address);
        intent.putExtra("de.talbelia.plugins.ble.extra.CHARACTERISTIC_UUID", characteristic);
        intent.putExtra("de.talbelia.plugins.ble.extra.SERVICE_UUID", service);
        intent.putExtra("de.talbelia.plugins.ble.extra.CHARACTERISTIC_DATA", characteristicData);
        intent.putExtra("de.talbelia.plugins.ble.extra.GATT_SUCCESS", gattSuccess);
        return intent;
    }

    /**
     * No GATT_SUCCESS extra is set, so a reader asking for it with getBooleanExtra gets the
     * default value it passes in.
     */
    public static Intent CharacteristicChanged(String address, UUID service, UUID characteristic, byte[] characteristicData)
    {
        Intent intent = new Intent("de.talbelia.plugins.ble.action.CHARACTERISTIC_CHANGED");
        intent.addCategory("de.talbelia.plugins.ble.category.BLE");
        intent.putExtra("de.talbelia.plugins.ble.extra.ADDRESS", address);
        intent.putExtra("de.talbelia.plugins.ble.extra.CHARACTERISTIC_UUID", characteristic);
        intent.putExtra("de.talbelia.plugins.ble.extra.SERVICE_UUID", service);
        intent.putExtra("de.talbelia.plugins.ble.extra.CHARACTERISTIC_DATA", characteristicData);
        return intent;
    }

    /**
     * RSSI uses the same key as in ReadRemoteRssi, and only the action string tells the two apart.
     * The three advertisement arrays are each stored under their own key.
     */
    public static Intent PeripheralDiscovered(String address, int rssi, byte[] advData, byte[] advData_DeviceName, byte[] advData_ManufacturerData)
    {
        Intent intent = new Intent("de.talbelia.plugins.ble.action.PERIPHERAL_DISCOVERED");
        intent.addCategory("de.talbelia.plugins.ble.category.BLE");
        intent.putExtra("de.talbelia.plugins.ble.extra.ADDRESS", address);
        intent.putExtra("de.talbelia.plugins.ble.extra.RSSI", rssi);
        intent.putExtra("de.talbelia.plugins.ble.extra.ADV_DATA", advData);
        intent.putExtra("de.talbelia.plugins.ble.extra.ADV_DATA_DEVICENAME", advData_DeviceName);
        intent.putExtra("de.talbelia.plugins.ble.extra.ADV_DATA_MANUFACTURERDATA", advData_ManufacturerData);
        return intent;
    }

    public static Intent ServiceDiscovered(String address, UUID service) {
        Intent intent = new Intent("de.talbelia.plugins.ble.action.SERVICE_DISCOVERED");
        intent.addCategory("de.talbelia.plugins.ble.category.BLE");
        intent.putExtra("de.talbelia.plugins.ble.extra.ADDRESS", address);
        intent.putExtra("de.talbelia.plugins.ble.extra.SERVICE_UUID", service);
        return intent;
    }

    public static Intent CharacteristicDiscovered(String address, UUID service, UUID characteristic) {
        Intent intent = new Intent("de.talbelia.plugins.ble.action.CHARACTERISTIC_DISCOVERED");
        intent.addCategory("de.talbelia.plugins.ble.category.BLE");
        intent.putExtra("de.talbelia.plugins.ble.extra.ADDRESS", address);
        intent.putExtra("de.talbelia.plugins.ble.extra.SERVICE_UUID", service);
        intent.putExtra("de.talbelia.plugins.ble.extra.CHARACTERISTIC_UUID", characteristic);
        return intent;
    }

    public static Intent DiscoveryCompleted(String address)
    {
        Intent intent = new Intent("de.talbelia.plugins.ble.action.DISCOVERY_COMPLETED");
        intent.addCategory("de.talbelia.plugins.ble.category.BLE");
        intent.putExtra("de.talbelia.plugins.ble.extra.ADDRESS", address);
        return intent;
    }

    /**
     * This is the only event with two booleans: NOTIFICATION_STATE holds enabled and GATT_SUCCESS
     * holds gattSuccess.
     */
    public static Intent CharacteristicNotificationSet(String address, UUID service, UUID characteristic, boolean enabled, boolean gattSuccess)
    {
        Intent intent = new Intent("de.talbelia.plugins.ble.action.CHARACTERISTIC_NOTIFICATION_SET");
        intent.addCategory("de.talbelia.plugins.ble.category.BLE");
        intent.putExtra("de.talbelia.plugins.ble.extra.ADDRESS", address);
        intent.putExtra("de.talbelia.plugins.ble.extra.SERVICE_UUID", service);
        intent.putExtra("de.talbelia.plugins.ble.extra.CHARACTERISTIC_UUID", characteristic);
        intent.putExtra("de.talbelia.plugins.ble.extra.NOTIFICATION_STATE", enabled);
        intent.putExtra("de.talbelia.plugins.ble.extra.GATT_SUCCESS", gattSuccess);
        return intent;
    }

    /**
     * The action is RSSI_READ, not a name matching the method, and readers match on the action
     * string.
     */
    public static Intent ReadRemoteRssi(String address, int rssi, boolean gattSuccess)
    {
        Intent intent = new Intent("de.talbelia.plugins.ble.action.RSSI_READ");
        intent.addCategory("de.talbelia.plugins.ble.category.BLE");
        intent.putExtra("de.talbelia.plugins.ble.extra.ADDRESS", address);
        intent.putExtra("de.talbelia.plugins.ble.extra.RSSI", rssi);
        intent.putExtra("de.talbelia.plugins.ble.extra.GATT_SUCCESS", gattSuccess);
        return intent;
    }

    /**
     * The mtu value goes under MTU_SIZE, a key no other event in this factory uses.
     */
    public static Intent MtuChanged(String address, int mtu, boolean gattSuccess) {
        Intent intent = new Intent("de.talbelia.plugins.ble.action.MTU_CHANGED");
        intent.addCategory("de.talbelia.plugins.ble.category.BLE");
        intent.putExtra("de.talbelia.plugins.ble.extra.ADDRESS", address);
        intent.putExtra("de.talbelia.plugins.ble.extra.MTU_SIZE", mtu);
        intent.putExtra("de.talbelia.plugins.ble.extra.GATT_SUCCESS", gattSuccess);
        return intent;
    }

    public static Intent DeviceFinalized(String address){
        Intent intent = new Intent("de.talbelia.plugins.ble.action.DEVICE_FINALIZED");
        intent.addCategory("de.talbelia.plugins.ble.category.BLE");
        intent.putExtra("de.talbelia.plugins.ble.extra.ADDRESS", address);
        return intent;
    }
}

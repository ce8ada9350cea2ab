/*
 * Holds the shared string keys for the plugin's BLE broadcasts: a category, event action names and
 * intent extra names. It also holds the notification descriptor UUID and a helper that turns short
 * or full ids into UUIDs. Senders and the intent filter must use these same constants, because
 * actions and extras match only on exact strings.
 */
package com.talbelia.tools.blebaseplugin;

import java.util.UUID;

public class BlePluginGlobals {
    public static final String CATEGORY_BLE = "de.talbelia.plugins.ble.category.BLE";

    /**
     * Each event action here is also registered in BleIntentFilter. An action left out there is
     * never received through that filter.
     */
    public static final String ACTION_INITIALIZED = "de.talbelia.plugins.ble.action.INITIALIZED";
    public static final String ACTION_LESCAN_STARTED = "de.talbelia.plugins.ble.action.LESCAN_STARTED";
    public static final String ACTION_CONNECTION_STATE_CHANGED = "de.talbelia.plugins.ble.action.CONNECTION_STATE_CHANGED";
    public static final String ACTION_PERIPHERAL_DISCOVERED = "de.talbelia.plugins.ble.action.PERIPHERAL_DISCOVERED";
    public static final String ACTION_DISCOVERY_CANCELED = "de.talbelia.plugins.ble.action.DISCOVERY_CANCELED";
    public static final String ACTION_DISCOVERY_COMPLETED = "de.talbelia.plugins.ble.action.DISCOVERY_COMPLETED";
    public static final String ACTION_SERVICE_DISCOVERED = "de.talbelia.plugins.ble.action.SERVICE_DISCOVERED";
    public static final String ACTION_CHARACTERISTIC_DISCOVERED = "de.talbelia.plugins.ble.action.CHARACTERISTIC_DISCOVERED";
    public static final String ACTION_CHARACTERISTIC_NOTIFICATION_SET = "de.talbelia.plugins.ble.action.CHARACTERISTIC_NOTIFICATION_SET";
    public static final String ACTION_CHARACTERISTIC_WRITTEN = "de.talbelia.plugins.ble.action.CHARACTERISTIC_WRITTEN";
    public static final String ACTION_CHARACTERISTIC_READ = "de.talbelia.plugins.ble.action.CHARACTERISTIC_READ";
    public static final String ACTION_CHARACTERISTIC_CHANGED = "de.talbelia.plugins.ble.action.CHARACTERISTIC_CHANGED";
    public static final String ACTION_RSSI_READ = "de.talbelia.plugins.ble.action.RSSI_READ";
    public static final String ACTION_MTU_CHANGED = "de.talbelia.plugins.ble.action.MTU_CHANGED";
    public static final String ACTION_DEVICE_FINALIZED = "de.talbelia.plugins.ble.action.DEVICE_FINALIZED";

    /**
     * Keys for the values each event carries in its intent extras, such as the device address,
     * service and characteristic UUIDs, RSSI and MTU.
     */
    public static final String EXTRA_ADDRESS = "de.talbelia.plugins.ble.extra.ADDRESS";
    public static final String EXTRA_SERVICE_UUID = "de.talbelia.plugins.ble.extra.SERVICE_UUID";
    public static final String EXTRA_CHARACTERISTIC_UUID = "de.talbelia.plugins.ble.extra.CHARACTERISTIC_UUID";
    public static final String EXTRA_CHARACTERISTIC_DATA = "de.talbelia.plugins.ble.extra.CHARACTERISTIC_DATA";
    public static final String EXTRA_NOTIFICATION_STATE = "de.talbelia.plugins.ble.extra.NOTIFICATION_STATE";
    public static final String EXTRA_RSSI = "de.talbelia.plugins.ble.extra.RSSI";
    public static final String EXTRA_MTU_SIZE = "de.talbelia.plugins.ble.extra.MTU_SIZE";
    public static final String EXTRA_CONNECTION_STATE = "de.talbelia.plugins.ble.extra.CONNECTION_STATE";
    public static final String EXTRA_GATT_SUCCESS = "de.talbelia.plugins.ble.extra.GATT_SUCCESS";
    public static final String EXTRA_ADV_DATA = "de.talbelia.plugins.ble.extra.ADV_DATA";
    public static final String EXTRA_ADV_DATA_MANUFACTURERDATA = "de.talbelia.plugins.ble.extra.ADV_DATA_MANUFACTURERDATA";
    public static final String EXTRA_ADV_DATA_DEVICENAME = "de.talbelia.plugins.ble.extra.ADV_DATA_DEVICENAME";

    /**
     * The standard Bluetooth client characteristic configuration descriptor, which controls
     * notifications for a characteristic.
     */
    public static final UUID BLE_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * %4s pads with leading spaces when given fewer than four characters, which would produce an
     * invalid UUID. getUUID therefore uses this format only for ids of exactly four characters.
     */
    private static final String BLE_BASE_FORMAT = "0000%4s-0000-1000-8000-00805f9b34fb";

    // A four character id is a short 16-bit UUID and is expanded with the Bluetooth base UUID
    public static UUID getUUID(String id) {
        // For example, "180d" becomes "0000180d-0000-1000-8000-00805f9b34fb". Any other length
        // goes straight to UUID.fromString, which throws IllegalArgumentException for a malformed
        // string. A null id throws NullPointerException on length().
        if(id.length() == 4)
            return UUID.fromString(String.format(BLE_BASE_FORMAT, id));
        else
            return UUID.fromString(id);
    }
}

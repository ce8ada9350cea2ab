/*
 * Turns BLE events into JSON text for the JavaScript side. Each public method builds a JSONArray
 * whose first element is a fixed event tag starting with cbm, then appends that event's fields in
 * a fixed order. It passes the resulting string to BleCordovaPlugin.Singleton.ResponseToAction,
 * which delivers it with status OK to the registered callback. UUIDs are sent in java.util.UUID's
 * lowercase hyphenated string form, and byte arrays are sent as arrays of integers from 0 to 255
 * by bytesToJSONArray. The plugin must be initialized first, because Singleton is null until then.
 */
package com.talbelia.tools.blebaseplugin;

import java.util.UUID;

import org.json.JSONArray;

public class BleCordovaReceiver extends BleBroadcastReceiver {
    private static final String LOG_TAG = "BleCordovaReceiver";

    /**
     * For example, leScanStarted(true) sends ["cbmLEScanStarted",true].
     */
    public void leScanStarted(boolean gattSuccess) {
        JSONArray jsonMessage = new JSONArray();
        jsonMessage.put("cbmLEScanStarted");
        jsonMessage.put(gattSuccess);
        BleCordovaPlugin.Singleton.ResponseToAction(jsonMessage.toString());
    }

    /**
     * Fields go in the order address, connected, gattSuccess.
     * BleIntentFactory.ConnectionStateChanged takes its parameters as address, gattSuccess,
     * isConnected, so match the values by name when wiring the two together.
     */
    public void connectionStateChanged(String address, boolean connected, boolean gattSuccess) {
        JSONArray jsonMessage = new JSONArray();
        jsonMessage.put("cbmConnectionStateChanged");
        jsonMessage.put(address);
        jsonMessage.put(connected);
        jsonMessage.put(gattSuccess);
        BleCordovaPlugin.Singleton.ResponseToAction(jsonMessage.toString());
    }

    /**
     * For example, address A, rssi -60 and advData {0x02, (byte)0x80} give
     * ["cbmPeripheralDiscovered","A",-60,[2,128],...]. Each of the three byte arrays must be
     * non-null, or bytesToJSONArray throws before anything is sent.
     */
    public void peripheralDiscovered(String address, int rssi, byte[] advData, byte[] advData_DeviceName, byte[] advData_ManufacturerData) {
        JSONArray jsonMessage = new JSONArray();
        jsonMessage.put("cbmPeripheralDiscovered");
        jsonMessage.put(address);
        jsonMessage.put(rssi);
        jsonMessage.put(bytesToJSONArray(advData));
        jsonMessage.put(bytesToJSONArray(advData_DeviceName));
        jsonMessage.put(bytesToJSONArray(advData_ManufacturerData));
        BleCordovaPlugin.Singleton.ResponseToAction(jsonMessage.toString());
    }

    public void discoveryCanceled(boolean gattSuccess) {
        JSONArray jsonMessage = new JSONArray();
        jsonMessage.put("cbmDiscoveryCanceled");
        jsonMessage.put(gattSuccess);
        BleCordovaPlugin.Singleton.ResponseToAction(jsonMessage.toString());
    }

    public void discoveryCompleted(String address) {
        JSONArray jsonMessage = new JSONArray();
        jsonMessage.put("cbmDiscoveryCompleted");
        jsonMessage.put(address);
        BleCordovaPlugin.Singleton.ResponseToAction(jsonMessage.toString());
    }

    /**
     * A null service throws a NullPointerException at toString before any message is built; the
     * same holds for every UUID parameter in the methods below.
     */
    public void serviceDiscovered(String address, UUID service) {
        String serviceString = service.toString();
        JSONArray jsonMessage = new JSONArray();
        jsonMessage.put("cbmServiceDiscovered");
        jsonMessage.put(address);
        jsonMessage.put(serviceString);
        BleCordovaPlugin.Singleton.ResponseToAction(jsonMessage.toString());
    }

    public void characteristicDiscovered(String address, UUID service, UUID characteristic) {
        String serviceString = service.toString();
        String characteristicString = characteristic.toString();
        JSONArray jsonMessage = new JSONArray();
        jsonMessage.put("cbmCharacteristicDiscovered");
        jsonMessage.put(address);
        jsonMessage.put(serviceString);
        jsonMessage.put(characteristicString);
        BleCordovaPlugin.Singleton.ResponseToAction(jsonMessage.toString());
    }

    /**
     * The gattSuccess flag comes after the data array, so JavaScript finds the status at index 5:
     * tag, address, service, characteristic, data, flag.
     */
    public void characteristicWritten(String address, UUID service, UUID characteristic, byte[] data, boolean gattSuccess) {
        String serviceString = service.toString();
        String characteristicString = characteristic.toString();
        JSONArray jsonMessage = new JSONArray();
        jsonMessage.put("cbmCharacteristicWritten");
        jsonMessage.put(address);
        jsonMessage.put(serviceString);
        jsonMessage.put(characteristicString);
        jsonMessage.put(bytesToJSONArray(data));
        jsonMessage.put(gattSuccess);
        BleCordovaPlugin.Singleton.ResponseToAction(jsonMessage.toString());
    }

    public void characteristicRead(String address, UUID service, UUID characteristic, byte[] data, boolean gattSuccess) {
        String serviceString = service.toString();
        String characteristicString = characteristic.toString();
        JSONArray jsonMessage = new JSONArray();
        jsonMessage.put("cbmCharacteristicRead");
        jsonMessage.put(address);
        jsonMessage.put(serviceString);
        jsonMessage.put(characteristicString);
        jsonMessage.put(bytesToJSONArray(data));
        jsonMessage.put(gattSuccess);
        BleCordovaPlugin.Singleton.ResponseToAction(jsonMessage.toString());
    }

    /**
     * Unlike the read and written events, this message has no status flag, and the data array at
     * index 4 is its last element.
     */
    public void characteristicChanged(String address, UUID service, UUID characteristic, byte[] data) {
        String serviceString = service.toString();
        String characteristicString = characteristic.toString();
        JSONArray jsonMessage = new JSONArray();
        jsonMessage.put("cbmCharacteristicChanged");
        jsonMessage.put(address);
        jsonMessage.put(serviceString);
        jsonMessage.put(characteristicString);
        jsonMessage.put(bytesToJSONArray(data));
        BleCordovaPlugin.Singleton.ResponseToAction(jsonMessage.toString());
    }

    /**
     * Both booleans are sent: enabled at index 4 and gattSuccess at index 5.
     */
    public void characteristicNotificationSet(String address, UUID service, UUID characteristic, boolean enabled, boolean gattSuccess) {
        String serviceString = service.toString();
        String characteristicString = characteristic.toString();
        JSONArray jsonMessage = new JSONArray();
        jsonMessage.put("cbmCharacteristicNotificationSet");
        jsonMessage.put(address);
        jsonMessage.put(serviceString);
        jsonMessage.put(characteristicString);
        jsonMessage.put(enabled);
        jsonMessage.put(gattSuccess);
        BleCordovaPlugin.Singleton.ResponseToAction(jsonMessage.toString());
    }

    public void rssiRead(String address, int rssi, boolean gattSuccess) {
        JSONArray jsonMessage = new JSONArray();
        jsonMessage.put("cbmRssiRead");
        jsonMessage.put(address);
        jsonMessage.put(rssi);
        jsonMessage.put(gattSuccess);
        BleCordovaPlugin.Singleton.ResponseToAction(jsonMessage.toString());
    }

    public void mtuChanged(String address, int mtu, boolean gattSuccess) {
        JSONArray jsonMessage = new JSONArray();
        jsonMessage.put("cbmMtuChanged");
        jsonMessage.put(address);
        jsonMessage.put(mtu);
        jsonMessage.put(gattSuccess);
        BleCordovaPlugin.Singleton.ResponseToAction(jsonMessage.toString());
    }

    public void deviceFinalized(String address) {
        JSONArray jsonMessage = new JSONArray();
        jsonMessage.put("cbmDeviceFinalized");
        jsonMessage.put(address);
        BleCordovaPlugin.Singleton.ResponseToAction(jsonMessage.toString());
    }

    /**
     * Converts each signed Java byte to its unsigned value, so JavaScript only sees 0 to 255. An
     * empty array gives [] and a null array throws.
     */
    private JSONArray bytesToJSONArray(byte[] bytes) {
        JSONArray json = new JSONArray();
        for (int i = 0; i < bytes.length; i++)
            json.put(unsignedToBytes(bytes[i]));
        return json;
    }

    /**
     * Masking with 0xFF undoes sign extension: byte -1 becomes 255 and byte -128 becomes 128,
     * while non-negative bytes are unchanged.
     */
    public int unsignedToBytes(byte b) {
        return b & 0xFF;
    }
}

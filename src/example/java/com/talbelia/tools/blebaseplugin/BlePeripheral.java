package com.talbelia.tools.blebaseplugin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.UUID;

/**
 * The BLE peripheral of the examples and tests, played through Robolectric's Bluetooth shadows: a
 * lamp that advertises its name and manufacturer data, takes a connection, offers a battery
 * service and a light service, answers reads, writes, notification switches, RSSI and MTU
 * requests, and pushes new light levels.
 */
public class BlePeripheral {
    public static final String ADDRESS = "C0:FF:EE:00:00:01";
    public static final int RSSI = -58;
    /** Flags, the complete local name "Lamp", and manufacturer data: company 0x0059, then 01 02. */
    public static final byte[] ADVERTISEMENT = {
            0x02, 0x01, 0x06,
            0x05, 0x09, 'L', 'a', 'm', 'p',
            0x05, (byte) 0xFF, 0x59, 0x00, 0x01, 0x02};
    public static final UUID BATTERY_SERVICE = BlePluginGlobals.getUUID("180f");
    public static final UUID BATTERY_LEVEL = BlePluginGlobals.getUUID("2a19");
    public static final UUID LIGHT_SERVICE = BlePluginGlobals.getUUID("fff0");
    public static final UUID LIGHT_LEVEL = BlePluginGlobals.getUUID("fff1");

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    public BluetoothDevice device() {
        return adapter.getRemoteDevice(ADDRESS);
    }

    /** Hands the advertisement to every scan that runs, as the radio would. */
    public void advertise(byte[] advertisement) {
        ScanResult result = new ScanResult(device(), ScanRecord.parseFromBytes(advertisement), RSSI, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /** The GATT client that the plugin opened last to this device. */
    public BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device()).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** Answers the plugin's connect: the link comes up, with both services to discover. */
    public void acceptConnection() {
        ShadowBluetoothGatt gatt = shadowOf(gatt());
        gatt.addDiscoverableService(service(BATTERY_SERVICE, BATTERY_LEVEL, new byte[] {90}));
        gatt.addDiscoverableService(service(LIGHT_SERVICE, LIGHT_LEVEL, new byte[] {0x20}));
        gatt.setRssi(RSSI);
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device());
        gatt.notifyConnection(ADDRESS);
    }

    /** The lamp pushes a new light level to the plugin. */
    public void push(byte[] value) {
        BluetoothGattCharacteristic level = gatt().getService(LIGHT_SERVICE).getCharacteristic(LIGHT_LEVEL);
        level.setValue(value);
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), level, value);
    }

    private static BluetoothGattService service(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(BlePluginGlobals.BLE_NOTIFICATION_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return service;
    }
}

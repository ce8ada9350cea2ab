/*
 * Declares the BLE operations a connector offers: scanning, connecting and disconnecting by device
 * address, service discovery, link settings, and characteristic reads, writes and notifications.
 * Every method returns void, so no call reports its outcome directly to the caller.
 */
package com.talbelia.tools.blebaseplugin;

import java.util.UUID;

/**
 * interface of the BLE operations offered by a connector
 */

public interface BleConnector {

    void startScan();

    void stopScan();

    void connectToPeripheral(String deviceAddress);

    void connectToPeripheral(String deviceAddress, String serviceName);

    void disconnectFromPeripheral(String deviceAddress, boolean removeDevice);

    void discoverServices(String deviceAddress);

    void cancelDiscoverServices();

    void setManufacturerId(int value);

    void setConnectionPriority(String deviceAddress, int priority);

    void setMtu(String deviceAddress, int mtu);

    void writeCharacteristic(String deviceAddress, UUID serviceUUID, UUID characteristicUUID, byte[] value);

    /**
     * Same as the four-argument write, plus an int writeType whose meaning is left to the
     * implementation.
     */
    void writeCharacteristic(String deviceAddress, UUID serviceUUID, UUID characteristicUUID, byte[] value, int writeType);

    void setCharacteristicNotification(String deviceAddress, UUID serviceUUID, UUID characteristicUUID, boolean enabled);

    void readCharacteristic(String deviceAddress, UUID serviceUUID, UUID characteristicUUID);

    void readRssi(String deviceAddress);

    void refreshDeviceCache(String deviceAddress);
}

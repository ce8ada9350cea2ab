package com.talbelia.tools.blebaseplugin;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleConnectorService extends Service implements BleConnector
{

    private static final String LOG_TAG = "BleConnectorService";

    private static int manufacturerId = 0xffff;

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    private BluetoothAdapter bAdapter = null;

    private BluetoothManager bManager = null;

    private static Map<String, BluetoothGatt> Devices = null;

    private static Map<String, String> DevicesDiscoverForService = null;

    private boolean mInvokedStartScan = false;

    private final IBinder mBinder = new BLEBinder();

    public class BLEBinder extends Binder
    {
        public BleConnectorService getService()
        {
            // The binder returns the service object itself, so binding clients must run in the
            // same process.
            return BleConnectorService.this;
        }
    }

    /**
     * Callback receiving the results of the Bluetooth LE scan.
     */
    private ScanCallback mScanCallback = null;

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public void onCreate()
    {
        bManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bAdapter = bManager.getAdapter();

        // Both maps are static yet recreated on every service creation, so entries from an earlier
        // instance are dropped here.
        Devices = new HashMap<String, BluetoothGatt>();
        DevicesDiscoverForService = new HashMap<String, String>();

        // Create the callback for handling async scan results.
        CreateScanCallback();
    }

    /**
     * Start scanning devices in range. This method fire a intent with the returned scan result within
     * the callback. If scan was not valid, intent will receive false, so that plugin will anounce.
     */
    @Override
    public void startScan()
    {
        try
        {
            // Pending batched results are delivered to the callback before the new scan starts.
            // With the flag still false at that point, they do not trigger the scan-started
            // broadcast.
            bAdapter.getBluetoothLeScanner().flushPendingScanResults(this.mScanCallback);
            // getBluetoothLeScanner returns null while Bluetooth is off. The resulting
            // NullPointerException reaches the catch below, which reports the scan as not started.
            bAdapter.getBluetoothLeScanner().startScan(this.mScanCallback);
            // Set only after startScan returns without throwing. The first scan result then
            // announces the scan as started.
            mInvokedStartScan = true;
            Log.i(LOG_TAG, "Invoke start Bluetooth Low Energy Scan");
        }

        catch (Exception ex)
        {
            Log.e(LOG_TAG, ex.getMessage());
            sendBroadcast(BleIntentFactory.LeScanStarted(false));
        }
    }

    /**
     * Stop the current running scan.
     */
    @Override
    public void stopScan()
    {
        // Cleared before stopping so a result that arrives late cannot announce a scan start after
        // the stop.
        this.mInvokedStartScan = false;

        bAdapter.getBluetoothLeScanner().stopScan(this.mScanCallback);
    }

    /**
     * Connect to device address.
     *
     * @param address
     *            Bluetooth address to connect to.
     */
    @Override
    public void connectToPeripheral(String address)
    {
        // An empty service name makes service discovery report every service and characteristic of
        // the device.
        this.connectToPeripheral(address, "");
    }

    /**
     * Connect to device address. If service name is not empty it start to
     * discover only this service's characteristics.
     *
     * @param address
     *            Bluetooth address to connect to.
     * @param serviceName
     *            The service to restrict the discovery to, or empty for all services.
     */
    @Override
    public void connectToPeripheral(String address, String serviceName)
    {
        // 1. Check if function parameter are valid.
        if (!BluetoothAdapter.checkBluetoothAddress(address))
        {
            Log.e(LOG_TAG, "connectToPeripheral => Not valid bluetooth address.");
            return;
        }

        // 2. Check if bluetooth address is already connected.
        if (Devices.containsKey(address))
        {
            Log.i(LOG_TAG, "connectToPeripheral => Bluetooth device with address " + address
                + " is already connected. Try to reconnect!");
            BluetoothGatt deviceGatt = Devices.get(address);
            if (deviceGatt != null)
            {
                // Any previous client for this address is disconnected, if still linked, and
                // always closed before a new one is created. Without this, each reconnect would
                // leave another open GATT client behind.
                if (bManager.getConnectionState(deviceGatt.getDevice(),
                    BluetoothProfile.GATT) != BluetoothProfile.STATE_DISCONNECTED)
                {
                    deviceGatt.disconnect();
                }
                deviceGatt.close();
            }

            // Clear current caches.
            Devices.remove(address);
        }

        // 3. Get the remote device by address.
        BluetoothDevice remoteDevice = bAdapter.getRemoteDevice(address);

        // 4. Connect to remote device.
        BluetoothGatt remoteDeviceGatt = remoteDevice.connectGatt(this.getApplicationContext(),
            false, this.CreateBluetoothGattCallback());

        // 5. Register remote gatt socket.
        Devices.put(address, remoteDeviceGatt);

        // Always overwritten on connect, so the single-argument overload's empty string later
        // means "report all services" in onServicesDiscovered.
        DevicesDiscoverForService.put(address, serviceName);

        Log.i(LOG_TAG, "connectToPeripheral => Connect to bluetooth address " + address);
    }

    /**
     * Set the connection priority for ble connection.
     *
     * @param address
     *            The address of the device to set priority for.
     * @param priority
     *            Can be one of CONNECTION_PRIORITY_BALANCED,
     *            CONNECTION_PRIORITY_HIGH or CONNECTION_PRIORITY_LOW_POWER.
     */
    @Override
    public void setConnectionPriority(String address, int priority)
    {
        // 1. Check if function parameter are valid.
        if (!BluetoothAdapter.checkBluetoothAddress(address))
        {
            Log.e(LOG_TAG, "setConnectionPriority => Not valid bluetooth address.");
            return;
        }

        // 2. Check if bluetooth address is already connected.
        if (Devices.containsKey(address))
        {
            // 3. Try to get the connected bluetooth gatt Object.
            BluetoothGatt gatt = Devices.get(address);

            if (gatt != null)
            {
                // The request's outcome is not reported back to callers. Only the requested value
                // is logged.
                gatt.requestConnectionPriority(priority);
                Log.i(LOG_TAG, "setConnectionPriority => Set to " + priority
                    + " for device " + address);
            }
            else
            {
                Log.e(LOG_TAG, "setConnectionPriority => Gatt is null " + address);
            }
        }
        else
        {
            Log.i(LOG_TAG, "setConnectionPriority => No device is connected yet to " + address);
        }
    }

    /**
     * Request the MTU size for the connection to a remote device.
     *
     * @param address
     *            Bluetooth address to connect Bluetooth gatt.
     * @param size
     *            The requested MTU size.
     */
    @Override
    public void setMtu(String address, int size)
    {

        // 1. Check if function parameter are valid.
        if (!BluetoothAdapter.checkBluetoothAddress(address))
        {
            Log.e(LOG_TAG, "setMtu => Not valid bluetooth address.");
            return;
        }

        // 2. Check if bluetooth address exists.
        if (Devices.containsKey(address))
        {
            // 3. Try to get the connected bluetooth gatt Object.
            BluetoothGatt gatt = Devices.get(address);

            if (gatt != null)
            {
                // The granted size may differ from the requested one. It arrives in onMtuChanged
                // together with the success flag.
                gatt.requestMtu(size);
                Log.i(LOG_TAG, "setMtu => Requested for size " + size + " on address " + address);
            }
            else
            {
                Log.e(LOG_TAG, "setMtu => Gatt error on address " + address);
            }
        }
        else
        {
            Log.e(LOG_TAG, "setMtu => None device is connected yet to " + address);
        }
    }

    /**
     * @param address
     *            The Ble address to disconnect from.
     * @param removeDevice
     *            Not used.
     */
    @Override
    public void disconnectFromPeripheral(String address, boolean removeDevice)
    {
        // Disconnect from die device is not so easy as connect. Disconnect is
        // called and after
        // the connection state changed call back returns the state
        // disconnected,
        // then the device has to be closed. After the closed method is
        // successful return the
        // object has to be removed from the collection.
        if (Devices.containsKey(address))
        {
            Log.i(LOG_TAG, "Disconnecting from bluetooth address " + address);

            BluetoothGatt gatt = Devices.get(address);
            if (gatt != null)
            {
                if (bManager.getConnectionState(gatt.getDevice(),
                    BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED)
                {
                    // disconnect is only requested in STATE_CONNECTED.
                    gatt.disconnect();
                }
                else
                {
                    // No STATE_DISCONNECTED will arrive, so the GATT is closed and removed here.
                    gatt.close();
                    Devices.remove(address);
                }
            }

            // This broadcast is sent at once, before the disconnect completes. For a connected
            // device closing and removal happen later, in onConnectionStateChange when
            // STATE_DISCONNECTED arrives.
            sendBroadcast(BleIntentFactory.DeviceFinalized(address));
        }
        else
        {
            Log.i(LOG_TAG, "Nothing to disconnect from. Bluetooth address " + address
                + " is not connected.");
        }
    }

    /**
     * Clear the device cache by invoking the hidden refresh method of the gatt.
     *
     * @param address
     *            Bluetooth address of device.
     */
    @Override
    public void refreshDeviceCache(String address)
    {
        try
        {
            if (!Devices.containsKey(address))
            {
                Log.e(LOG_TAG,
                    "refreshDeviceCache => Device address " + address
                        + " seems not to be connected!");
            }

            else
            {

                BluetoothGatt deviceGatt = Devices.get(address);

                // refresh is not part of the public BluetoothGatt API. It is looked up by
                // reflection, and getMethod throws NoSuchMethodException when it is absent, which
                // the catch below logs.
                Method refreshMethod = deviceGatt.getClass().getMethod("refresh");
                if (refreshMethod != null)
                {
                    // The invoked method's boolean result is only logged. Callers get no broadcast
                    // for this operation.
                    Log.i(
                        LOG_TAG,
                        "refreshDeviceCache => Device cache clear on address "
                            + address
                            + " succeeded "
                            + ((Boolean) refreshMethod.invoke(deviceGatt))
                                .booleanValue());
                }

                else
                {
                    Log.e(LOG_TAG, "refreshDeviceCache => Invoke clear device cache failed on address " + address);
                }
            }
        }

        catch (Exception ex)
        {
            Log.e(LOG_TAG, "refreshDeviceCache => Invoke clear device cache failed on address "
                + address + " with exception message " + ex.getMessage());
        }
    }

    /**
     * Discover all bluetooth services.
     *
     * @param address
     *            The address to discover all services.
     */
    @Override
    public void discoverServices(String address)
    {
        // 1. Check if bluetooth address exists.
        if (Devices.containsKey(address))
        {
            BluetoothGatt deviceGatt = Devices.get(address);
            // Service discovery is only requested when a GATT object exists and the adapter is not
            // running a classic discovery. Results arrive in onServicesDiscovered.
            boolean discoveryStarted = false;

            // 2. Discover services for connected device.
            if (deviceGatt != null && !bAdapter.isDiscovering())
                discoveryStarted = deviceGatt.discoverServices();

            Log.i(LOG_TAG, "discoverServices ?> Discover services within bluetooth address "
                + address + " started " + discoveryStarted);

            // A discovery that did not start completes at once, with nothing reported.
            if (!discoveryStarted)
                sendBroadcast(BleIntentFactory.DiscoveryCompleted(address));
        }
        else
        {
            Log.e(LOG_TAG, "discoverServices => Bluetooth address " + address
                + " is unknown.");
        }
    }

    @Override
    public void cancelDiscoverServices()
    {
        // This cancels the adapter's classic device discovery, not a GATT service discovery. A
        // missing adapter is reported as false.
        sendBroadcast(BleIntentFactory.DiscoveryCanceled(bAdapter != null ? bAdapter.cancelDiscovery() : false));
    }

    /** Write a characteristic assuming default write type. */
    @Override
    public void writeCharacteristic(String address, UUID serviceUUID, UUID characteristicUUID, byte[] data)
    {
        // Do write with default Type.
        this.writeCharacteristic(address, serviceUUID, characteristicUUID, data,
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    /**
     * Write value to characteristic by service UUID.
     *
     * @param address
     *            Bluetooth address to write data to.
     * @param serviceUUID
     *            Service UUID in byte-string format.
     * @param characteristicUUID
     *            Characteristic UUID. in byte-string format.
     * @param data
     *            The data that should be written.
     * @param writeType
     *            Write type: 1 => no response, 2 => default, 4 => signed
     */
    @Override
    public void writeCharacteristic(String address, UUID serviceUUID, UUID characteristicUUID, byte[] data, int writeType)
    {

        // 1. Check if bluetooth address exists.
        if (Devices.containsKey(address))
        {
            BluetoothGatt deviceGatt = Devices.get(address);
            BluetoothGattService service = (deviceGatt == null) ? null : deviceGatt
                .getService(serviceUUID);

            // 2. Check if service is valid.
            if (service == null)
            {
                // An empty value and success=false tell listeners the write never reached the
                // device.
                sendBroadcast(BleIntentFactory.CharacteristicWritten(address,
                    serviceUUID,
                    characteristicUUID, new byte[0], false));

                Log.e(LOG_TAG, "writeCharacteristic => Service UUID belongs to no service on connected gatt");

            }

            else
            {
                // 3. Get the characteristic from service.
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);

                // 4. Check if characteristic is valid.
                if (characteristic == null)
                {
                    sendBroadcast(BleIntentFactory.CharacteristicWritten(address,
                        serviceUUID,
                        characteristicUUID, new byte[0], false));

                    Log.e(LOG_TAG,
                        "writeCharacteristic => Characteristic UUID belongs to no characteristic on connected gatt");
                }
                else
                {

                    Log.i(LOG_TAG, "writeCharacteristic => Write, type is " + writeType);

                    // 5. Set the type of write.
                    characteristic.setWriteType(writeType);

                    // 6. Write the data to the characteristic.
                    characteristic.setValue(data);
                    // The value and write type were stored on the characteristic first because
                    // this call sends whatever the characteristic holds. The outcome arrives in
                    // onCharacteristicWrite.
                    deviceGatt.writeCharacteristic(characteristic);
                }
            }
        }
        else
        {
            Log.e(LOG_TAG, "writeCharacteristic => Bluetooth address " + address
                + " is unknown.");
        }
    }

    /**
     * Reading a gatt characteristic.
     *
     * @param address
     *            The Bluetooth address to read from.
     * @param serviceUUID
     *            The service UUID.
     * @param characteristicUUID
     *            The characteristic UUID.
     */
    @Override
    public void readCharacteristic(String address, UUID serviceUUID, UUID characteristicUUID)
    {
        // 1. Check if bluetooth address is already connected.
        if (Devices.containsKey(address))
        {
            // 2. Get the correct connected bluetooth gatt.
            BluetoothGatt deviceGatt = Devices.get(address);
            BluetoothGattService service = (deviceGatt == null) ? null : deviceGatt
                .getService(serviceUUID);

            // 3. Check if service is valid.
            if (service == null)
            {
                sendBroadcast(BleIntentFactory.CharacteristicRead(address,
                    serviceUUID,
                    characteristicUUID, new byte[0], false));

                Log.e(LOG_TAG, "readCharacteristic => Service UUID belongs to no service on connected gatt");

            }
            else
            {
                // 4. Get the characteristic from service.
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);

                // 5. Check if characteristic is valid.
                if (characteristic == null)
                {
                    sendBroadcast(BleIntentFactory.CharacteristicRead(address,
                        serviceUUID,
                        characteristicUUID, new byte[0], false));

                    Log.e(LOG_TAG, "readCharacteristic => Characteristic UUID belongs to no characteristic on connected gatt");

                }
                else
                {
                    // 6. Try to read from characteristic.
                    deviceGatt.readCharacteristic(characteristic);
                }
            }
        }
        else
        {
            Log.e(LOG_TAG, "readCharacteristic => Bluetooth address " + address
                + " is unknown.");
        }
    }

    /**
     * Set notification on characteristic.
     *
     * @param address
     *            Bluetooth address, where to register to.
     * @param serviceUUID
     *            The service UUID is used get the service.
     * @param characteristicUUID
     *            The characteristic UUID is used to get the characteristic from
     *            service.
     * @param enable
     *            Enable or disable the notification.
     */
    @Override
    public void setCharacteristicNotification(String address, UUID serviceUUID, UUID characteristicUUID, boolean enable)
    {

        // 1. Check if bluetooth address is already connected.
        if (Devices.containsKey(address))
        {
            // 2. Get the correct connected bluetooth gatt.
            BluetoothGatt deviceGatt = Devices.get(address);
            BluetoothGattService service = (deviceGatt == null) ? null : deviceGatt
                .getService(serviceUUID);

            // 3. Check if service is valid.
            if (service == null)
            {
                sendBroadcast(BleIntentFactory.CharacteristicNotificationSet(address,
                    serviceUUID,
                    characteristicUUID, false, false));

                Log.e(LOG_TAG, "setCharacteristicNotification => Service UUID belongs to no service on connected gatt");

            }

            else
            {
                // 4. Get the characteristic from service.
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
                // 5. Check if characteristic is valid.
                if (characteristic == null)
                {
                    sendBroadcast(BleIntentFactory.CharacteristicNotificationSet(address,
                        serviceUUID,
                        characteristicUUID, false, false));

                    Log.e(LOG_TAG, "setCharacteristicNotifying => Characteristic UUID belongs to no characteristic on connected gatt");
                }
                else
                {
                    // 6. Enable or disable the local notification.
                    deviceGatt.setCharacteristicNotification(characteristic, enable);

                    // 7. Set the characteristic descriptors value type.
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BlePluginGlobals.BLE_NOTIFICATION_DESCRIPTOR);
                    if (descriptor == null)
                    {
                        // Without a client configuration descriptor the device cannot be told to
                        // notify.
                        sendBroadcast(BleIntentFactory.CharacteristicNotificationSet(address,
                            serviceUUID, characteristicUUID, false, false));

                        Log.e(LOG_TAG, "setCharacteristicNotification => Characteristic has no client configuration descriptor");
                        return;
                    }

                    if (enable)
                    {
                        // setCharacteristicNotification only affects local delivery of changes.
                        // The remote device starts or stops sending them only after this client
                        // configuration descriptor is written. The outcome arrives in
                        // onDescriptorWrite.
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    }
                    else
                    {
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }

                    // 8. Write back to the characteristic descriptor.
                    deviceGatt.writeDescriptor(descriptor);
                }
            }
        }
        else
        {
            Log.e(LOG_TAG, "setCharacteristicNotification => Bluetooth address " + address + " is unknown.");
        }
    }

    /**
     * In Android defining a manufacturer id in Scan bytes there is a method
     * getManufacturerSpecificData() in ScanRecord object, which extracts the
     * byte[] spec data by a given manufacturer id. Since this id representet as
     * byte[2] it has to set this way, or per default it takes the id 0xFFFF.
     *
     * @param id
     *            The Manufacturer Id.
     */
    @Override
    public void setManufacturerId(int id)
    {
        BleConnectorService.manufacturerId = id;
    }

    /**
     * Request reading the RSSI of a connected device.
     *
     * @param address
     *            The Address to read from.
     */
    @Override
    public void readRssi(String address)
    {
        // 1. Check if address is already connected.
        if (Devices.containsKey(address))
        {
            // The RSSI value itself arrives in onReadRemoteRssi. This method only logs whether the
            // request was accepted.
            BluetoothGatt deviceGatt = Devices.get(address);
            boolean readingRssi = false;

            // 2. Reading rssi from connected device.
            if (deviceGatt != null && deviceGatt.readRemoteRssi())
                readingRssi = true;

            Log.i(LOG_TAG, "Read RSSI within bluetooth address " + address + " started " + (readingRssi ? " succeded." : " failed!"));
        }
        else
        {
            Log.e(LOG_TAG, "Bluetooth address " + address + " is unknown.");
        }
    }

    /**
     * Getting [BluetoothGattCharacteristic] from connected bluetooth device
     * address, Service UUID and Characteristic UUID.
     *
     * @param address
     *            Address to get connected [BluetoothGatt].
     * @param serviceUUID
     *            Service UUID to get service from device.
     * @param characteristicUUID
     *            Characteristic UUID to get characteristic from service.
     * @return The characteristic if service an characteristic was found else
     *         null.
     */
    public BluetoothGattCharacteristic getCharacteristic(String address, UUID serviceUUID, UUID characteristicUUID)
    {
        // 1. Get the connected device.
        BluetoothGatt deviceGatt = Devices.get(address);

        // 2. Check if gatt is valid.
        if (deviceGatt == null)
            return null;

        // 3. Return the characteristic of connected device.
        BluetoothGattService service = deviceGatt.getService(serviceUUID);
        if (service == null)
            return null;

        // Returns null when the address is unknown, the GATT is missing, the service is not found
        // or the characteristic is not found.
        return service.getCharacteristic(characteristicUUID);

    }

    /**
     * Creating the ScanCallback which will return results within the callback.
     * It handles both method calls when invoking and receiving results.
     */
    private void CreateScanCallback()
    {
        Log.i(LOG_TAG, "CreateScanCallbackCallback => ScanCallback created!");
        mScanCallback = new ScanCallback() {

            @Override
            public void onBatchScanResults(List<ScanResult> results)
            {
                // The first result after invoking the scan reports the scan as started.
                if (mInvokedStartScan)
                {
                    // startScan gives no success callback, so the first delivered result stands in
                    // for that confirmation. The flag is cleared so LeScanStarted(true) is
                    // broadcast at most once per startScan call.
                    mInvokedStartScan = false;
                    IntentScanStarted(true);
                }
                for (ScanResult sr : results)
                {
                    Log.i(LOG_TAG, "onScanResult => Scan batch result "
                        + sr.getDevice().getName());
                    IntentScanCallback(sr);
                }
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result)
            {
                // The first result after invoking the scan reports the scan as started.
                if (mInvokedStartScan)
                {
                    mInvokedStartScan = false;
                    IntentScanStarted(true);
                }
                Log.i(LOG_TAG, "onScanResult => Scan result " + result.getDevice().getName());
                IntentScanCallback(result);
            }

            @Override
            public void onScanFailed(int errorCode)
            {
                Log.e(LOG_TAG, "onScanFailed => Scan failed " + errorCode);
                IntentScanStarted(false);
            }

            private void IntentScanStarted(boolean success)
            {
                sendBroadcast(BleIntentFactory.LeScanStarted(success));
            }

            private void IntentScanCallback(ScanResult result)
            {
                Log.i(LOG_TAG, "IntentScanCallback => Scan callback");

                ScanRecord record = result.getScanRecord();

                // Both arrays default to empty, so a result without a scan record or device name
                // still produces a broadcast.
                byte[] advertisements = new byte[0];
                byte[] deviceName = new byte[0];

                if (record != null)
                {
                    advertisements = record.getBytes();
                }

                if (record != null && record.getDeviceName() != null)
                {
                    // The advertised device name goes out as UTF-8 bytes.
                    deviceName = record.getDeviceName().getBytes(StandardCharsets.UTF_8);
                }

                // Extract the manufacturer specific data (AD type 0xFF).
                byte[] manufacturerData = getDataFromAdvertising(advertisements, ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA);

                sendBroadcast(BleIntentFactory.PeripheralDiscovered(result.getDevice().getAddress(), result.getRssi(), advertisements, deviceName, manufacturerData));
            }

            /**
             * Extracts the data of the first AD structure with the given type from the advertising bytes.
             * Each AD structure starts with a length byte, followed by the type byte and the data.
             *
             * @param adv
             *         The complete advertising data bytes.
             * @param adStructure
             *         The AD type to look for.
             * @return The data of the AD structure, or an empty array if not found.
             */
            private byte[] getDataFromAdvertising(byte[] adv, int adStructure)
            {
                int pointer = 0;

                if (adv == null || adv.length == 0)
                    return new byte[0];

                List<Byte> extraBytes = new ArrayList<Byte>();

                while (pointer < adv.length)
                {
                    // Each AD structure is a length byte, then a type byte, then length minus one
                    // data bytes, so the length counts the type byte but not itself. For
                    // [0x02,0x01,0x06, 0x05,0xFF,0x4C,0x00,0x02,0x15] the first structure (type
                    // 0x01) is skipped and the second yields the four bytes 0x4C,0x00,0x02,0x15.
                    int fieldLength = adv[pointer++] & 0xFF;
                    // A zero length marks trailing padding, so parsing stops there with an empty
                    // result and any later structure is never examined.
                    if (fieldLength == 0) { return new byte[0]; }

                    // The structure would exceed the advertising data.
                    if (pointer + fieldLength > adv.length) { return new byte[0]; }

                    // The earlier bound check guarantees the type byte and all data bytes of this
                    // structure lie inside the array, so neither this read nor the copy loop below
                    // can run past the end.
                    int fieldType = adv[pointer++] & 0xFF;

                    // Remove the type byte from the length.
                    int extraFieldLength = (fieldLength - 1);

                    if (fieldType == adStructure)
                    {
                        while (extraFieldLength > 0)
                        {
                            // For manufacturer data (type 0xFF) the first two copied bytes are the
                            // company identifier in little-endian order. They are kept, so callers
                            // receive identifier and payload together.
                            extraBytes.add(adv[pointer++]);
                            extraFieldLength--;
                        }

                        // The Byte list is unboxed into a primitive array because the broadcast
                        // expects byte[].
                        Byte[] byteField = extraBytes.toArray(new Byte[extraBytes.size()]);

                        byte[] buffer = new byte[byteField.length];
                        for (int i = 0; i < byteField.length; i++)
                        {
                            buffer[i] = byteField[i];
                        }

                        return buffer;
                    }

                    // Skips the data of a non-matching structure so the pointer lands on the next
                    // length byte. A field with length 1 has no data and adds nothing here.
                    pointer += extraFieldLength;
                }

                // Reached when no structure has the requested type, so callers cannot tell
                // "absent" from "present but empty".
                return new byte[0];
            }
        };
    }

    /**
     * This method creates the Bluetooth Gatt Callback for every device connection. Within this callback
     * the real Intent data are prepared and broadcasted to plugin interface.
     *
     * @return Bluetooth Gatt Callback Target.
     */
    private BluetoothGattCallback CreateBluetoothGattCallback()
    {
        return new BluetoothGattCallback() {

            /**
             * This callback handles connections states changes. The status and newState parameters will be replaced
             * by a success and a connected boolean value.
             */
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
            {
                Log.i(LOG_TAG, "onConnectionStateChange => Status from bluetooth address "
                    + gatt.getDevice().getAddress() + " is " + status);

                // 1. Skip the transitional states connecting and disconnecting.
                if (newState != BluetoothProfile.STATE_CONNECTING && newState != BluetoothProfile.STATE_DISCONNECTING)
                {
                    // 2. On disconnect it is necessary to close the bluetooth socket and remove it from connections.
                    if (newState == BluetoothProfile.STATE_DISCONNECTED)
                    {
                        String bluetoothAddress = gatt.getDevice().getAddress();

                        Log.i(LOG_TAG, "onConnectionStateChange => Disconnected from bluetooth address " + bluetoothAddress);

                        // The GATT client is released here, not in disconnectFromPeripheral.
                        // Removing the entry makes every later call for this address log it as
                        // unknown until connectToPeripheral runs again.
                        gatt.close();
                        Devices.remove(bluetoothAddress);
                    }

                    // 3. Broadcast the result intent.
                    sendBroadcast(BleIntentFactory.ConnectionStateChanged(gatt.getDevice().getAddress(), (status == BluetoothGatt.GATT_SUCCESS), newState == BluetoothProfile.STATE_CONNECTED));
                }

                // Transitional connection steps are not broadcasted.
            }

            /**
             * Called when characteristic was read.
             */
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status)
            {
                // Read results always carry the characteristic's current value together with the
                // success flag. This is also the path taken by readCharacteristic in the normal
                // case.
                sendBroadcast(BleIntentFactory.CharacteristicRead(gatt.getDevice().getAddress(),
                    characteristic.getService().getUuid(), characteristic.getUuid(),
                    characteristic.getValue(), (status == BluetoothGatt.GATT_SUCCESS)));
            }

            /**
             * Callback invoked after characterstic was written.
             */
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status)
            {
                sendBroadcast(BleIntentFactory.CharacteristicWritten(gatt.getDevice().getAddress(), characteristic.getService().getUuid(), characteristic.getUuid(), characteristic.getValue(), (status == BluetoothGatt.GATT_SUCCESS)));
            }

            /**
             * Notify a characteristic if in state notifying and value has changed.
             */
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic)
            {
                sendBroadcast(BleIntentFactory.CharacteristicChanged(gatt.getDevice().getAddress(),
                    characteristic.getService().getUuid(), characteristic.getUuid(),
                    characteristic.getValue()));
            }

            /**
             * This callback makes service discovery.
             */
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status)
            {
                String address = gatt.getDevice().getAddress();
                Log.i(LOG_TAG, "onServicesDiscovered => GATT " + address + " with status " + status);

                // 1. Check for connected device is specified for a single service discovery == true.
                String serviceName = "";

                // An empty name reports every service, a non-empty name only the service that
                // BlePluginGlobals.getUUID maps it to, and a null entry only logs an error.
                if (DevicesDiscoverForService.containsKey(address))
                {
                    serviceName = DevicesDiscoverForService.get(address);
                }

                // 2. Get all services from connected device.
                if (serviceName != null && serviceName.equals(""))
                {
                    for (BluetoothGattService service : gatt.getServices())
                    {
                        // Each service is broadcast before its characteristics. Listeners can
                        // therefore rely on the service being known when its characteristics
                        // arrive.
                        sendBroadcast(BleIntentFactory.ServiceDiscovered(address,service.getUuid()));

                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
                        {
                            sendBroadcast(BleIntentFactory.CharacteristicDiscovered(address,service.getUuid(), characteristic.getUuid()));
                        }
                    }
                }

                // 3. A service was restricted to discover.
                else if (serviceName != null)
                {
                    BluetoothGattService service = gatt.getService(BlePluginGlobals.getUUID(serviceName));

                    if (service != null)
                    {
                        sendBroadcast(BleIntentFactory.ServiceDiscovered(address, service.getUuid()));

                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
                        {
                            sendBroadcast(BleIntentFactory.CharacteristicDiscovered(address,service.getUuid(), characteristic.getUuid()));
                        }
                    }

                    else
                    {
                        Log.e(LOG_TAG, "onServicesDiscovered => Discover for service " + serviceName + " failed!");
                    }
                }

                // 4. Error could not discover correct.
                else
                {
                    Log.e(LOG_TAG,"onServicesDiscovered => Discover for service failed!");
                }

                // Sent in every branch and for any status, so listeners always receive a
                // completion, even when nothing was reported.
                sendBroadcast(BleIntentFactory.DiscoveryCompleted(address));
            }

            /**
             * Called when a descriptor was written; reports the notification state.
             */
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt,
                BluetoothGattDescriptor descriptor, int status)
            {
                // Only writes to the notification descriptor are reported. Writes to any other
                // descriptor produce no broadcast.
                if (descriptor.getUuid().equals(BlePluginGlobals.BLE_NOTIFICATION_DESCRIPTOR))
                {
                    sendBroadcast(BleIntentFactory.CharacteristicNotificationSet(gatt.getDevice().getAddress(), descriptor.getCharacteristic().getService().getUuid(), descriptor.getCharacteristic().getUuid(), descriptor.getValue().equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE), (status == BluetoothGatt.GATT_SUCCESS)));
                }
            }

            /**
             * Called when the RSSI of the remote device was read.
             */
            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
            {
                sendBroadcast(BleIntentFactory.ReadRemoteRssi(gatt.getDevice().getAddress(), rssi, (status == BluetoothGatt.GATT_SUCCESS)));
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
            {
                Log.i(LOG_TAG, "onMtuChanged => Status with size " + mtu + " is " + status);
                sendBroadcast(BleIntentFactory.MtuChanged(gatt.getDevice().getAddress(), mtu, (status == BluetoothGatt.GATT_SUCCESS)));

            }
        };
    }

    /**
     * Convert bytes to hex values.
     *
     * @param bytes
     *            Convert bytes to hex values.
     * @return Bytes in hex format.
     */
    public static String BytesToHex(byte[] bytes)
    {
        // The output is always twice the input length. For example, {0x0A, 0xFF} gives "0AFF", and
        // an empty array gives "". A null array throws.
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++)
        {
            // Masking with 0xFF keeps negative bytes from giving negative indices. For example,
            // byte -1 becomes 255 and prints as "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}

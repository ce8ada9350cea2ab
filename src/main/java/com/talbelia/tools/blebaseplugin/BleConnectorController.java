/*
 * Keeps one process-wide link between the host activity, a bound BleConnectorService and a
 * broadcast receiver, all held in static fields. SetActivity must come first, because binding,
 * unbinding and receiver registration all go through the stored activity. Binding is asynchronous:
 * the service reference is filled in only when onServiceConnected runs, and until then every
 * forwarding method drops its request. Forwarders convert string UUIDs through
 * BlePluginGlobals.getUUID, and for string values they Base64-decode the payload before handing it
 * to the service. A BleUnityReceiver or BleCordovaReceiver is registered on the activity with a
 * BleIntentFilter to receive broadcast events.
 */
package com.talbelia.tools.blebaseplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

/**
 * Handling all BleConnectorService related code
 */



public class BleConnectorController
{
    private static final String LOG_TAG = "BleConnectorController";

    /**
     * Must be set before any bind, unbind, register or unregister call, since those methods use it
     * without a null check.
     */
    private static Activity _activity;

    /**
     * Null until onServiceConnected delivers it, and null again after UnbindBleConnectorService.
     * Each forwarder checks it before use.
     */
    private static BleConnectorService _bleConnectorService;
    /**
     * Holds the receiver variant registered last. UnregisterBleConnectorReceiver hands this same
     * instance back to the activity.
     */
    private static BleBroadcastReceiver _bleConnectorReceiver;
    private static IntentFilter _bleConnectorIntentFilter;
    /**
     * Prevents registering twice, and prevents _bleConnectorReceiver from being replaced while the
     * old instance is still registered, which would leave the old one impossible to unregister.
     */
    private static boolean isBleConnectorReceiverRegistered;
    /**
     * Set as soon as bindService is called, before the connection callback arrives, and cleared on
     * unbind.
     */
    private static boolean isBleConnectorServiceBound;

    // Code to manage Service lifecycle.
    private static ServiceConnection _bleConnectorServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to BleConnectorService.BLEBinder, so a binder of any other type
            // throws ClassCastException here.
            _bleConnectorService = ((BleConnectorService.BLEBinder) service).getService();
            Log.i(LOG_TAG, "Service connected! " + _bleConnectorService.toString());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The service reference is left as it is here; only UnbindBleConnectorService clears
            // it.
            Log.i(LOG_TAG, "Service disconnected! " + _bleConnectorService.toString());
        }
    };

    public static void initialize() {

    }

    public static void SetActivity(Activity activity) {
        _activity = activity;
    }

    /**
     * When a service is already connected, this only logs. Otherwise it issues the bind, and the
     * service becomes usable once onServiceConnected runs.
     */
    public static void BindBleConnectorService() {
        if (_bleConnectorService == null) {
            Log.i(LOG_TAG, "Try to bind BleConnectorService to cordova activity!");

            Intent gattServiceIntent = new Intent(_activity.getApplicationContext(), BleConnectorService.class);
            // BIND_AUTO_CREATE has Android create the service if it is not running and keep it
            // alive while the binding exists.
            _activity.bindService(gattServiceIntent, _bleConnectorServiceConnection, Context.BIND_AUTO_CREATE);
            // Recorded right after the request, before the connection exists, so that
            // UnbindBleConnectorService can undo a bind whose callback has not run yet.
            isBleConnectorServiceBound = true;
        }
        else
        {
            Log.e(LOG_TAG, "Bind ble connector service error!");
        }
    }

    public static void UnbindBleConnectorService() {
        // Unbinding is skipped until a bind has been issued, connected or not.
        if (_bleConnectorServiceConnection == null || !isBleConnectorServiceBound)
        {
            Log.e(LOG_TAG, "Unbind ble connector service error!");
            return;
        }
        Log.i(LOG_TAG, "Try to unbind BleConnectorService from activity!");
        _activity.unbindService(_bleConnectorServiceConnection);
        // Cleared at once so that forwarders stop calling the service and a later
        // BindBleConnectorService is allowed to bind again.
        _bleConnectorService = null;
        isBleConnectorServiceBound = false;
    }

    /**
     * Only one receiver variant can be registered at a time. While one is registered, this returns
     * without creating or swapping anything, so to switch variants, unregister first.
     */
    public static void RegisterUnityBleConnectorReceiver() {
        if (isBleConnectorReceiverRegistered) {
            return;
        }

        _bleConnectorReceiver = new BleUnityReceiver();

        RegisterBleConnectorReceiver();
    }

    /**
     * Same rule as the Unity variant: an existing registration blocks creating a
     * BleCordovaReceiver.
     */
    public static void RegisterCordovaBleConnectorReceiver() {
        if (isBleConnectorReceiverRegistered) {
            return;
        }

        _bleConnectorReceiver = new BleCordovaReceiver();

        RegisterBleConnectorReceiver();
    }

    private static void RegisterBleConnectorReceiver() {
        if (isBleConnectorReceiverRegistered) {
            return;
        }

        // A new BleIntentFilter is built on each registration, and it decides which broadcast
        // actions reach the receiver.
        _bleConnectorIntentFilter = new BleIntentFilter();
        // From API 33 (Tiramisu) the export flag is passed, and RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps away from this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            _activity.registerReceiver(_bleConnectorReceiver, _bleConnectorIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            _activity.registerReceiver(_bleConnectorReceiver, _bleConnectorIntentFilter);
        }

        isBleConnectorReceiverRegistered = true;
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so this must follow a successful registration. Clearing the flag lets the next
     * Register call create a fresh receiver.
     */
    public static void UnregisterBleConnectorReceiver() {
        _activity.unregisterReceiver(_bleConnectorReceiver);

        isBleConnectorReceiverRegistered = false;
    }

    /**
     * This forwarder and those after it call the service only when it is connected; otherwise they
     * log and drop the request. Nothing is returned or queued.
     */
    public static void startScan() {
        if (_bleConnectorService != null)
            _bleConnectorService.startScan();
        else
            Log.e(LOG_TAG, "startScan. Ble Connector Service is not bound!");
    }

    public static void stopScan() {
        if (_bleConnectorService != null)
            _bleConnectorService.stopScan();
        else
            Log.e(LOG_TAG, "stopScan. Ble Connector Service is not bound!");
    }

    public static void connectToPeripheral(final String deviceAddress) {
        if (_bleConnectorService != null)
            _bleConnectorService.connectToPeripheral(deviceAddress);
        else
            Log.e(LOG_TAG, "connectToPeripheral. Ble Connector Service is not bound!");
    }

    /**
     * Unlike the other forwarders, this overload neither acts nor logs when the service is
     * unavailable.
     */
    public static void connectToPeripheral(final String deviceAddress, final String serviceName) {
        if (_bleConnectorService != null)
            _bleConnectorService.connectToPeripheral(deviceAddress, serviceName);
    }

    public static void disconnectFromPeripheral(final String deviceAddress, boolean removeDevice) {
        if (_bleConnectorService != null)
            _bleConnectorService.disconnectFromPeripheral(deviceAddress, removeDevice);
        else
            Log.e(LOG_TAG, "disconnectFromPeripheral. Ble Connector Service is not bound!");
    }

    public static void discoverServices(final String deviceAddress) {
        if (_bleConnectorService != null)
            _bleConnectorService.discoverServices(deviceAddress);
        else
            Log.e(LOG_TAG, "discoverServices. Ble Connector Service is not bound!");
    }

    public static void cancelDiscoverServices() {
        if (_bleConnectorService != null)
            _bleConnectorService.cancelDiscoverServices();
        else
            Log.e(LOG_TAG, "cancelDiscoverServices. Ble Connector Service is not bound!");
    }

    /**
     * The value arrives as Base64 text and is decoded with Base64.DEFAULT; for example, "AQI="
     * becomes the two bytes 0x01 0x02. Malformed Base64 makes Base64.decode throw
     * IllegalArgumentException before the service is called.
     */
    public static void writeCharacteristic(final String deviceAddress, final String serviceUUID, final String characteristicUUID, final String value) {
        if (_bleConnectorService != null) {
            byte[] byteValue = Base64.decode(value, Base64.DEFAULT);
            _bleConnectorService.writeCharacteristic(deviceAddress, BlePluginGlobals.getUUID(serviceUUID), BlePluginGlobals.getUUID(characteristicUUID), byteValue);
        }
        else
            Log.e(LOG_TAG, "writeCharacteristic. Ble Connector Service is not bound!");
    }

    /**
     * Decodes the same way as the overload above, and passes writeType through unchanged.
     */
    public static void writeCharacteristic(final String deviceAddress, final String serviceUUID, final String characteristicUUID, final String value, int writeType) {
        if (_bleConnectorService != null) {
            byte[] byteValue = Base64.decode(value, Base64.DEFAULT);
            _bleConnectorService.writeCharacteristic(deviceAddress, BlePluginGlobals.getUUID(serviceUUID), BlePluginGlobals.getUUID(characteristicUUID), byteValue, writeType);
        }
        else
            Log.e(LOG_TAG, "writeCharacteristic. Ble Connector Service is not bound!");
    }

    /**
     * Raw-byte variant: nothing is decoded, and the array goes to the service as given.
     */
    public static void writeCharacteristic(final String deviceAddress, final String serviceUUID, final String characteristicUUID, final byte[] value, int writeType) {
        if (_bleConnectorService != null) {
            _bleConnectorService.writeCharacteristic(deviceAddress, BlePluginGlobals.getUUID(serviceUUID), BlePluginGlobals.getUUID(characteristicUUID), value, writeType);
        }
        else
            Log.e(LOG_TAG, "writeCharacteristic. Ble Connector Service is not bound!");
    }

    /**
     * Both UUID strings go through BlePluginGlobals.getUUID before they reach the service, while
     * enabled passes through unchanged.
     */
    public static void setCharacteristicNotification(final String deviceAddress, final String serviceUUID, final String characteristicUUID, final boolean enabled) {
        if (_bleConnectorService != null) {
            _bleConnectorService.setCharacteristicNotification(deviceAddress, BlePluginGlobals.getUUID(serviceUUID), BlePluginGlobals.getUUID(characteristicUUID), enabled);
        }
        else
            Log.e(LOG_TAG, "setCharacteristicNotification. Ble Connector Service is not bound!");
    }

    /**
     * Applies to the service as a whole rather than to one device address.
     */
    public static void setManufacturerId(int value) {
        if (_bleConnectorService != null) {
            _bleConnectorService.setManufacturerId(value);
        }
        else
            Log.e(LOG_TAG, "setManufacturerId. Ble Connector Service is not bound!");
    }

    public static void setConnectionPriority(String deviceAddress, int priority) {
        if (_bleConnectorService != null) {
            _bleConnectorService.setConnectionPriority(deviceAddress, priority);
        }
        else
            Log.e(LOG_TAG, "setConnectionPriority. Ble Connector Service is not bound!");
    }

    /**
     * The requested MTU is passed through unchanged, with no range check in this class.
     */
    public static void setMtu(String deviceAddress, int mtu) {
        if (_bleConnectorService != null) {
            _bleConnectorService.setMtu(deviceAddress, mtu);
        }
        else
            Log.e(LOG_TAG, "setMtu. Ble Connector Service is not bound!");
    }

    public static void readCharacteristic(final String deviceAddress, final String serviceUUID, final String characteristicUUID) {
        if (_bleConnectorService != null) {
            _bleConnectorService.readCharacteristic(deviceAddress, BlePluginGlobals.getUUID(serviceUUID), BlePluginGlobals.getUUID(characteristicUUID));
        }
        else
            Log.e(LOG_TAG, "readCharacteristic. Ble Connector Service is not bound!");
    }

    /**
     * Named readRSSI here but forwarded to the service's readRssi. The reading is not returned by
     * this call.
     */
    public static void readRSSI(final String deviceAddress) {
        if (_bleConnectorService != null) {
            _bleConnectorService.readRssi(deviceAddress);
        }
        else
            Log.e(LOG_TAG, "readRSSI. Ble Connector Service is not bound!");
    }

    public static void refreshDeviceCache(final String deviceAddress) {
        if (_bleConnectorService != null) {
            _bleConnectorService.refreshDeviceCache(deviceAddress);
        }
        else
            Log.e(LOG_TAG, "refreshDeviceCache. Ble Connector Service is not bound!");
    }
}

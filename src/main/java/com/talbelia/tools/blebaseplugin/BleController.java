/*
 * Static facade through which the Cordova or Unity layer drives a bound BleConnectorService and
 * receives its broadcasts. SetActivity must be called first, because binding, receiver
 * registration and the adapter broadcast all go through the stored activity.
 * BindBleConnectorService starts an asynchronous bind, and the ServiceConnection later fills
 * _bleConnectorService. Until then the forwarding methods such as startScan skip the call, and
 * most of them log that the service is not bound. Each receiver kind gets one host-specific
 * instance, registered once. Three boolean flags track bind and registration state, so unbind and
 * unregister run only after a matching start.
 */
package com.talbelia.tools.blebaseplugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

public class BleController {
    /**
     * Null until SetActivity runs; Bind, Unbind, every register and unregister call, and
     * enableBluetoothAdapter all dereference it.
     */
    private static Activity _activity;
    public static final String TAG = "BleConnectorService";

    /**
     * Android calls these on the main thread some time after bindService. onServiceConnected is
     * the only place _bleConnectorService gets a non-null value, so a forwarding call made right
     * after BindBleConnectorService still sees null and is dropped.
     */
    private static ServiceConnection _bleConnectorServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the bound service to return a BleConnectorService.BLEBinder; any
            // other binder type throws ClassCastException here.
            _bleConnectorService = ((BleConnectorService.BLEBinder) service).getService();
            Log.i(TAG, "Service connected! " + _bleConnectorService.toString());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs; _bleConnectorService keeps its value until UnbindBleConnectorService sets
            // it to null.
            Log.i(TAG, "Service disconnected! " + _bleConnectorService.toString());
        }
    };

    private static BleConnectorService _bleConnectorService;
    private static BleBroadcastReceiver _bleConnectorReceiver;
    private static IntentFilter _bleConnectorIntentFilter;

    private static BleAdapterReceiver _bleAdapterReceiver;
    private static IntentFilter _bleAdapterIntentFilter;

    /**
     * Android throws when unregistering a receiver that is not registered or unbinding a
     * connection that is not bound, so these flags gate each unregister and unbind call.
     */
    private static boolean isBleConnectorReceiverRegistered = false;

    private static boolean isBleAdapterReceiverRegistered = false;

    private static boolean isBleConnectorServiceBound = false;

    public static void SetActivity(Activity activity) {
        _activity = activity;
        Log.i(TAG, "Activity " + _activity.toString() + " set");
    }

    public static void BindBleConnectorService() {
        // Binds only while no service is connected; BIND_AUTO_CREATE creates the service if it is
        // not running. The bound flag is set as soon as the request is issued, before the
        // connection completes.
        if (_bleConnectorService == null) {
            Log.i(TAG, "Try to bind BleConnectorService to activity " + _activity.toString());
            Intent intent = new Intent(_activity.getApplicationContext(), BleConnectorService.class);
            _activity.bindService(intent, _bleConnectorServiceConnection, Context.BIND_AUTO_CREATE);
            isBleConnectorServiceBound = true;
        } else {
            Log.i(TAG, "Bind ble connector service error!");
        }
    }

    public static void UnbindBleConnectorService() {
        // The connection object is created statically and is never null here. Unbinding happens
        // once a bind has been issued, whether or not its connection has completed.
        if (_bleConnectorServiceConnection == null || !isBleConnectorServiceBound) {
            Log.i(TAG, "Unbind ble connector service error!");
        } else {
            Log.i(TAG, "Try to unbind BleConnectorService from activity " + _activity.toString());
            _activity.unbindService(_bleConnectorServiceConnection);
            // Setting this to null makes the forwarding methods treat the service as unbound, and
            // lets a later BindBleConnectorService pass its null check and bind again.
            _bleConnectorService = null;
            isBleConnectorServiceBound = false;
        }
    }

    public static void RegisterUnityBleConnectorReceiver() {
        // The check comes before the new receiver is created. Replacing _bleConnectorReceiver
        // while an earlier instance is registered would leave UnregisterBleConnectorReceiver
        // unable to reach that instance.
        if (isBleConnectorReceiverRegistered) return;

        _bleConnectorReceiver = new BleUnityReceiver();
        RegisterBleConnectorReceiver();
    }

    public static void RegisterCordovaBleConnectorReceiver() {
        // Shares the flag with the Unity variant, so whichever host registers first keeps its
        // receiver until it is unregistered; a call from the other host returns with no effect.
        if (isBleConnectorReceiverRegistered) return;

        _bleConnectorReceiver = new BleCordovaReceiver();
        RegisterBleConnectorReceiver();
    }

    /**
     * Expects _bleConnectorReceiver to have been set by one of the public register methods; the
     * intent filter is rebuilt on each registration.
     */
    private static void RegisterBleConnectorReceiver() {
        if (isBleConnectorReceiverRegistered) return;

        _bleConnectorIntentFilter = new BleIntentFilter();
        _activity.registerReceiver(_bleConnectorReceiver, _bleConnectorIntentFilter);
        isBleConnectorReceiverRegistered = true;
    }

    public static void UnregisterBleConnectorReceiver() {
        // Unregistering a receiver that is not registered would throw
        if (!isBleConnectorReceiverRegistered) return;

        _activity.unregisterReceiver(_bleConnectorReceiver);
        isBleConnectorReceiverRegistered = false;
    }

    public static void RegisterUnityBleAdapterReceiver() {
        // Same reason as in RegisterUnityBleConnectorReceiver: the field must not be replaced
        // while its receiver is still registered.
        if (isBleAdapterReceiverRegistered) return;

        _bleAdapterReceiver = new BleAdapterUnityReceiver();
        RegisterBleAdapterReceiver();
    }

    public static void RegisterCordovaBleAdapterReceiver() {
        if (isBleAdapterReceiverRegistered) return;

        _bleAdapterReceiver = new BleAdapterCordovaReceiver();
        RegisterBleAdapterReceiver();
    }

    /**
     * Has no guard of its own; it is reached only through the two public wrappers, and each of
     * them checks isBleAdapterReceiverRegistered first.
     */
    private static void RegisterBleAdapterReceiver() {
        _bleAdapterIntentFilter = new IntentFilter();
        _bleAdapterIntentFilter.addAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        _bleAdapterIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // enableBluetoothAdapter's own answer, BleIntentFactory.AdapterEnabled, carries the BLE category.
        _bleAdapterIntentFilter.addAction("de.talbelia.plugins.ble.action.BLUETOOTH_ADAPTER_ENABLED");
        // An intent matches a filter only if each of its categories is in the filter. Adding this
        // category therefore still admits the system's uncategorised ACTION_STATE_CHANGED
        // broadcasts.
        _bleAdapterIntentFilter.addCategory(BlePluginGlobals.CATEGORY_BLE);

        _activity.registerReceiver(_bleAdapterReceiver, _bleAdapterIntentFilter);
        isBleAdapterReceiverRegistered = true;
    }

    public static void UnregisterBleAdapterReceiver() {
        // Unregistering a receiver that is not registered would throw
        if (!isBleAdapterReceiverRegistered) return;

        _activity.unregisterReceiver(_bleAdapterReceiver);
        isBleAdapterReceiverRegistered = false;
    }




    /**
     * Starts an adapter on/off change or reports the current state, and broadcasts
     * AdapterEnabled(isEnabled) in every path except the enable() path. Examples: enable=true
     * while off calls enable() and returns with no broadcast. enable=false while on calls
     * disable() and broadcasts false. enable=true while already on broadcasts true. A device with
     * no adapter broadcasts false.
     */
    public static void enableBluetoothAdapter(boolean enable) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = false;

        if (bluetoothAdapter != null) {
            boolean enabled = bluetoothAdapter.isEnabled();

            if (enable && !enabled && bluetoothAdapter.getState() != BluetoothAdapter.STATE_TURNING_ON) {
                bluetoothAdapter.enable();
                Log.i(TAG, "Ble Connector Service is enabling bluetooth adapter!");
                // Returns without a broadcast; a later state change arrives as
                // ACTION_STATE_CHANGED, which the adapter receiver's filter includes.
                return;
            }
            else if (!enable && enabled && bluetoothAdapter.getState() != BluetoothAdapter.STATE_TURNING_OFF) {
                bluetoothAdapter.disable();
                Log.i(TAG, "Ble Connector Service is disabling bluetooth adapter!");
            }
            else {
                // Covers an adapter already in the requested state and a change already in
                // progress. For example, enable=true during STATE_TURNING_ON lands here and
                // reports false.
                isEnabled = enabled;
            }
        }

        // isEnabled is still false here after disable() and when getDefaultAdapter returned null.
        _activity.sendBroadcast(BleIntentFactory.AdapterEnabled(isEnabled));
    }

    public static void startScan() {
        // Like the other forwarders, the request is dropped while the service is not connected or
        // after it was unbound.
        if (_bleConnectorService != null) {
            _bleConnectorService.startScan();
        } else {
            Log.i(TAG, "startScan. Ble Connector Service is not bound!");
        }
    }

    public static void stopScan() {
        if (_bleConnectorService != null) {
            _bleConnectorService.stopScan();
        } else {
            Log.i(TAG, "stopScan. Ble Connector Service is not bound!");
        }
    }

    public static void connectToPeripheral(String deviceAddress) {
        if (_bleConnectorService != null) {
            _bleConnectorService.connectToPeripheral(deviceAddress);
        } else {
            Log.i(TAG, "connectToPeripheral. Ble Connector Service is not bound!");
        }
    }

    public static void connectToPeripheral(String deviceAddress, String serviceName) {
        // Unlike the other forwarders, this drops the call without logging when the service is not
        // bound.
        if (_bleConnectorService != null) {
            _bleConnectorService.connectToPeripheral(deviceAddress, serviceName);
        }
    }

    public static void disconnectFromPeripheral(String deviceAddress, boolean removeDevice) {
        if (_bleConnectorService != null) {
            _bleConnectorService.disconnectFromPeripheral(deviceAddress, removeDevice);
        } else {
            Log.i(TAG, "disconnectFromPeripheral. Ble Connector Service is not bound!");
        }
    }

    public static void discoverServices(String deviceAddress) {
        if (_bleConnectorService != null) {
            _bleConnectorService.discoverServices(deviceAddress);
        } else {
            Log.i(TAG, "discoverServices. Ble Connector Service is not bound!");
        }
    }

    public static void cancelDiscoverServices() {
        if (_bleConnectorService != null) {
            _bleConnectorService.cancelDiscoverServices();
        } else {
            Log.i(TAG, "cancelDiscoverServices. Ble Connector Service is not bound!");
        }
    }

    public static void initialize() {
    }

    public static void writeCharacteristic(String deviceAddress, String serviceUuid, String charUuid, String value) {
        if (_bleConnectorService != null) {
            // Decodes standard Base64, e.g. "AQI=" becomes {0x01, 0x02}. Malformed input makes
            // Base64.decode throw IllegalArgumentException, which is not caught here.
            byte[] data = Base64.decode(value, Base64.DEFAULT);
            // Both UUID strings go through BlePluginGlobals.getUUID before the service call, as in
            // every UUID-taking forwarder in this class.
            _bleConnectorService.writeCharacteristic(deviceAddress, BlePluginGlobals.getUUID(serviceUuid), BlePluginGlobals.getUUID(charUuid), data);
        } else {
            Log.i(TAG, "writeCharacteristic. Ble Connector Service is not bound!");
        }
    }

    public static void writeCharacteristic(String deviceAddress, String serviceUuid, String charUuid, String value, int writeType) {
        if (_bleConnectorService != null) {
            byte[] data = Base64.decode(value, Base64.DEFAULT);
            // Same as the four-argument form, except that writeType is passed on to the service.
            _bleConnectorService.writeCharacteristic(deviceAddress, BlePluginGlobals.getUUID(serviceUuid), BlePluginGlobals.getUUID(charUuid), data, writeType);
        } else {
            Log.i(TAG, "writeCharacteristic. Ble Connector Service is not bound!");
        }
    }

    /**
     * Takes raw bytes with no Base64 step; this is the overload the Cordova writeCharacteristic
     * action calls.
     */
    public static void writeCharacteristic(String deviceAddress, String serviceUuid, String charUuid, byte[] data, int writeType) {
        if (_bleConnectorService != null) {
            _bleConnectorService.writeCharacteristic(deviceAddress, BlePluginGlobals.getUUID(serviceUuid), BlePluginGlobals.getUUID(charUuid), data, writeType);
        } else {
            Log.i(TAG, "writeCharacteristic. Ble Connector Service is not bound!");
        }
    }

    public static void setCharacteristicNotification(String deviceAddress, String serviceUuid, String charUuid, boolean enable) {
        if (_bleConnectorService != null) {
            _bleConnectorService.setCharacteristicNotification(deviceAddress, BlePluginGlobals.getUUID(serviceUuid), BlePluginGlobals.getUUID(charUuid), enable);
        } else {
            Log.i(TAG, "setCharacteristicNotification. Ble Connector Service is not bound!");
        }
    }


    public static void setManufacturerId(int manufacturerId) {
        if (_bleConnectorService != null) {
            _bleConnectorService.setManufacturerId(manufacturerId);
        } else {
            Log.i(TAG, "setManufacturerId. Ble Connector Service is not bound!");
        }
    }

    public static void setConnectionPriority(String deviceAddress, int connectionPriority) {
        if (_bleConnectorService != null) {
            _bleConnectorService.setConnectionPriority(deviceAddress, connectionPriority);
        } else {
            Log.i(TAG, "setConnectionPriority. Ble Connector Service is not bound!");
        }
    }

    public static void setMtu(String deviceAddress, int mtu) {
        if (_bleConnectorService != null) {
            _bleConnectorService.setMtu(deviceAddress, mtu);
        } else {
            Log.i(TAG, "setMtu. Ble Connector Service is not bound!");
        }
    }

    public static void readCharacteristic(String deviceAddress, String serviceUuid, String charUuid) {
        if (_bleConnectorService != null) {
            _bleConnectorService.readCharacteristic(deviceAddress, BlePluginGlobals.getUUID(serviceUuid), BlePluginGlobals.getUUID(charUuid));
        } else {
            Log.i(TAG, "readCharacteristic. Ble Connector Service is not bound!");
        }
    }

    public static void readRSSI(String deviceAddress) {
        if (_bleConnectorService != null) {
            _bleConnectorService.readRssi(deviceAddress);
        } else {
            Log.i(TAG, "readRSSI. Ble Connector Service is not bound!");
        }
    }

    public static void refreshDeviceCache(String deviceAddress) {
        if (_bleConnectorService != null) {
            _bleConnectorService.refreshDeviceCache(deviceAddress);
        } else {
            Log.i(TAG, "refreshDeviceCache. Ble Connector Service is not bound!");
        }
    }
}

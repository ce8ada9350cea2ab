/*
 * Plays Unity's C# side against the two static bridges, BleConnectorController and BleController,
 * in one test on the simulated lamp of BlePeripheral. Each step goes through call, which prints
 * it, runs it, and idles the main looper so broadcasts reach the registered receivers before the
 * next step. The bridges are called statically, so each section hands over the activity and binds
 * first, registers its receivers, and unregisters and unbinds at the end.
 */
package com.talbelia.tools.blebaseplugin;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part, under Robolectric: Unity's C# calls the two static bridges, and every message
 * that reaches Unity is printed by the UnityPlayer stand-in, one a line. The device is the lamp of
 * BlePeripheral. Run: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * Unquoted, because the bridges take the address as a plain Java string rather than inside
     * JSON.
     */
    private static final String LAMP = BlePeripheral.ADDRESS;
    private final BlePeripheral lamp = new BlePeripheral();

    /** Prints the call, makes it, and lets Android deliver what it broadcast. */
    static void call(String name, Runnable call) {
        System.out.println("> " + name);
        call.run();
        shadowMainLooper().idle();
    }

    @Test
    public void run() {
        // setup takes the activity through create, start and resume, unlike CordovaApp, which only
        // builds it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As in CordovaExample, unbinding does not also call onServiceDisconnected.
        shadowOf(activity.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        System.out.println("== BleConnectorController");
        call("SetActivity, BindBleConnectorService", () -> {
            // The activity goes in before binding, and both run in one step, so the looper idles
            // only after the bind.
            BleConnectorController.SetActivity(activity);
            BleConnectorController.BindBleConnectorService();
        });
        call("RegisterUnityBleConnectorReceiver", BleConnectorController::RegisterUnityBleConnectorReceiver);
        call("startScan", BleConnectorController::startScan);
        // Only scans already started receive this result, so it sits between startScan and
        // stopScan.
        call("(the lamp advertises)", () -> lamp.advertise(BlePeripheral.ADVERTISEMENT));
        call("stopScan", BleConnectorController::stopScan);
        call("connectToPeripheral(lamp, \"fff0\")", () -> BleConnectorController.connectToPeripheral(LAMP, "fff0"));
        // BlePeripheral.gatt answers the newest BluetoothGatt, so each accept follows its own
        // connect.
        call("(the lamp accepts)", lamp::acceptConnection);
        call("discoverServices", () -> BleConnectorController.discoverServices(LAMP));
        // The overload without a service string, where the first connect passed "fff0".
        call("connectToPeripheral(lamp)", () -> BleConnectorController.connectToPeripheral(LAMP));
        call("(the lamp accepts)", lamp::acceptConnection);
        call("discoverServices", () -> BleConnectorController.discoverServices(LAMP));
        call("cancelDiscoverServices", BleConnectorController::cancelDiscoverServices);
        call("readCharacteristic(lamp, \"fff0\", \"fff1\")", () -> BleConnectorController.readCharacteristic(LAMP, "fff0", "fff1"));
        // Data goes in as a string here, not as the number array the Cordova action takes, and
        // this overload takes no write type.
        call("writeCharacteristic(lamp, \"fff0\", \"fff1\", \"AQI=\")", () -> BleConnectorController.writeCharacteristic(LAMP, "fff0", "fff1", "AQI="));
        // A second write with an explicit write type, through the five-argument overload.
        call("writeCharacteristic(lamp, \"fff0\", \"fff1\", \"AwQ=\", WRITE_TYPE_NO_RESPONSE)", () -> BleConnectorController.writeCharacteristic(
                LAMP, "fff0", "fff1", "AwQ=", BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE));
        call("setCharacteristicNotification(lamp, \"fff0\", \"fff1\", true)", () -> BleConnectorController.setCharacteristicNotification(LAMP, "fff0", "fff1", true));
        // Notifications are on during the push and switched off right after it.
        call("(the lamp pushes 0x21)", () -> lamp.push(new byte[] {0x21}));
        call("setCharacteristicNotification(lamp, \"fff0\", \"fff1\", false)", () -> BleConnectorController.setCharacteristicNotification(LAMP, "fff0", "fff1", false));
        call("readRSSI", () -> BleConnectorController.readRSSI(LAMP));
        call("setMtu(lamp, 185)", () -> BleConnectorController.setMtu(LAMP, 185));
        call("setConnectionPriority(lamp, HIGH)", () -> BleConnectorController.setConnectionPriority(LAMP, BluetoothGatt.CONNECTION_PRIORITY_HIGH));
        // 0x0059 is the company id in the lamp's manufacturer data; here it is set after the scan,
        // while CordovaExample sets it before starting one.
        call("setManufacturerId(0x0059)", () -> BleConnectorController.setManufacturerId(0x0059));
        call("refreshDeviceCache", () -> BleConnectorController.refreshDeviceCache(LAMP));
        call("disconnectFromPeripheral(lamp, true)", () -> BleConnectorController.disconnectFromPeripheral(LAMP, true));
        // The receiver is unregistered before the service is unbound, in one step.
        call("UnregisterBleConnectorReceiver, UnbindBleConnectorService", () -> {
            BleConnectorController.UnregisterBleConnectorReceiver();
            BleConnectorController.UnbindBleConnectorService();
        });

        System.out.println("== BleController");
        call("SetActivity, BindBleConnectorService", () -> {
            BleController.SetActivity(activity);
            BleController.BindBleConnectorService();
        });
        call("RegisterUnityBleConnectorReceiver, RegisterUnityBleAdapterReceiver", () -> {
            BleController.RegisterUnityBleConnectorReceiver();
            // Unlike BleConnectorController, BleController registers a second, adapter receiver as
            // well.
            BleController.RegisterUnityBleAdapterReceiver();
        });
        call("startScan", BleController::startScan);
        call("(the lamp advertises)", () -> lamp.advertise(BlePeripheral.ADVERTISEMENT));
        call("stopScan", BleController::stopScan);
        call("connectToPeripheral(lamp)", () -> BleController.connectToPeripheral(LAMP));
        call("(the lamp accepts)", lamp::acceptConnection);
        call("discoverServices", () -> BleController.discoverServices(LAMP));
        // The battery level read here starts at 90, the value acceptConnection gives it.
        call("readCharacteristic(lamp, \"180f\", \"2a19\")", () -> BleController.readCharacteristic(LAMP, "180f", "2a19"));
        call("disconnectFromPeripheral(lamp, true)", () -> BleController.disconnectFromPeripheral(LAMP, true));
        call("enableBluetoothAdapter(true), the adapter on", () -> BleController.enableBluetoothAdapter(true));
        call("enableBluetoothAdapter(false)", () -> BleController.enableBluetoothAdapter(false));
        call("enableBluetoothAdapter(true), the adapter off", () -> BleController.enableBluetoothAdapter(true));
        // The shadow adapter is not switched on here; only the broadcast is sent, and its extras
        // match the last branch of BleAdapterReceiver.onReceive, which reports
        // bluetoothAdapterEnabled(true).
        call("(the system reports ACTION_STATE_CHANGED, STATE_ON)", () -> activity.sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)));
        // Both receivers are unregistered before the unbind.
        call("UnregisterBleConnectorReceiver, UnregisterBleAdapterReceiver, UnbindBleConnectorService", () -> {
            BleController.UnregisterBleConnectorReceiver();
            BleController.UnregisterBleAdapterReceiver();
            BleController.UnbindBleConnectorService();
        });
    }
}

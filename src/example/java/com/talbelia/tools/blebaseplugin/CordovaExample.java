/*
 * Drives four Cordova plugins the way the app and JavaScript would, in one test that runs each
 * action in turn against the simulated lamp of BlePeripheral. exec and meanwhile each print a
 * line, do one step, then idle the main looper, so broadcasts and posted work land before the next
 * step and their printed results follow the step that caused them. Plugins are set up through
 * CordovaApp.load, and each result is recorded and printed by a CordovaApp.JsCallback. Steps
 * depend on earlier ones: the lamp must advertise while a scan runs, and acceptConnection answers
 * only the most recent connect.
 */
package com.talbelia.tools.blebaseplugin;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does the app's and JavaScript's part for the four Cordova plugins, under Robolectric, and goes
 * through every action once against the lamp of BlePeripheral. Each result that JavaScript would
 * receive is printed with its status. Run: mvn -q test -Dtest=CordovaExample
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaExample {
    /**
     * Quoted so it can be spliced into the JSON argument arrays as a string element.
     */
    private static final String LAMP = "\"" + BlePeripheral.ADDRESS + "\"";
    private final BlePeripheral lamp = new BlePeripheral();

    /** JavaScript's cordova.exec: the action, its arguments, and the callback it hands in. */
    static void exec(CordovaPlugin plugin, String action, String args, CallbackContext js) throws Exception {
        // getServiceName is the class's simple name, the name CordovaApp.load gives each plugin.
        System.out.println("> " + plugin.getServiceName() + " " + action + " " + args);
        plugin.execute(action, new JSONArray(args), js);
        // Runs whatever execute posted or broadcast on the main thread before exec returns.
        shadowMainLooper().idle();
    }

    /** What the device or the user does meanwhile. */
    static void meanwhile(String what, Runnable doing) {
        System.out.println("> (" + what + ")");
        doing.run();
        shadowMainLooper().idle();
    }

    @Test
    public void run() throws Exception {
        CordovaApp app = new CordovaApp();
        // Keeps unbindService from also calling onServiceDisconnected, which Robolectric does by
        // default.
        shadowOf(app.activity.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter reports enabled from the start; later steps switch it off and on.
        shadowOf(adapter).setEnabled(true);

        System.out.println("== The app loads the plugins");
        BleCordovaPlugin ble = app.load(new BleCordovaPlugin());
        BleCordovaController controller = app.load(new BleCordovaController());
        BleAdapterPlugin adapterPlugin = app.load(new BleAdapterPlugin());
        BlePermissionsPlugin permissions = app.load(new BlePermissionsPlugin());
        // Runs anything the plugins posted to the main thread while they were initialized.
        shadowMainLooper().idle();

        System.out.println("== BleCordovaPlugin");
        // Events and call results go to separate callbacks, so the printed callback id shows which
        // channel each result came in on.
        CordovaApp.JsCallback events = new CordovaApp.JsCallback("BleCordovaPlugin events");
        CordovaApp.JsCallback calls = new CordovaApp.JsCallback("BleCordovaPlugin call");
        exec(ble, "registerSendMessageCallback", "[]", events);
        exec(ble, "bind", "[]", calls);
        exec(ble, "initialize", "[]", calls);
        // 89 is 0x0059, the company id in the lamp's manufacturer data.
        exec(ble, "setManufacturerId", "[89]", calls);
        exec(ble, "startScan", "[]", calls);
        // advertise hands the result only to scan callbacks registered at that moment, so it must
        // come between startScan and stopScan.
        meanwhile("the lamp advertises", () -> lamp.advertise(BlePeripheral.ADVERTISEMENT));
        exec(ble, "stopScan", "[]", calls);
        // Each connect opens a new BluetoothGatt on the shadow device; BlePeripheral.gatt picks
        // the last one, so every accept must follow its own connect.
        exec(ble, "connectToPeripheral", "[" + LAMP + ", \"fff0\"]", calls);
        meanwhile("the lamp accepts", lamp::acceptConnection);
        exec(ble, "discoverServices", "[" + LAMP + "]", calls);
        // A second connect, with an empty service string instead of "fff0".
        exec(ble, "connectToPeripheral", "[" + LAMP + ", \"\"]", calls);
        meanwhile("the lamp accepts", lamp::acceptConnection);
        exec(ble, "discoverServices", "[" + LAMP + "]", calls);
        exec(ble, "cancelDiscoverServices", "[]", calls);
        exec(ble, "readCharacteristic", "[" + LAMP + ", \"fff0\", \"fff1\"]", calls);
        exec(ble, "writeCharacteristic", "[" + LAMP + ", \"fff0\", \"fff1\", [1, 128, 255], 2]", calls);
        // Notifications are switched on before the push, so the change that follows is one the
        // plugin subscribed to.
        exec(ble, "setCharacteristicNotification", "[" + LAMP + ", \"fff0\", \"fff1\", true]", calls);
        // The level was 0x20 after acceptConnection; push overwrites it and calls the GATT
        // callback's onCharacteristicChanged directly.
        meanwhile("the lamp pushes 0x21", () -> lamp.push(new byte[] {0x21}));
        // acceptConnection set the shadow GATT's RSSI to -58, the value this read can return.
        exec(ble, "readRSSI", "[" + LAMP + "]", calls);
        exec(ble, "setMtu", "[" + LAMP + ", 185]", calls);
        exec(ble, "setConnectionPriority", "[" + LAMP + ", 1]", calls);
        exec(ble, "refreshDeviceCache", "[" + LAMP + "]", calls);
        exec(ble, "disconnectFromPeripheral", "[" + LAMP + ", true]", calls);
        exec(ble, "unbind", "[]", calls);

        System.out.println("== BleCordovaController (its BLE events reach JavaScript through BleCordovaPlugin)");
        CordovaApp.JsCallback controllerEvents = new CordovaApp.JsCallback("BleCordovaController events");
        CordovaApp.JsCallback controllerCalls = new CordovaApp.JsCallback("BleCordovaController call");
        exec(controller, "registerSendMessageCallback", "[]", controllerEvents);
        exec(controller, "bind", "[]", controllerCalls);
        exec(controller, "startScan", "[]", controllerCalls);
        meanwhile("the lamp advertises", () -> lamp.advertise(BlePeripheral.ADVERTISEMENT));
        exec(controller, "stopScan", "[]", controllerCalls);
        exec(controller, "enableBluetoothAdapter", "[true]", controllerCalls);
        exec(controller, "enableBluetoothAdapter", "[false]", controllerCalls);
        exec(controller, "unbind", "[]", controllerCalls);

        System.out.println("== BleAdapterPlugin");
        CordovaApp.JsCallback adapterJs = new CordovaApp.JsCallback("BleAdapterPlugin");
        exec(adapterPlugin, "enableBluetoothAdapter", "[]", adapterJs);
        // Reads back the enable request the plugin started, so its request code can be answered
        // below.
        ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        System.out.println("  the app asks the system: " + request.intent.getAction() + ", request code " + request.requestCode);
        meanwhile("the user allows it; Bluetooth comes on", () -> {
            shadowOf(adapter).setEnabled(true);
            // Passing the same request code lets CordovaInterfaceImpl route the result to the
            // plugin that started the request; the adapter is switched on first so a check of its
            // state sees it on.
            app.cordova.onActivityResult(request.requestCode, Activity.RESULT_OK, null);
        });
        exec(adapterPlugin, "enableBluetoothAdapter", "[]", adapterJs);
        // With the adapter off, the next call starts another request, which is read back and
        // dismissed below.
        meanwhile("Bluetooth goes off", () -> shadowOf(adapter).setEnabled(false));
        exec(adapterPlugin, "enableBluetoothAdapter", "[]", adapterJs);
        meanwhile("the user dismisses the request", () -> app.cordova.onActivityResult(
                shadowOf(app.activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null));

        System.out.println("== BlePermissionsPlugin");
        CordovaApp.JsCallback permissionsJs = new CordovaApp.JsCallback("BlePermissionsPlugin");
        exec(permissions, "hasPermissions", "[]", permissionsJs);
        exec(permissions, "requestPermissions", "[]", permissionsJs);
        // Holds the permissions and request code of the requestPermissions call just made.
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        System.out.println("  the app asks the user for " + String.join(", ", asked.requestedPermissions));
        meanwhile("the user grants both", () -> {
            // Granting in the shadow application first makes later permission checks, such as the
            // hasPermissions below, see both as granted.
            shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
            try {
                app.cordova.onRequestPermissionResult(asked.requestCode, asked.requestedPermissions,
                        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            } catch (Exception e) {
                // Runnable.run cannot throw checked exceptions, so the one
                // onRequestPermissionResult may throw is rethrown unchecked and still fails the
                // test.
                throw new RuntimeException(e);
            }
        });
        exec(permissions, "hasPermissions", "[]", permissionsJs);

        System.out.println("== The app resumes, pauses and ends");
        // Lifecycle calls go to every plugin in the same order: resume, then a Bluetooth state
        // change, then pause, then destroy.
        for (CordovaPlugin plugin : new CordovaPlugin[] {ble, controller, adapterPlugin, permissions})
            plugin.onResume(false);
        meanwhile("Bluetooth comes on", () -> {
            shadowOf(adapter).setEnabled(true);
            // These extras match the last branch of BleAdapterReceiver.onReceive, which reports
            // them as bluetoothAdapterEnabled(true).
            app.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        });
        for (CordovaPlugin plugin : new CordovaPlugin[] {ble, controller, adapterPlugin, permissions})
            plugin.onPause(false);
        for (CordovaPlugin plugin : new CordovaPlugin[] {ble, controller, adapterPlugin, permissions})
            plugin.onDestroy();
        // Delivers anything posted during onDestroy before the test ends.
        shadowMainLooper().idle();
        System.out.println("== done");
    }
}

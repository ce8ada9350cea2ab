/*
 * Tests the Cordova jobs through BleCordovaPlugin, BleCordovaController, BleAdapterPlugin and
 * BlePermissionsPlugin, each loaded into the CordovaApp host that newActivity creates. Every
 * action goes through exec, which calls execute with JSON arguments and then idles the main looper
 * so broadcast events arrive. Answers to single calls land in the js callback. BLE events flow
 * only after registerSendMessageCallback, into the events callback, as JSON arrays that messages()
 * renders, with bytes as unsigned numbers. Helpers build up state in order: startBle loads,
 * registers and binds, connect adds a connection, and connectAndDiscover adds discovery.
 */
package com.talbelia.tools.blebaseplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The Cordova jobs, through the four plugins as the app and JavaScript join them. */
public class CordovaPluginTest extends HostedTest {
    /**
     * These are the lamp's light service and level characteristic, written in the full UUID form
     * events use.
     */
    private static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String LEVEL = "0000fff1-0000-1000-8000-00805f9b34fb";
    /**
     * The address as a JSON string, ready to splice into argument arrays.
     */
    private static final String JSON_LAMP = "\"" + LAMP + "\"";
    /**
     * This is set in newActivity, which HostedTest's setup calls before each test, so every test
     * gets a fresh host.
     */
    private CordovaApp app;
    private BleCordovaPlugin ble;
    /**
     * The callback for pushed BLE events. It is kept across calls, unlike the per-call js answers.
     */
    private final CordovaApp.JsCallback events = new CordovaApp.JsCallback("events");
    private final CordovaApp.JsCallback js = new CordovaApp.JsCallback("js");

    @Override
    protected Activity newActivity() {
        app = new CordovaApp();
        return app.activity;
    }

    /**
     * The result is execute's own boolean: false for an unknown action, as the last tests check.
     * Idling after every call lets each assertion see the broadcasts the action caused.
     */
    static boolean exec(CordovaPlugin plugin, String action, String args, CordovaApp.JsCallback callback) throws Exception {
        boolean valid = plugin.execute(action, new JSONArray(args), callback);
        idle();
        return valid;
    }

    /** BleCordovaPlugin loaded, JavaScript's event callback registered, the receiver bound. */
    private void startBle() throws Exception {
        ble = app.load(new BleCordovaPlugin());
        // Loading initializes the plugin, which binds the service. idle lets the binding complete
        // before any action runs.
        idle();
        // The event callback is registered before bind, because events sent earlier are dropped.
        exec(ble, "registerSendMessageCallback", "[]", events);
        exec(ble, "bind", "[]", js);
    }

    /** Connected to the lamp, through connectToPeripheral with no service named. */
    private void connect() throws Exception {
        startBle();
        exec(ble, "connectToPeripheral", "[" + JSON_LAMP + ", \"\"]", js);
        lamp.acceptConnection();
        idle();
    }

    /** Connected to the lamp, its services discovered. */
    private void connectAndDiscover() throws Exception {
        connect();
        exec(ble, "discoverServices", "[" + JSON_LAMP + "]", js);
    }

    /**
     * messages() and results stay the same length, so results' size marks the end. For example,
     * eventsSince(5) returns every event from the sixth on.
     */
    private List<String> eventsSince(int first) {
        return events.messages().subList(first, events.results.size());
    }

    /**
     * This returns how many events one scan produced: 2 (started plus one discovery) when the
     * receiver is live, and 0 when it is not.
     */
    private int scanEvents() throws Exception {
        int before = events.results.size();
        exec(ble, "startScan", "[]", js);
        lamp.advertise(BlePeripheral.ADVERTISEMENT);
        idle();
        exec(ble, "stopScan", "[]", js);
        return events.results.size() - before;
    }

    @Test
    public void initializeBindsTheServiceAndTheReceiverFollowsBindAndTheLifecycle() throws Exception {
        startBle();
        // Initializing alone has bound exactly one service connection to the application.
        assertEquals(1, shadowOf(app.activity.getApplication()).getBoundServiceConnections().size());
        assertEquals(2, scanEvents());
        // The first event was sent with keepCallback set, so the same JS callback can receive
        // later events.
        assertTrue(events.results.get(0).getKeepCallback());
        // unbind silences events. onResume brings them back, onPause silences them again, and
        // onDestroy releases the service binding.
        exec(ble, "unbind", "[]", js);
        assertEquals(0, scanEvents());
        ble.onResume(false);
        assertEquals(2, scanEvents());
        ble.onPause(false);
        assertEquals(0, scanEvents());
        ble.onDestroy();
        idle();
        assertTrue(shadowOf(app.activity.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void scanSendsEachAdvertisementAsUnsignedNumbers() throws Exception {
        startBle();
        scanEvents();
        // Advertisement bytes go out as 0..255 rather than signed Java bytes, so 255 appears where
        // the byte is -1. The two arrays after the advertisement are the ones the plugin sends
        // with it.
        assertEquals(Arrays.asList("[\"cbmLEScanStarted\",true]",
                "[\"cbmPeripheralDiscovered\",\"" + LAMP + "\",-58,[2,1,6,5,9,76,97,109,112,5,255,89,0,1,2],[76,97,109,112],[89,0,1,2]]"),
                events.messages());
        // stopScan has removed the scanner's callback.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectInBothFormsAndDisconnect() throws Exception {
        connect();
        // After a disconnect, the same address is connected again with a short service text.
        exec(ble, "disconnectFromPeripheral", "[" + JSON_LAMP + ", true]", js);
        exec(ble, "connectToPeripheral", "[" + JSON_LAMP + ", \"fff0\"]", js);
        lamp.acceptConnection();
        idle();
        String connected = "[\"cbmConnectionStateChanged\",\"" + LAMP + "\",true,true]";
        assertEquals(Arrays.asList(connected, "[\"cbmConnectionStateChanged\",\"" + LAMP + "\",false,true]",
                "[\"cbmDeviceFinalized\",\"" + LAMP + "\"]", connected), events.messages());
        // The reconnect opened a second GATT on the lamp and did not reuse the first.
        assertEquals(2, shadowOf(lamp.device()).getBluetoothGatts().size());
    }

    @Test
    public void discoveryReportsEveryServiceAndCanBeCanceled() throws Exception {
        connect();
        int first = events.results.size();
        exec(ble, "discoverServices", "[" + JSON_LAMP + "]", js);
        // Cancelling after discovery has finished is still answered, after cbmDiscoveryCompleted.
        exec(ble, "cancelDiscoverServices", "[]", js);
        String battery = "0000180f-0000-1000-8000-00805f9b34fb";
        List<String> discovered = eventsSince(first);
        // The lamp offers its services in no fixed order.
        assertEquals(new HashSet<>(Arrays.asList("[\"cbmServiceDiscovered\",\"" + LAMP + "\",\"" + battery + "\"]",
                "[\"cbmCharacteristicDiscovered\",\"" + LAMP + "\",\"" + battery + "\",\"00002a19-0000-1000-8000-00805f9b34fb\"]",
                "[\"cbmServiceDiscovered\",\"" + LAMP + "\",\"" + SERVICE + "\"]",
                "[\"cbmCharacteristicDiscovered\",\"" + LAMP + "\",\"" + SERVICE + "\",\"" + LEVEL + "\"]")), new HashSet<>(discovered.subList(0, 4)));
        // Only the last two events have a fixed order: completion, then the cancel answer.
        assertEquals(Arrays.asList("[\"cbmDiscoveryCompleted\",\"" + LAMP + "\"]", "[\"cbmDiscoveryCanceled\",true]"), discovered.subList(4, 6));
    }

    @Test
    public void readSendsTheValueAndAnUnknownCharacteristicFails() throws Exception {
        connectAndDiscover();
        int first = events.results.size();
        // The known level characteristic reads [32] with success. The missing fff9 yields an empty
        // array and false, expanded to a full UUID.
        exec(ble, "readCharacteristic", "[" + JSON_LAMP + ", \"fff0\", \"fff1\"]", js);
        exec(ble, "readCharacteristic", "[" + JSON_LAMP + ", \"fff0\", \"fff9\"]", js);
        String prefix = "[\"cbmCharacteristicRead\",\"" + LAMP + "\",\"" + SERVICE + "\",";
        assertEquals(Arrays.asList(prefix + "\"" + LEVEL + "\",[32],true]",
                prefix + "\"0000fff9-0000-1000-8000-00805f9b34fb\",[],false]"), eventsSince(first));
    }

    @Test
    public void writeTurnsJsonNumbersIntoBytesAndBack() throws Exception {
        connectAndDiscover();
        int first = events.results.size();
        // The trailing 1 is the write type. Each JSON number is cast to a byte: 128 becomes -128,
        // and 255 and -1 both become -1. The bytes are checked right away, so the write happens
        // within the call.
        exec(ble, "writeCharacteristic", "[" + JSON_LAMP + ", \"fff0\", \"fff1\", [0, 127, 128, 255, -1], 1]", js);
        assertArrayEquals(new byte[] {0, 127, -128, -1, -1}, shadowOf(lamp.gatt()).getLatestWrittenBytes());
        BluetoothGattCharacteristic level = lamp.gatt().getService(BlePeripheral.LIGHT_SERVICE).getCharacteristic(BlePeripheral.LIGHT_LEVEL);
        // Write type 1 reaches the characteristic as WRITE_TYPE_NO_RESPONSE.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, level.getWriteType());
        // The echoed value is rendered back as unsigned numbers, so the -1 that was sent returns
        // as 255.
        assertEquals(Collections.singletonList("[\"cbmCharacteristicWritten\",\"" + LAMP + "\",\"" + SERVICE + "\",\"" + LEVEL
                + "\",[0,127,128,255,255],true]"), eventsSince(first));
    }

    @Test
    public void notificationsSwitchOnAndOffAndPushedValuesArrive() throws Exception {
        connectAndDiscover();
        int first = events.results.size();
        exec(ble, "setCharacteristicNotification", "[" + JSON_LAMP + ", \"fff0\", \"fff1\", true]", js);
        // The pushed byte 0x21 arrives as [33] in a cbmCharacteristicChanged event.
        lamp.push(new byte[] {0x21});
        idle();
        exec(ble, "setCharacteristicNotification", "[" + JSON_LAMP + ", \"fff0\", \"fff1\", false]", js);
        String ids = "\"" + LAMP + "\",\"" + SERVICE + "\",\"" + LEVEL + "\",";
        assertEquals(Arrays.asList("[\"cbmCharacteristicNotificationSet\"," + ids + "true,true]",
                "[\"cbmCharacteristicChanged\"," + ids + "[33]]",
                "[\"cbmCharacteristicNotificationSet\"," + ids + "false,true]"), eventsSince(first));
    }

    @Test
    public void rssiMtuPriorityCacheManufacturerIdAndInitialize() throws Exception {
        connectAndDiscover();
        int first = events.results.size();
        // The log is cleared so that the refresh check only finds lines from this test's calls.
        ShadowLog.clear();
        // initialize is a known action that returns true, and it adds no event to the list below.
        assertTrue(exec(ble, "initialize", "[]", js));
        exec(ble, "readRSSI", "[" + JSON_LAMP + "]", js);
        // The requested MTU of 185 is echoed in cbmMtuChanged.
        exec(ble, "setMtu", "[" + JSON_LAMP + ", 185]", js);
        // The priority number passes straight to the GATT, which then reports 1. Neither this call
        // nor the refresh sends an event.
        exec(ble, "setConnectionPriority", "[" + JSON_LAMP + ", 1]", js);
        exec(ble, "refreshDeviceCache", "[" + JSON_LAMP + "]", js);
        exec(ble, "setManufacturerId", "[89]", js);
        assertEquals(Arrays.asList("[\"cbmRssiRead\",\"" + LAMP + "\",-58,true]", "[\"cbmMtuChanged\",\"" + LAMP + "\",185,true]"),
                eventsSince(first));
        assertEquals(1, shadowOf(lamp.gatt()).getConnectionPriority());
        // The hidden BluetoothGatt.refresh is found and called; its answer is only logged.
        assertTrue(ShadowLog.getLogsForTag("BleConnectorService").stream().anyMatch(
                log -> log.msg.startsWith("refreshDeviceCache => Device cache clear on address " + LAMP + " succeeded")));
        // The service's static manufacturerId now holds 89. HostedTest puts it back to 0xffff
        // after each test.
        assertEquals(89, getStatic(BleConnectorService.class, "manufacturerId"));
    }

    @Test
    public void controllerAnswersTheAdapterOnItsCallbackAndItsBleEventsReachBleCordovaPlugin() throws Exception {
        startBle();
        // BleCordovaPlugin's own receiver is unbound, so BLE events can reach its callback only
        // through the controller.
        exec(ble, "unbind", "[]", js);
        BleCordovaController controller = app.load(new BleCordovaController());
        idle();
        CordovaApp.JsCallback adapterEvents = new CordovaApp.JsCallback("adapter");
        // The controller's callback receives only adapter events.
        exec(controller, "registerSendMessageCallback", "[]", adapterEvents);
        exec(controller, "bind", "[]", js);
        exec(controller, "startScan", "[]", js);
        lamp.advertise(BlePeripheral.ADVERTISEMENT);
        idle();
        // Both explicit enable calls are answered, and the STATE_ON broadcast adds a third true.
        exec(controller, "enableBluetoothAdapter", "[true]", js);
        exec(controller, "enableBluetoothAdapter", "[false]", js);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertEquals(Arrays.asList("[\"cbmBluetoothAdapterEnabled\",true]", "[\"cbmBluetoothAdapterEnabled\",false]",
                "[\"cbmBluetoothAdapterEnabled\",true]"), adapterEvents.messages());
        // The scan events the controller caused arrive in BleCordovaPlugin's events callback:
        // exactly two of them, the start and one discovery.
        assertEquals("[\"cbmLEScanStarted\",true]", events.messages().get(0));
        assertEquals(2, events.results.size());
        exec(controller, "unbind", "[]", js);
    }

    @Test
    public void adapterPluginAnswersAtOnceWhenOnElseAfterTheSystemRequest() throws Exception {
        BleAdapterPlugin adapterPlugin = app.load(new BleAdapterPlugin());
        // With the adapter on, the plugin answers true at once and starts no activity.
        assertTrue(exec(adapterPlugin, "enableBluetoothAdapter", "[]", js));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, it starts ACTION_REQUEST_ENABLE and answers only when the result
        // comes back through app.cordova.
        assertTrue(exec(adapterPlugin, "enableBluetoothAdapter", "[]", js));
        ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        app.cordova.onActivityResult(request.requestCode, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("[\"cbmBluetoothAdapterEnabled\",true]", "[\"cbmBluetoothAdapterEnabled\",true]"), js.messages());
    }

    @Test
    public void adapterPluginReportsADismissedRequestAsOff() throws Exception {
        BleAdapterPlugin adapterPlugin = app.load(new BleAdapterPlugin());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        exec(adapterPlugin, "enableBluetoothAdapter", "[]", js);
        // A cancelled request is reported as false.
        app.cordova.onActivityResult(shadowOf(app.activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList("[\"cbmBluetoothAdapterEnabled\",false]"), js.messages());
    }

    @Test
    public void permissionsAreCheckedRequestedAndGranted() throws Exception {
        BlePermissionsPlugin permissions = app.load(new BlePermissionsPlugin());
        // Permissions start ungranted, so this reports PERMISSION_DENIED while execute still
        // returns true.
        assertTrue(exec(permissions, "hasPermissions", "[]", js));
        assertTrue(exec(permissions, "requestPermissions", "[]", js));
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        // The plugin asks for BLUETOOTH_SCAN and BLUETOOTH_CONNECT, in that order.
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, asked.requestedPermissions);
        // The grant is made in the shadow as well, so the later hasPermissions sees it, not just
        // the result callback.
        shadowOf(app.activity.getApplication()).grantPermissions(asked.requestedPermissions);
        app.cordova.onRequestPermissionResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(exec(permissions, "hasPermissions", "[]", js));
        assertEquals(Arrays.asList("[\"cbmPermissionState\",\"PERMISSION_DENIED\"]", "[\"cbmPermissionState\",\"PERMISSION_GRANTED\"]",
                "[\"cbmPermissionState\",\"PERMISSION_GRANTED\"]"), js.messages());
    }

    @Test
    public void permissionAnswerIsDeniedForOneDenialAndAnErrorForAnUnknownRequest() throws Exception {
        BlePermissionsPlugin permissions = app.load(new BlePermissionsPlugin());
        exec(permissions, "requestPermissions", "[]", js);
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        // A single denial among the results makes the answer denied, sent with OK status.
        app.cordova.onRequestPermissionResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // A request code the plugin never issued gets denied with ERROR status, even when every
        // result is granted.
        permissions.onRequestPermissionResult(1234, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // An interrupted request: the system delivers no results.
        exec(permissions, "requestPermissions", "[]", js);
        // Empty arrays, as from an interrupted request, also produce denied.
        app.cordova.onRequestPermissionResult(shadowOf(app.activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        String denied = "[\"cbmPermissionState\",\"PERMISSION_DENIED\"]";
        assertEquals(Arrays.asList(denied, denied, denied), js.messages());
        // getStatus returns an int, hence the comparison with ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), js.results.get(0).getStatus());
        assertEquals(PluginResult.Status.ERROR.ordinal(), js.results.get(1).getStatus());
    }

    @Test
    public void unknownActionsGetAnErrorAndFalse() throws Exception {
        CordovaPlugin[] plugins = {app.load(new BleCordovaPlugin()), app.load(new BleCordovaController()),
                app.load(new BleAdapterPlugin()), app.load(new BlePermissionsPlugin())};
        // Each of the four plugins returns false for the unknown action and sends exactly one
        // ERROR result.
        for (CordovaPlugin plugin : plugins)
            assertFalse(exec(plugin, "blink", "[]", js));
        assertEquals(4, js.results.size());
        for (PluginResult result : js.results)
            assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
    }

    @Test
    public void eventsBeforeRegisterSendMessageCallbackAreDropped() throws Exception {
        ble = app.load(new BleCordovaPlugin());
        idle();
        exec(ble, "bind", "[]", js);
        // The receiver is bound, but no callback is registered yet, so this scan's events are
        // lost.
        scanEvents();
        exec(ble, "registerSendMessageCallback", "[]", events);
        exec(ble, "cancelDiscoverServices", "[]", js);
        // Only the cancel answer sent after registration arrives.
        assertEquals(Collections.singletonList("[\"cbmDiscoveryCanceled\",true]"), events.messages());
    }
}

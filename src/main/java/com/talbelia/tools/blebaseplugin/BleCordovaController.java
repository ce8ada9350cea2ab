/*
 * Cordova plugin that turns JavaScript exec calls into BleController calls. initialize hands the
 * Cordova activity to BleController and then starts the service bind; the order matters because
 * binding dereferences the stored activity. execute matches the action name and queues the work on
 * Cordova's thread pool, with arguments read from the JSONArray. It reports success as soon as the
 * work is queued, so success means queued, not completed, and a JSONException inside the queued
 * work is only printed. Messages flow back to JavaScript through CordovaSendMessage, which reuses
 * the callback kept by registerSendMessageCallback. Lifecycle hooks register the receivers on
 * resume, unregister them on pause and unbind the service on destroy.
 */
package com.talbelia.tools.blebaseplugin;

import android.util.Log;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class BleCordovaController extends CordovaPlugin {
    public static final String TAG = "BleCordovaController";

    /**
     * Holds the instance Cordova initialized most recently.
     */
    public static BleCordovaController Singleton;

    /**
     * Static, which lets BleAdapterCordovaReceiver reach it through the static CordovaSendMessage.
     * It is null until registerSendMessageCallback runs and is replaced by each later
     * registration.
     */
    private static CallbackContext _cordovaSendMessage;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        Singleton = this;
        BleController.SetActivity(cordova.getActivity());
        // Only binds here; receivers are registered later, by onResume or the bind action.
        BleController.BindBleConnectorService();

        Log.v(TAG, "InitializedBleCordovaController");
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // Each matched case except registerSendMessageCallback breaks to the shared success call
        // below, while its runnable runs later on a pool thread.
        switch (action) {
            case "initialize":
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        BleController.initialize();
                    }
                });
                break;

            // Registers both Cordova receivers. The guards in BleController make this a no-op when
            // onResume has already registered them.
            case "bind":

                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        BleController.RegisterCordovaBleConnectorReceiver();
                        BleController.RegisterCordovaBleAdapterReceiver();
                    }
                });
                break;

            // Unregisters the receivers but leaves the service bound; only onDestroy unbinds it.
            case "unbind":
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        BleController.UnregisterBleConnectorReceiver();
                        BleController.UnregisterBleAdapterReceiver();
                    }
                });
                break;

            case "enableBluetoothAdapter":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    @Override
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray jsonArray) throws JSONException {
                        // getBoolean(0) throws when the flag is missing or cannot be read as a
                        // boolean. run() only prints that exception, so the adapter is left
                        // unchanged after success has already been sent. Any state change is
                        // reported through broadcasts, not through callbackContext.
                        BleController.enableBluetoothAdapter(jsonArray.getBoolean(0));
                    }
                });
                break;

            case "startScan":
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        BleController.startScan();
                    }
                });
                break;

            case "stopScan":
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        BleController.stopScan();
                    }
                });
                break;

            case "connectToPeripheral":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    @Override
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray a) throws JSONException {
                        String address = a.getString(0);
                        // Both arguments are required; getString throws if index 1 is missing. An
                        // empty serviceName string selects the one-argument overload.
                        String serviceName = a.getString(1);
                        if (serviceName.equals("")) {
                            BleController.connectToPeripheral(address);
                        } else {
                            BleController.connectToPeripheral(address, serviceName);
                        }
                    }
                });
                break;

            case "disconnectFromPeripheral":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    @Override
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray a) throws JSONException {
                        String address = a.getString(0);
                        // getBoolean throws JSONException when index 1 is missing or cannot be
                        // read as a boolean, and run() only prints it.
                        boolean removeDevice = a.getBoolean(1);
                        BleController.disconnectFromPeripheral(address, removeDevice);
                    }
                });
                break;

            case "discoverServices":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    @Override
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray a) throws JSONException {
                        String address = a.getString(0);
                        BleController.discoverServices(address);
                    }
                });
                break;

            case "cancelDiscoverServices":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    @Override
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray a) throws JSONException {
                        // The argument array is not read for this action.
                        BleController.cancelDiscoverServices();
                    }
                });
                break;

            case "writeCharacteristic":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    @Override
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray a) throws JSONException {
                        String address = a.getString(0);
                        // Expected argument order: address, service UUID string, characteristic
                        // UUID string, array of byte values, write type. BleController converts
                        // the UUID strings.
                        String serviceUuid = a.getString(1);
                        String charUuid = a.getString(2);
                        JSONArray valueJson = a.getJSONArray(3);
                        // Each JSON number becomes one byte through a narrowing cast that keeps
                        // the low 8 bits: 255 becomes -1 (0xFF) and 256 becomes 0. Values outside
                        // 0-255 therefore wrap instead of failing.
                        byte[] value = new byte[valueJson.length()];
                        for (int i = 0; i < value.length; i++) {
                            value[i] = (byte)valueJson.getInt(i);
                        }
                        // writeType is a required fifth argument; a missing one throws before any
                        // write is issued.
                        int writeType = a.getInt(4);
                        BleController.writeCharacteristic(address, serviceUuid, charUuid, value, writeType);
                    }
                });
                break;

            case "readCharacteristic":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    @Override
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray a) throws JSONException {
                        // Only the read request is queued; the success sent below carries no
                        // characteristic value.
                        String address = a.getString(0);
                        String serviceUuid = a.getString(1);
                        String charUuid = a.getString(2);
                        BleController.readCharacteristic(address, serviceUuid, charUuid);
                    }
                });
                break;

            case "setCharacteristicNotification":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    @Override
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray a) throws JSONException {
                        String address = a.getString(0);
                        String serviceUuid = a.getString(1);
                        String charUuid = a.getString(2);
                        // The fourth argument turns notifications on (true) or off (false) for the
                        // named characteristic.
                        boolean enable = a.getBoolean(3);
                        BleController.setCharacteristicNotification(address, serviceUuid, charUuid, enable);
                    }
                });
                break;

            case "setManufacturerId":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    @Override
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray a) throws JSONException {
                        // org.json's getInt also accepts a numeric string, so both 89 and "89"
                        // give the same ID.
                        int manufacturerId = a.getInt(0);
                        BleController.setManufacturerId(manufacturerId);
                    }
                });
                break;

            case "setConnectionPriority":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    @Override
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray a) throws JSONException {
                        String address = a.getString(0);
                        int priority = a.getInt(1);
                        BleController.setConnectionPriority(address, priority);
                    }
                });
                break;

            case "setMtu":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    @Override
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray a) throws JSONException {
                        String address = a.getString(0);
                        int mtu = a.getInt(1);
                        BleController.setMtu(address, mtu);
                    }
                });
                break;

            case "readRSSI":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    @Override
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray a) throws JSONException {
                        String address = a.getString(0);
                        BleController.readRSSI(address);
                    }
                });
                break;

            case "refreshDeviceCache":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    @Override
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray a) throws JSONException {
                        String address = a.getString(0);
                        BleController.refreshDeviceCache(address);
                    }
                });
                break;

            case "registerSendMessageCallback":
                // Keeps this context for CordovaSendMessage and returns without calling success().
                // This leaves the JavaScript callback open for the results sent later with
                // keepCallback.
                _cordovaSendMessage = callbackContext;
                return true;

            default:
                // Reports the unknown action through the error callback and returns false, which
                // Cordova treats as an invalid action.
                if (callbackContext != null)
                    callbackContext.error("Error. Action not defined.");
                return false;
        }

        if (callbackContext != null) {
            // Success here only confirms that the work was queued; results and failures of the BLE
            // operation do not come back through this context.
            callbackContext.success();
        }

        return true;
    }

    public static void CordovaSendMessage(String message) {
        // With no callback registered, the message is logged and dropped, so events sent before
        // registerSendMessageCallback are lost.
        if (_cordovaSendMessage == null) {
            Log.v(TAG, "None cordova send message callback registered");
            return;
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, message);
        // Keeping the callback lets the one JavaScript callback receive every later message;
        // without this flag Cordova drops the callback after its first result.
        pluginResult.setKeepCallback(true);
        _cordovaSendMessage.sendPluginResult(pluginResult);
    }

    /**
     * Carries the exec arguments into the anonymous runnables above, which override run() and read
     * the arguments through getJSONArray; its own run() does nothing.
     */
    private class JSONRunnable implements Runnable{
        private JSONArray args = null;

        JSONRunnable(JSONArray args) {
            this.args = args;
        }

        public JSONArray getJSONArray() {
            return args;
        }

        @Override
        public void run() {

        }
    }

    private void ShowToastMessage(final String toastText) {
        // Toast must be created on a thread with a Looper, so the work is posted to the UI thread.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(cordova.getActivity().getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume(boolean multitasking) {
        // Registration is guarded in BleController, so repeated resumes, or a resume after the
        // bind action, add no second receiver.
        BleController.RegisterCordovaBleConnectorReceiver();
        BleController.RegisterCordovaBleAdapterReceiver();
        super.onResume(multitasking);
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // The guards make these calls no-ops when nothing is registered, e.g. after the unbind
        // action has already run.
        BleController.UnregisterBleConnectorReceiver();
        BleController.UnregisterBleAdapterReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the bind started in initialize; UnbindBleConnectorService skips the call if no bind
        // was issued.
        BleController.UnbindBleConnectorService();
    }
}

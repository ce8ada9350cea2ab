/*
 * Bridges a Cordova web view to BleConnectorController. JavaScript calls arrive at execute as an
 * action name plus a JSON argument array. Each known action is unpacked and handed to the
 * controller on Cordova's thread pool, so execute returns before the BLE call runs. Results do not
 * come back through each call's own callback: one long-lived callback, saved by
 * registerSendMessageCallback, receives every event string through ResponseToAction.
 * BleCordovaReceiver reaches that method through the static Singleton set in initialize, so
 * initialize must run before any event is forwarded. The lifecycle hooks register the receiver on
 * resume, unregister it on pause and unbind the service on destroy.
 */
package com.talbelia.tools.blebaseplugin;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class BleCordovaPlugin extends CordovaPlugin {
    private static final String LOG_TAG = "BleCordovaPlugin";

    /**
     * The one JavaScript callback that all events go to. It stays null until
     * registerSendMessageCallback runs, and a later registration replaces it, so only the most
     * recent caller receives events.
     */
    private CallbackContext _callbackContext = null;
    /**
     * This public field hides the cordova field inherited from CordovaPlugin. It is set at the end
     * of initialize, and execute and ShowToastMessage read this field rather than the inherited
     * one.
     */
    public CordovaInterface cordova;

    /**
     * The last initialized instance, which BleCordovaReceiver reads for every event. It is null
     * until initialize runs, so an event forwarded earlier would throw a NullPointerException in
     * the receiver.
     */
    public static BleCordovaPlugin Singleton;

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        Log.i(LOG_TAG, "Initializing");
        Singleton = this;

        // The activity is handed to the controller before the service bind call that follows;
        // onDestroy undoes that bind.
        BleConnectorController.SetActivity(cordova.getActivity());
        BleConnectorController.BindBleConnectorService();

        // Assigned only after the controller calls, so nothing earlier in this method can use the
        // field; execute runs later and depends on it being set.
        this.cordova = cordova;
        Log.i(LOG_TAG, "Initialized");
    }

    /**
     * Returns true for each dispatched action as soon as its task is queued, not when the BLE call
     * finishes. The callbackContext is used only by registerSendMessageCallback and the
     * unknown-action case, so outcomes reach JavaScript as events through ResponseToAction. A
     * JSONException from a missing or mistyped argument is only printed inside the worker, and
     * nothing is reported back to JavaScript.
     */
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
        switch (action) {
            case "initialize":
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        BleConnectorController.initialize();
                    }
                });
                break;

            case "setManufacturerId":
                // JSONRunnable carries args into the worker thread. Each anonymous subclass
                // replaces the empty run with one that unpacks the array and calls the controller;
                // for example, args [42] passes 42 as the manufacturer id.
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray args) throws JSONException {
                        BleConnectorController.setManufacturerId(args.getInt(0));
                    }
                });
                break;

            // Makes the same registration as onResume, which lets JavaScript turn event delivery
            // on without a lifecycle change; the unbind action undoes it.
            case "bind":
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        BleConnectorController.RegisterCordovaBleConnectorReceiver();
                    }
                });
                break;

            case "disconnectFromPeripheral":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray args) throws JSONException {
                        // Argument 0 must be a string and argument 1 a boolean, for example
                        // [device, true]. A missing second element throws, and the disconnect is
                        // not requested.
                        BleConnectorController.disconnectFromPeripheral(args.getString(0), args.getBoolean(1));
                    }
                });
                break;

            case "connectToPeripheral":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray args) throws JSONException {
                        String device = args.getString(0);
                        String serviceName = args.getString(1);
                        // An empty serviceName string selects the one-argument overload. A null or
                        // non-string value makes getString throw, and the call is dropped.
                        if (serviceName.equals(""))
                            BleConnectorController.connectToPeripheral(device);
                        else
                            BleConnectorController.connectToPeripheral(device, serviceName);
                    }
                });
                break;

            case "startScan":
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        BleConnectorController.startScan();
                    }
                });
                break;

            case "stopScan":
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        BleConnectorController.stopScan();
                    }
                });
                break;

            case "cancelDiscoverServices":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray args) throws JSONException {
                        BleConnectorController.cancelDiscoverServices();
                    }
                });
                break;

            case "discoverServices":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray args) throws JSONException {
                        String device = args.getString(0);
                        BleConnectorController.discoverServices(device);
                    }
                });
                break;

            case "refreshDeviceCache":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray args) throws JSONException {
                        String device = args.getString(0);
                        BleConnectorController.refreshDeviceCache(device);
                    }
                });
                break;

            case "setCharacteristicNotification":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray args) throws JSONException {
                        String device = args.getString(0);
                        String service = args.getString(1);
                        String characteristic = args.getString(2);
                        boolean startNotification = args.getBoolean(3);
                        BleConnectorController.setCharacteristicNotification(device, service, characteristic, startNotification);
                    }
                });
                break;

            case "readCharacteristic":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray args) throws JSONException {
                        String device = args.getString(0);
                        String service = args.getString(1);
                        String characteristic = args.getString(2);
                        BleConnectorController.readCharacteristic(device, service, characteristic);
                    }
                });
                break;

            case "writeCharacteristic":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray args) throws JSONException {
                        String device = args.getString(0);
                        String service = args.getString(1);
                        String characteristic = args.getString(2);
                        // Argument 3 must be a JSON array of integers. Each integer is cast to
                        // byte, which keeps only its low 8 bits, so 255 and -1 both become byte -1
                        // and 256 becomes 0. An empty array gives a zero-length payload.
                        JSONArray dataArray = args.getJSONArray(3);
                        int size = dataArray.length();
                        byte[] data = new byte[size];
                        for (int i = 0; i < size; i++)
                            data[i] = (byte) dataArray.getInt(i);
                        // The write type integer is passed through unchecked, after the payload
                        // has been built.
                        int writeType = args.getInt(4);
                        BleConnectorController.writeCharacteristic(device, service, characteristic, data, writeType);
                    }
                });
                break;

            case "readRSSI":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray args) throws JSONException {
                        String device = args.getString(0);
                        BleConnectorController.readRSSI(device);
                    }
                });
                break;
            case "setMtu":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray args) throws JSONException {
                        String device = args.getString(0);
                        // The MTU integer is forwarded unchanged, with no range check in this
                        // class.
                        int mtu = args.getInt(1);
                        BleConnectorController.setMtu(device, mtu);
                    }
                });
                break;
            case "setConnectionPriority":
                cordova.getThreadPool().execute(new JSONRunnable(args) {
                    public void run() {
                        try {
                            execute(getJSONArray());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void execute(JSONArray args) throws JSONException {
                        String device = args.getString(0);
                        int priority = args.getInt(1);
                        BleConnectorController.setConnectionPriority(device, priority);
                    }
                });
                break;

            case "unbind":
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        BleConnectorController.UnregisterBleConnectorReceiver();
                    }
                });
                break;

            case "registerSendMessageCallback":
                // Stored without sending any result, so the JavaScript callback stays pending and
                // ResponseToAction can fire it many times. Calling this action again replaces the
                // stored callback.
                _callbackContext = callbackContext;

                Log.i(LOG_TAG, "registerSendMessageCallback called");
                return true;

            // An unknown action is reported in two ways: through the call's own error callback
            // when one is given, and by returning false, which Cordova treats as an invalid
            // action.
            default:
                if (callbackContext != null)
                    callbackContext.error("Action " + action + " not defined.");
                Log.e(LOG_TAG, "Action " + action + " not defined.");
                return false;
        }
        return true;
    }

    /**
     * Sends the message with status OK.
     */
    public void ResponseToAction(String message) {
        ResponseToAction(PluginResult.Status.OK, message);
    }

    /**
     * Messages sent before registerSendMessageCallback runs are logged and dropped, not queued.
     * Keep-callback is set on every result so Cordova keeps the JavaScript callback alive for the
     * next event instead of discarding it after the first.
     */
    public void ResponseToAction(PluginResult.Status status, String message) {
        if (_callbackContext == null) {
            Log.i(LOG_TAG, "None cordova send message callback registered");
            return;
        }
        Log.i(LOG_TAG, message);
        PluginResult result = new PluginResult(status, message);
        result.setKeepCallback(true);
        _callbackContext.sendPluginResult(result);
    }

    /**
     * A toast must be created on the UI thread, so this is posted with runOnUiThread rather than
     * run on the caller's thread.
     */
    private void ShowToastMessage(final String toastText) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(cordova.getActivity().getApplicationContext(), toastText,
                        Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Receiver registration follows the foreground state: it is registered here and unregistered
     * in onPause, with the same calls the bind and unbind actions make.
     */
    @Override
    public void onResume(boolean multitasking) {
        BleConnectorController.RegisterCordovaBleConnectorReceiver();
        super.onResume(multitasking);
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        BleConnectorController.UnregisterBleConnectorReceiver();
    }

    /**
     * Releases the service binding made in initialize.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        BleConnectorController.UnbindBleConnectorService();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Holds the argument array for a queued task; the base run does nothing, and each use
     * overrides it. The same JSONArray that execute received is kept, with no copy made.
     */
    private class JSONRunnable implements Runnable {
        private JSONArray args;

        JSONRunnable(JSONArray args) {
            this.args = args;
        }

        public void run() {
        }

        public JSONArray getJSONArray() {
            return args;
        }
    }
}

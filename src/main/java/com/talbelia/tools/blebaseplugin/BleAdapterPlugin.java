package com.talbelia.tools.blebaseplugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * Cordova plugin for the "enableBluetoothAdapter" action. The reply is a JSON array of the form
 * ["cbmBluetoothAdapterEnabled", true|false]. It is sent at once, or after the system enable
 * dialog returns.
 */
public class BleAdapterPlugin extends CordovaPlugin {

    private static final String LOG_TAG = "BleAdapterPlugin";

    private CallbackContext _callbackContext = null;
    private static final int BLUETOOTH_ENABLE_ADAPTER_REQUESTCODE = 8081;

    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Executes the request and returns PluginResult.
     *
     * @param action          The action to execute.
     * @param args            JSONArry of arguments for the plugin.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return True if the action was valid, false otherwise.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Only the most recent callback is kept. A later execute call replaces it, so the dialog
        // result goes to whichever call came last.
        _callbackContext = callbackContext;

        switch (action) {
            case "enableBluetoothAdapter": {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                // No dialog is shown while the adapter is still turning on. In that case the reply
                // carries false, because isEnabled is not yet true.
                if (bluetoothAdapter.isEnabled() || bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON)
                {
                    JSONArray send = new JSONArray();
                    send.put("cbmBluetoothAdapterEnabled");
                    send.put(bluetoothAdapter.isEnabled());

                    ResponseToAction(PluginResult.Status.OK, send.toString());
                } else {
                    Intent adapterEnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Passing this plugin routes the dialog result to onActivityResult. The
                    // request code must match the case handled there.
                    cordova.startActivityForResult(this, adapterEnableIntent, BLUETOOTH_ENABLE_ADAPTER_REQUESTCODE);
                }

                // While the dialog is open, true is returned without a result, and the answer
                // follows from onActivityResult.
                return true;
            }
            default:

                if (callbackContext != null) {
                    callbackContext.error("Action " + action + " not defined.");
                }

                Log.e(LOG_TAG, "Action " + action + " not defined.");
                return false;
        }
    }

    /**
     * Sends a message as JSON to the response callback
     *
     * @param status
     * @param msg
     */
    public void ResponseToAction(PluginResult.Status status, String msg) {
        ResponseToAction(_callbackContext, status, msg);
    }

    public void ResponseToAction(CallbackContext callbackContext, PluginResult.Status status, String msg) {
        // Without a stored callback the message is only logged and never reaches JavaScript.
        if (callbackContext == null) {
            Log.e(LOG_TAG, "None cordova send message callback registered");
            return;
        }

        Log.i(LOG_TAG, msg);
        callbackContext.sendPluginResult(new PluginResult(status, msg));
    }

    /**
     * Reports the result of the Bluetooth enable request
     *
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.i(LOG_TAG, "onActivityResult with request code " + requestCode);

        // Results for any other request code are ignored.
        switch (requestCode) {
            case BLUETOOTH_ENABLE_ADAPTER_REQUESTCODE: {
                JSONArray send = new JSONArray();
                send.put("cbmBluetoothAdapterEnabled");
                // Any result other than RESULT_OK, including a dismissed dialog, is reported as
                // false.
                send.put(resultCode == Activity.RESULT_OK);

                ResponseToAction(PluginResult.Status.OK, send.toString());
                break;
            }
        }
    }
}

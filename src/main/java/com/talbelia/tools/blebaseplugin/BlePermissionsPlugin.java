/*
 * Cordova plugin that checks and requests the Bluetooth-related runtime permissions suited to the
 * device's API level. It reports the outcome to the web side as a JSON array string that pairs
 * "cbmPermissionState" with "PERMISSION_GRANTED" or "PERMISSION_DENIED". execute stores the
 * caller's callback and answers hasPermissions at once. For requestPermissions it hands off to
 * Cordova, whose answer arrives later in onRequestPermissionResult. Both paths send through
 * ResponseToAction, which targets the most recently stored callback context.
 */
package com.talbelia.tools.blebaseplugin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class BlePermissionsPlugin extends CordovaPlugin {
    private static final String LOG_TAG = "BlePermissionsPlugin";
    /**
     * The two request codes let onRequestPermissionResult tell its own requests from any others.
     * Any other code yields an ERROR result.
     */
    private static final int BLUETOOTH_PERMISSION_REQUESTCODE_UPTO_API30 = 8080;
    private static final int BLUETOOTH_PERMISSION_REQUESTCODE_AFTER_API30 = 8888;
    /**
     * Every execute call overwrites this field, so a pending permission result goes to whichever
     * context the latest call left here.
     */
    private CallbackContext _callbackContext = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        _callbackContext = callbackContext;

        switch (action) {
            case "requestPermissions":
                // Greater than R means API 31 and up, where scanning and connecting need their own
                // runtime permissions. Lower levels ask for location permissions instead.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    Log.i(LOG_TAG, "Requesting for ANDROID R or >");
                    cordova.requestPermissions(this, BLUETOOTH_PERMISSION_REQUESTCODE_AFTER_API30, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT});
                }
                else {
                    Log.i(LOG_TAG, "Requesting for < ANDROID R");
                    cordova.requestPermissions(this, BLUETOOTH_PERMISSION_REQUESTCODE_UPTO_API30, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
                }
                // Returning true only acknowledges the action. The actual result is sent later
                // from onRequestPermissionResult.
                return true;
            case "hasPermissions":
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    Log.i(LOG_TAG, "HasPermission for ANDROID R or >");

                    // Both permissions must be held to report granted. If either is missing the
                    // reply is denied, still with OK status.
                    if(cordova.hasPermission(Manifest.permission.BLUETOOTH_SCAN) && cordova.hasPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
                        JSONArray permissionResponse = new JSONArray();
                        permissionResponse.put("cbmPermissionState");
                        permissionResponse.put("PERMISSION_GRANTED");
                        ResponseToAction(PluginResult.Status.OK, permissionResponse.toString());
                    }
                    else {
                        JSONArray permissionResponse = new JSONArray();
                        permissionResponse.put("cbmPermissionState");
                        permissionResponse.put("PERMISSION_DENIED");
                        ResponseToAction(PluginResult.Status.OK, permissionResponse.toString());
                    }
                }
                else {
                    Log.i(LOG_TAG, "HasPermission for < as ANDROID R");

                    // Only coarse location is checked here, although the request on older levels
                    // asks for fine location too.
                    if(cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        JSONArray permissionResponse = new JSONArray();
                        permissionResponse.put("cbmPermissionState");
                        permissionResponse.put("PERMISSION_GRANTED");
                        ResponseToAction(PluginResult.Status.OK, permissionResponse.toString());
                    }
                    else {
                        JSONArray permissionResponse = new JSONArray();
                        permissionResponse.put("cbmPermissionState");
                        permissionResponse.put("PERMISSION_DENIED");
                        ResponseToAction(PluginResult.Status.OK, permissionResponse.toString());
                    }
                }
                return true;
        }

        // Reached only for an action the switch does not handle. Returning false tells Cordova the
        // action is unknown.
        if (callbackContext != null) {
            callbackContext.error("Action " + action +" not defined.");
        }
        Log.e(LOG_TAG, "Action " + action +" not defined.");
        return false;
    }

    /**
     * Sends to the context stored by the latest execute call.
     */
    public void ResponseToAction(PluginResult.Status status, String message)
    {
        ResponseToAction(_callbackContext, status, message);
    }

    public void ResponseToAction(CallbackContext callbackContext, PluginResult.Status status, String message)
    {
        // Without a context the message is only logged, and nothing reaches the web side.
        if(callbackContext == null) {
            Log.e(LOG_TAG, "None cordova send message callback registered");
            return;
        }

        Log.i(LOG_TAG, message);
        PluginResult resultInfo = new PluginResult(status, message);
        callbackContext.sendPluginResult(resultInfo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the code. No result is sent from here.
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(LOG_TAG, "onActivityResult with request code " + requestCode);
    }

    @Override
    public void onRequestPermissionResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults) throws JSONException {
        // Starts as denied, so an unknown request code and an empty result array both report
        // denied.
        String permissionState = "PERMISSION_DENIED";

        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        Log.i(LOG_TAG, "onRequestPermissionResult with request code " + requestCode);

        if (requestCode == BLUETOOTH_PERMISSION_REQUESTCODE_UPTO_API30 || requestCode == BLUETOOTH_PERMISSION_REQUESTCODE_AFTER_API30) {
            Log.i(LOG_TAG, "onRequestPermissionsResult API 30 or > permission granted");
            // An interrupted request delivers no results and stays denied.
            if (grantResults.length > 0) {
                permissionState = "PERMISSION_GRANTED";
            }

            // A single denied permission makes the whole request count as denied
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    permissionState = "PERMISSION_DENIED";
                    break;
                }
            }
            // For example, grantResults {GRANTED, DENIED} first sets granted. The loop then finds
            // the denial, so the reply is ["cbmPermissionState","PERMISSION_DENIED"].
            JSONArray permissionResponse = new JSONArray();
            permissionResponse.put("cbmPermissionState");
            permissionResponse.put(permissionState);

            ResponseToAction(PluginResult.Status.OK, permissionResponse.toString());
        }
        else
        {
            // A request code this plugin never issued still gets a reply, with ERROR status and
            // the default denied state.
            JSONArray permissionResponse = new JSONArray();
            permissionResponse.put("cbmPermissionState");
            permissionResponse.put(permissionState);

            ResponseToAction(PluginResult.Status.ERROR, permissionResponse.toString());
        }
    }
}

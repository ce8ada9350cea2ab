/*
 * Sends the Bluetooth adapter's on/off state to the Cordova side as a JSON array string, e.g.
 * ["cbmBluetoothAdapterEnabled",true], through BleCordovaController.CordovaSendMessage.
 */
package com.talbelia.tools.blebaseplugin;

import org.json.JSONArray;

public class BleAdapterCordovaReceiver extends BleAdapterReceiver {
    @Override
    public void bluetoothAdapterEnabled(boolean enabled) {
        JSONArray messageArray = new JSONArray();
        messageArray.put("cbmBluetoothAdapterEnabled");
        messageArray.put(enabled);
        BleCordovaController.CordovaSendMessage(messageArray.toString());
    }
}

/*
 * Sends the Bluetooth adapter's on/off state to Unity by calling cbmBluetoothAdapterEnabled on the
 * "BleBridge" object with "true" or "false".
 */
package com.talbelia.tools.blebaseplugin;

import com.unity3d.player.UnityPlayer;

public class BleAdapterUnityReceiver extends BleAdapterReceiver {
    @Override
    public void bluetoothAdapterEnabled(boolean enabled) {
        UnityPlayer.UnitySendMessage("BleBridge", "cbmBluetoothAdapterEnabled", String.format("%b", enabled));
    }
}

/*
 * Overrides the event callbacks of BleBroadcastReceiver so that each event is forwarded to Unity
 * through UnitySendMessage on the "BleBridge" object. Each event has its own method name, and all
 * its arguments are packed into one comma-separated string. Byte arrays are Base64 encoded, and
 * empty or null arrays become empty fields. UUIDs are sent in their standard text form and
 * booleans as true or false. The Unity side must split the fields in the order each format string
 * writes them.
 */
package com.talbelia.tools.blebaseplugin;

import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.util.UUID;

public class BleUnityReceiver extends BleBroadcastReceiver {
    @Override
    public void leScanStarted(boolean started) {
        // %b prints true or false, so the message is just that one word.
        UnityPlayer.UnitySendMessage("BleBridge", "cbmLEScanStarted",
                String.format("%b", started));
    }

    @Override
    public void connectionStateChanged(String address, boolean connected, boolean success) {
        // For example, a connected, successful event for address X becomes "X,true,true".
        UnityPlayer.UnitySendMessage("BleBridge", "cbmConnectionStateChanged",
                String.format("%s,%b,%b", address, connected, success));
    }

    @Override
    public void peripheralDiscovered(String address, int rssi, byte[] advData, byte[] deviceName, byte[] manufacturerData) {

        String advDataBase64;
        String deviceNameBase64;
        String manufacturerDataBase64;
        // This variable is never filled, so the last field of the discovery message is always
        // empty.
        String serviceUUIDsBase64 = "";

        if(advData == null || advData.length == 0)
        {
            advDataBase64 = "";
        }
        else
        {
            // Base64.DEFAULT wraps long output with newlines and ends with a newline, so encoded
            // fields can contain line breaks. They never contain commas.
            advDataBase64 = Base64.encodeToString(advData, Base64.DEFAULT);
        }

        if(deviceName == null || deviceName.length == 0)
        {
            deviceNameBase64 = "";
        }
        else
        {
            deviceNameBase64 = Base64.encodeToString(deviceName, Base64.DEFAULT);
        }

        // Without manufacturer data the encoded device name is sent in its place
        if(manufacturerData == null || manufacturerData.length == 0)
        {
            manufacturerDataBase64 = deviceNameBase64;
        }
        else
        {
            manufacturerDataBase64 = Base64.encodeToString(manufacturerData, Base64.DEFAULT);
        }

        // Fields after the advertising data are joined with a comma and a space, so the
        // manufacturer and service fields arrive with a leading space. The device name appears
        // only through the fallback above.
        UnityPlayer.UnitySendMessage("BleBridge", "cbmPeripheralDiscovered",
                String.format("%s,%d,%s, %s, %s", address, rssi, advDataBase64, manufacturerDataBase64, serviceUUIDsBase64));
    }

    @Override
    public void discoveryCanceled(boolean success) {
        UnityPlayer.UnitySendMessage("BleBridge", "cbmDiscoveryCanceled",
                String.format("%b", success));
    }

    @Override
    public void discoveryCompleted(String address){
        UnityPlayer.UnitySendMessage("BleBridge", "cbmDiscoveryCompleted",
                String.format("%s", address));
    }

    @Override
    public void serviceDiscovered(String address, UUID service){
        // A null service or characteristic UUID throws NullPointerException from toString, and
        // then no message is sent.
        UnityPlayer.UnitySendMessage("BleBridge", "cbmServiceDiscovered",
                String.format("%s,%s", address, service.toString()));
    }

    @Override
    public void characteristicDiscovered(String address, UUID service, UUID characteristic){
        UnityPlayer.UnitySendMessage("BleBridge", "cbmCharacteristicDiscovered",
                String.format("%s,%s,%s", address, service.toString(), characteristic.toString()));
    }

    @Override
    public void characteristicWritten(String address, UUID service, UUID characteristic, byte[] data, boolean success) {
        String dataBase64;
        // Empty and null payloads both become an empty field, so Unity cannot tell them apart.
        if(data == null || data.length == 0)
        {
            dataBase64 = "";
        }
        else
        {
            dataBase64 = Base64.encodeToString(data, Base64.DEFAULT);
        }

        UnityPlayer.UnitySendMessage("BleBridge", "cbmCharacteristicWritten",
                String.format("%s,%s,%s,%s,%b", address, service.toString(), characteristic.toString(), dataBase64, success));
    }

    @Override
    public void characteristicRead(String address, UUID service, UUID characteristic, byte[] data, boolean success){
        String dataBase64;
        if(data == null || data.length == 0)
        {
            dataBase64 = "";
        }
        else
        {
            dataBase64 = Base64.encodeToString(data, Base64.DEFAULT);
        }

        UnityPlayer.UnitySendMessage("BleBridge", "cbmCharacteristicRead",
                String.format("%s,%s,%s,%s,%b", address, service.toString(), characteristic.toString(), dataBase64, success));
    }

    @Override
    public void characteristicChanged(String address, UUID service, UUID characteristic, byte[] data) {
        String dataBase64;
        if(data == null || data.length == 0)
        {
            dataBase64 = "";
        }
        else
        {
            dataBase64 = Base64.encodeToString(data, Base64.DEFAULT);
        }

        UnityPlayer.UnitySendMessage("BleBridge", "cbmCharacteristicChanged",
                String.format("%s,%s,%s,%s", address, service.toString(), characteristic.toString(), dataBase64));
    }

    @Override
    public void characteristicNotificationSet(String address, UUID service, UUID characteristic, boolean enabled, boolean success) {
        // enabled comes before success. For example, "addr,svc,chr,true,false" reports
        // notifications enabled but the operation unsuccessful.
        UnityPlayer.UnitySendMessage("BleBridge", "cbmCharacteristicNotificationSet",
                String.format("%s,%s,%s,%b,%b", address, service.toString(), characteristic.toString(), enabled, success));
    }

    @Override
    public void rssiRead(String address, int rssi, boolean success) {
        // %s on an int prints its decimal value, for example -70, exactly as %d would.
        UnityPlayer.UnitySendMessage("BleBridge", "cbmRssiRead",
                String.format("%s,%s,%b", address, rssi, success));
    }

    @Override
    public void mtuChanged(String address, int mtu, boolean success){
        UnityPlayer.UnitySendMessage("BleBridge", "cbmMtuChanged",
                String.format("%s,%s,%b", address, mtu, success));
    }

    @Override
    public void deviceFinalized(String address) {
        UnityPlayer.UnitySendMessage("BleBridge", "cbmDeviceFinalized",
                String.format("%s", address));
    }
}

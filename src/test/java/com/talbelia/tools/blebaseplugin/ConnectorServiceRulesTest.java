/*
 * Tests the rules BleConnectorService keeps, driven only through BleConnectorController's static
 * calls with the Unity receiver registered. Each test binds the service first with
 * bindConnectorForUnity, then acts and lets the main looper deliver broadcasts with idle. It then
 * compares the "method text" lines that unity() rebuilds from UnityPlayer.messages. The rules
 * covered are manufacturer data parsing, service filtering at connect, failures for unknown
 * services and characteristics, GATT closing on reconnect and disconnect, and scan start
 * reporting.
 */
package com.talbelia.tools.blebaseplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** The rules of BleConnectorService that the jobs rest on, through BleConnectorController and Unity. */
public class ConnectorServiceRulesTest extends HostedTest {
    /**
     * The battery service in full Bluetooth base UUID form, the 180f service the lamp offers with
     * its 2a19 characteristic.
     */
    private static final String BATTERY = "0000180f-0000-1000-8000-00805f9b34fb";

    /** Connected through the bound BleConnectorController, the services discovered. */
    private void connect(String service) {
        // The order matters: the lamp must accept before discovery is asked for, and idle then
        // delivers every broadcast the steps produced. An empty service text names no service.
        BleConnectorController.connectToPeripheral(LAMP, service);
        lamp.acceptConnection();
        BleConnectorController.discoverServices(LAMP);
        idle();
    }

    private static String discovered(byte[] advertisement) {
        // The expected discovery line holds the address, the lamp's RSSI of -58 and the
        // advertisement in unwrapped Base64, followed by two blank fields. A caller that expects
        // manufacturer data replaces the ", , " tail.
        return "cbmPeripheralDiscovered " + LAMP + ",-58," + Base64.encodeToString(advertisement, Base64.NO_WRAP) + ", , ";
    }

    @Test
    public void manufacturerDataIsEmptyWhenAbsentBehindPaddingOrCutShort() {
        // The three raw advertisements are sent as they stand. Each must reach Unity whole, but
        // with a blank manufacturer data field.
        byte[] absent = {0x02, 0x01, 0x06, 0x03, 0x03, 0x0F, 0x18};
        byte[] behindPadding = {0x02, 0x01, 0x06, 0x00, 0x05, (byte) 0xFF, 0x59, 0x00, 0x01, 0x02};
        byte[] cutShort = {0x02, 0x01, 0x06, 0x09, (byte) 0xFF, 0x59, 0x00, 0x01};
        bindConnectorForUnity();
        BleConnectorController.startScan();
        lamp.advertise(absent);
        lamp.advertise(behindPadding);
        lamp.advertise(cutShort);
        idle();
        // There is one scan-started line and then one discovery line per advertisement, in the
        // order they were sent.
        assertEquals(Arrays.asList("cbmLEScanStarted true", discovered(absent), discovered(behindPadding), discovered(cutShort)), unity());
    }

    @Test
    public void discoveryFollowsAFullUuidNamedAtConnectAndCompletesWithoutAMissingService() {
        bindConnectorForUnity();
        // With the full battery UUID named, only that service and its characteristic are reported,
        // and the lamp's fff0 service is not. The second connect names a service the lamp lacks,
        // so it reports the old link going down, the new one coming up and an empty discovery that
        // still completes.
        connect(BATTERY);
        connect("abcd");
        assertEquals(Arrays.asList("cbmConnectionStateChanged " + LAMP + ",true,true", "cbmServiceDiscovered " + LAMP + "," + BATTERY,
                "cbmCharacteristicDiscovered " + LAMP + "," + BATTERY + ",00002a19-0000-1000-8000-00805f9b34fb",
                "cbmDiscoveryCompleted " + LAMP, "cbmConnectionStateChanged " + LAMP + ",false,true",
                "cbmConnectionStateChanged " + LAMP + ",true,true", "cbmDiscoveryCompleted " + LAMP), unity());
    }

    @Test
    public void unknownServicesAndCharacteristicsAreReportedAsFailures() {
        bindConnectorForUnity();
        connect("");
        // The connection and discovery lines are cleared so that only the failure answers below
        // are compared.
        UnityPlayer.messages.clear();
        // "abcd" is a service the lamp lacks, while "fff9" is a missing characteristic inside the
        // lamp's own fff0 service. Each operation is tried against both.
        BleConnectorController.readCharacteristic(LAMP, "abcd", "fff1");
        BleConnectorController.writeCharacteristic(LAMP, "abcd", "fff1", "AQI=");
        BleConnectorController.writeCharacteristic(LAMP, "fff0", "fff9", "AQI=");
        BleConnectorController.setCharacteristicNotification(LAMP, "abcd", "fff1", true);
        BleConnectorController.setCharacteristicNotification(LAMP, "fff0", "fff9", true);
        // A characteristic without a client configuration descriptor cannot notify.
        lamp.gatt().getService(BlePeripheral.LIGHT_SERVICE).addCharacteristic(new BluetoothGattCharacteristic(
                BlePluginGlobals.getUUID("fff2"), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        // fff2 exists now, so this request fails only because it has no descriptor.
        BleConnectorController.setCharacteristicNotification(LAMP, "fff0", "fff2", true);
        idle();
        // Short texts come back expanded to full UUIDs. The trailing comma leaves the value field
        // empty, since nothing was read or written.
        String unknownService = LAMP + ",0000abcd-0000-1000-8000-00805f9b34fb,0000fff1-0000-1000-8000-00805f9b34fb,";
        String unknownCharacteristic = LAMP + ",0000fff0-0000-1000-8000-00805f9b34fb,0000fff9-0000-1000-8000-00805f9b34fb,";
        // The failures arrive in call order. Every notification answer carries false for both
        // flags, including the fff2 case.
        assertEquals(Arrays.asList("cbmCharacteristicRead " + unknownService + ",false",
                "cbmCharacteristicWritten " + unknownService + ",false", "cbmCharacteristicWritten " + unknownCharacteristic + ",false",
                "cbmCharacteristicNotificationSet " + unknownService + "false,false",
                "cbmCharacteristicNotificationSet " + unknownCharacteristic + "false,false",
                "cbmCharacteristicNotificationSet " + LAMP + ",0000fff0-0000-1000-8000-00805f9b34fb,0000fff2-0000-1000-8000-00805f9b34fb,false,false"),
                unity());
    }

    @Test
    public void aReconnectClosesTheOldGattAndADisconnectionDropsTheAddress() throws Exception {
        bindConnectorForUnity();
        // Devices is read once by reflection. As a live reference, the later checks see each entry
        // the service adds or drops.
        Map<?, ?> devices = (Map<?, ?>) getStatic(BleConnectorService.class, "Devices");
        // A disconnect while still connecting closes and drops the GATT at once.
        BleConnectorController.connectToPeripheral(LAMP);
        // The disconnect comes before acceptConnection, so the GATT is closed and removed
        // synchronously, with no idle needed.
        BleConnectorController.disconnectFromPeripheral(LAMP, true);
        assertTrue(shadowOf(lamp.gatt()).isClosed());
        assertTrue(devices.isEmpty());
        idle();
        // A connection that never came up reports only its finalization, with no state-change
        // line.
        assertEquals(Collections.singletonList("cbmDeviceFinalized " + LAMP), unity());
        UnityPlayer.messages.clear();

        connect("");
        BluetoothGatt first = lamp.gatt();
        // Connecting again to a connected address closes the first GATT, and Devices then maps the
        // address to the new one alone.
        BleConnectorController.connectToPeripheral(LAMP);
        assertTrue(shadowOf(first).isClosed());
        assertEquals(Collections.singletonMap(LAMP, lamp.gatt()), devices);

        lamp.acceptConnection();
        // A remote disconnection alone closes the GATT and drops the address, with no disconnect
        // call.
        shadowOf(lamp.gatt()).notifyDisconnection(LAMP);
        assertTrue(shadowOf(lamp.gatt()).isClosed());
        assertTrue(devices.isEmpty());
        idle();
        UnityPlayer.messages.clear();
        // Once the address is gone, both calls find no device and send Unity nothing.
        BleConnectorController.disconnectFromPeripheral(LAMP, true);
        BleConnectorController.readRSSI(LAMP);
        idle();
        assertTrue(unity().isEmpty());
    }

    @Test
    public void aScanThatFailsToStartIsReportedAndAStartIsReportedOncePerStartScan() {
        bindConnectorForUnity();
        // Bluetooth off, and no LE scans while it is off: the adapter has no scanner.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        // With no scanner, this first start is answered "cbmLEScanStarted false".
        BleConnectorController.startScan();
        shadowOf(adapter).setBleScanAlwaysAvailable(true);
        shadowOf(adapter).setEnabled(true);
        BleConnectorController.startScan();
        // Failing every registered scan callback turns the second start into a second false.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        // The third start succeeds and reports both advertisements.
        BleConnectorController.startScan();
        lamp.advertise(BlePeripheral.ADVERTISEMENT);
        lamp.advertise(BlePeripheral.ADVERTISEMENT);
        // A start while already scanning is still answered true once, and the next advertisement
        // is reported.
        BleConnectorController.startScan();
        lamp.advertise(BlePeripheral.ADVERTISEMENT);
        idle();
        // The lamp's own advertisement does carry manufacturer data, so the blank field is filled
        // with its Base64.
        String discovered = discovered(BlePeripheral.ADVERTISEMENT).replace(", , ", ", WQABAg==, ");
        assertEquals(Arrays.asList("cbmLEScanStarted false", "cbmLEScanStarted false", "cbmLEScanStarted true", discovered, discovered,
                "cbmLEScanStarted true", discovered), unity());
    }
}

/*
 * Tests the Unity jobs through the static BleConnectorController and BleController calls, as
 * Unity's C# makes them. Each test sets the activity, binds the connector service and registers
 * the matching Unity receiver, usually through bindConnectorForUnity. It then checks the "method
 * text" lines that unity() rebuilds from UnityPlayer.messages, along with GATT state in the
 * Robolectric shadows. Byte values cross as Base64 text in both directions. The adapter tests
 * instead use BleController's adapter receiver, fed by ACTION_STATE_CHANGED broadcasts.
 */
package com.talbelia.tools.blebaseplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.IntentFilter;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** The Unity jobs, through the static bridges as Unity's C# calls them. */
public class UnityBridgeTest extends HostedTest {
    /**
     * The lamp's light service and level characteristic in full form, as they appear in messages.
     */
    private static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String LEVEL = "0000fff1-0000-1000-8000-00805f9b34fb";
    /** The lamp's advertisement, then its manufacturer data, in Base64. */
    private static final String DISCOVERED = "cbmPeripheralDiscovered " + LAMP + ",-58,AgEGBQlMYW1wBf9ZAAEC, WQABAg==, ";

    /** Connected to the lamp through BleConnectorController, its services discovered. */
    private void connectAndDiscover() {
        // The connection and discovery lines are cleared, so each test compares only the messages
        // it caused.
        bindConnectorForUnity();
        BleConnectorController.connectToPeripheral(LAMP);
        lamp.acceptConnection();
        BleConnectorController.discoverServices(LAMP);
        idle();
        UnityPlayer.messages.clear();
    }

    private void sendAdapterState(int state) {
        // idle is needed for the broadcast to reach the registered receiver.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void scanReportsTheStartAndEachAdvertisementWithItsManufacturerData() {
        bindConnectorForUnity();
        BleConnectorController.startScan();
        lamp.advertise(BlePeripheral.ADVERTISEMENT);
        lamp.advertise(BlePeripheral.ADVERTISEMENT);
        idle();
        // The same advertisement twice gives two identical lines, with no deduplication.
        assertEquals(Arrays.asList("cbmLEScanStarted true", DISCOVERED, DISCOVERED), unity());
    }

    @Test
    public void connectAndDisconnect() {
        bindConnectorForUnity();
        BleConnectorController.connectToPeripheral(LAMP);
        lamp.acceptConnection();
        BleConnectorController.disconnectFromPeripheral(LAMP, true);
        idle();
        // A disconnect after connecting reports the link down and then the device finalized.
        assertEquals(Arrays.asList("cbmConnectionStateChanged " + LAMP + ",true,true",
                "cbmConnectionStateChanged " + LAMP + ",false,true", "cbmDeviceFinalized " + LAMP), unity());
        // The GATT is closed as well.
        assertTrue(shadowOf(lamp.gatt()).isClosed());
    }

    @Test
    public void discoveryReportsOnlyTheServiceNamedAtConnectAndCanBeCanceled() {
        bindConnectorForUnity();
        // Naming "fff0" limits discovery to that service, so the lamp's battery service is not
        // reported.
        BleConnectorController.connectToPeripheral(LAMP, "fff0");
        lamp.acceptConnection();
        BleConnectorController.discoverServices(LAMP);
        // The cancel is answered after completion, as the last line.
        BleConnectorController.cancelDiscoverServices();
        idle();
        assertEquals(Arrays.asList("cbmConnectionStateChanged " + LAMP + ",true,true",
                "cbmServiceDiscovered " + LAMP + "," + SERVICE, "cbmCharacteristicDiscovered " + LAMP + "," + SERVICE + "," + LEVEL,
                "cbmDiscoveryCompleted " + LAMP, "cbmDiscoveryCanceled true"), unity());
    }

    @Test
    public void readTakesShortAndFullUuidTextsAndRefusesOthers() {
        connectAndDiscover();
        // The short and full texts give identical read lines, ending in the value's Base64 and
        // success.
        BleConnectorController.readCharacteristic(LAMP, "fff0", "fff1");
        BleConnectorController.readCharacteristic(LAMP, SERVICE, LEVEL);
        idle();
        String read = "cbmCharacteristicRead " + LAMP + "," + SERVICE + "," + LEVEL + ",IA==,true";
        assertEquals(Arrays.asList(read, read), unity());
        // A three-character text is refused with an exception, thrown synchronously from the call.
        assertThrows(IllegalArgumentException.class, () -> BleConnectorController.readCharacteristic(LAMP, "fff", "fff1"));
    }

    @Test
    public void writeDecodesBase64WithAndWithoutAWriteType() {
        connectAndDiscover();
        BluetoothGattCharacteristic level = lamp.gatt().getService(BlePeripheral.LIGHT_SERVICE).getCharacteristic(BlePeripheral.LIGHT_LEVEL);
        // Without a write type, WRITE_TYPE_DEFAULT is used. The bytes are checked before idle, so
        // the write happens within the call.
        BleConnectorController.writeCharacteristic(LAMP, "fff0", "fff1", "AP8=");
        assertArrayEquals(new byte[] {0, -1}, shadowOf(lamp.gatt()).getLatestWrittenBytes());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, level.getWriteType());
        // An explicit write type is set on the characteristic before writing.
        BleConnectorController.writeCharacteristic(LAMP, "fff0", "fff1", "AQI=", BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        assertArrayEquals(new byte[] {1, 2}, shadowOf(lamp.gatt()).getLatestWrittenBytes());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, level.getWriteType());
        idle();
        String written = "cbmCharacteristicWritten " + LAMP + "," + SERVICE + "," + LEVEL + ",";
        // Each written line echoes the Base64 that was sent.
        assertEquals(Arrays.asList(written + "AP8=,true", written + "AQI=,true"), unity());
    }

    @Test
    public void notificationsSwitchOnAndOffAndPushedValuesArrive() {
        connectAndDiscover();
        BleConnectorController.setCharacteristicNotification(LAMP, "fff0", "fff1", true);
        // The pushed 0x21 reaches Unity as Base64 between the two notification answers.
        lamp.push(new byte[] {0x21});
        BleConnectorController.setCharacteristicNotification(LAMP, "fff0", "fff1", false);
        idle();
        String ids = LAMP + "," + SERVICE + "," + LEVEL + ",";
        assertEquals(Arrays.asList("cbmCharacteristicNotificationSet " + ids + "true,true", "cbmCharacteristicChanged " + ids + "IQ==",
                "cbmCharacteristicNotificationSet " + ids + "false,true"), unity());
    }

    @Test
    public void rssiMtuAndConnectionPriority() {
        connectAndDiscover();
        BleConnectorController.readRSSI(LAMP);
        BleConnectorController.setMtu(LAMP, 185);
        // The priority reaches the GATT unchanged, but only RSSI and MTU produce messages.
        BleConnectorController.setConnectionPriority(LAMP, BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
        idle();
        assertEquals(Arrays.asList("cbmRssiRead " + LAMP + ",-58,true", "cbmMtuChanged " + LAMP + ",185,true"), unity());
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER, shadowOf(lamp.gatt()).getConnectionPriority());
    }

    @Test
    public void bleControllerScansAndReadsLikeBleConnectorController() {
        // BleController has its own activity, binding and receiver state, separate from
        // BleConnectorController's, so it is set up on its own.
        BleController.SetActivity(activity);
        BleController.BindBleConnectorService();
        idle();
        BleController.RegisterUnityBleConnectorReceiver();
        BleController.startScan();
        lamp.advertise(BlePeripheral.ADVERTISEMENT);
        idle();
        assertEquals(Arrays.asList("cbmLEScanStarted true", DISCOVERED), unity());
        BleController.connectToPeripheral(LAMP);
        lamp.acceptConnection();
        BleController.discoverServices(LAMP);
        idle();
        UnityPlayer.messages.clear();
        // Short battery texts are expanded in the reply, and the read value arrives as Base64.
        BleController.readCharacteristic(LAMP, "180f", "2a19");
        idle();
        assertEquals(Collections.singletonList("cbmCharacteristicRead " + LAMP
                + ",0000180f-0000-1000-8000-00805f9b34fb,00002a19-0000-1000-8000-00805f9b34fb,Wg==,true"), unity());
    }

    @Test
    public void adapterEnablingReachesUnityAsTrueOrFalse() {
        BleController.SetActivity(activity);
        // Only the adapter receiver is registered here, and no service is bound.
        BleController.RegisterUnityBleAdapterReceiver();
        // Each explicit enable is answered with its own flag, in order. The STATE_ON broadcast
        // adds one more true.
        BleController.enableBluetoothAdapter(true);
        idle();
        BleController.enableBluetoothAdapter(false);
        idle();
        BleController.enableBluetoothAdapter(true);
        idle();
        sendAdapterState(BluetoothAdapter.STATE_ON);
        assertEquals(Arrays.asList("cbmBluetoothAdapterEnabled true", "cbmBluetoothAdapterEnabled false", "cbmBluetoothAdapterEnabled true"), unity());
    }

    @Test
    public void filtersMatchWhatTheirSendersSendCategoriesIncluded() throws Exception {
        BleController.SetActivity(activity);
        BleController.RegisterUnityBleAdapterReceiver();
        // Robolectric delivers on the action alone; a device checks the categories as well.
        IntentFilter adapterFilter = (IntentFilter) getStatic(BleController.class, "_bleAdapterIntentFilter");
        assertTrue(adapterFilter.match(null, BleIntentFactory.AdapterEnabled(true), false, "test") >= 0);
        // The adapter filter also accepts the system's state broadcast, which carries no
        // categories.
        assertTrue(adapterFilter.match(null, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED), false, "test") >= 0);
        assertTrue(new BleIntentFilter().match(null, BleIntentFactory.LeScanStarted(true), false, "test") >= 0);
    }

    @Test
    public void adapterReceiverIgnoresStatesOtherThanOn() {
        BleController.SetActivity(activity);
        BleController.RegisterUnityBleAdapterReceiver();
        // TURNING_ON and OFF both pass the filter, but the receiver sends nothing for them.
        sendAdapterState(BluetoothAdapter.STATE_TURNING_ON);
        sendAdapterState(BluetoothAdapter.STATE_OFF);
        assertTrue(unity().isEmpty());
    }

    @Test
    public void callsBeforeTheServiceIsBoundAreDroppedAndAnInvalidAddressIsRefused() {
        BleConnectorController.SetActivity(activity);
        BleConnectorController.RegisterUnityBleConnectorReceiver();
        // With the service unbound, the scan, the connect and BleController's RSSI read are all
        // dropped silently.
        BleConnectorController.startScan();
        BleConnectorController.connectToPeripheral(LAMP);
        BleController.readRSSI(LAMP);
        idle();
        assertTrue(unity().isEmpty());
        // No scan was started with the scanner.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        BleConnectorController.BindBleConnectorService();
        idle();
        // The service is bound now, yet neither address text is accepted, and no GATT is opened on
        // the lamp.
        BleConnectorController.connectToPeripheral("C0:FF:EE:00:00:0x");
        BleConnectorController.connectToPeripheral("c0:ff:ee:00:00:01");
        assertTrue(shadowOf(lamp.device()).getBluetoothGatts().isEmpty());
    }
}

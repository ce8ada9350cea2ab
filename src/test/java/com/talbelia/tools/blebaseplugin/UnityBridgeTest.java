package com.talbelia.tools.blebaseplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

/** The Unity jobs, through the static bridges as Unity's C# calls them. */
public class UnityBridgeTest extends HostedTest {
    @Test
    public void scanReportsTheStartAndEachAdvertisementWithItsManufacturerData() {
        bindConnectorForUnity();
        BleConnectorController.startScan();
        lamp.advertise(BlePeripheral.ADVERTISEMENT);
        lamp.advertise(BlePeripheral.ADVERTISEMENT);
        idle();
        String discovered = "cbmPeripheralDiscovered " + LAMP + ",-58,AgEGBQlMYW1wBf9ZAAEC, WQABAg==, ";
        assertEquals(Arrays.asList("cbmLEScanStarted true", discovered, discovered), unity());
    }
}

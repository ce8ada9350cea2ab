/*
 * Turns broadcast Intents into typed callbacks: onReceive compares the action string against a
 * chain of plugin-defined actions and a few platform Bluetooth actions, reads the extras that
 * action carries, and calls exactly one handler method. Every handler has an empty body here, so a
 * subclass overrides only the events it cares about and the rest are silently ignored. The
 * receiver keeps no state between broadcasts; which actions actually arrive depends on the
 * IntentFilter it is registered with.
 */
package com.talbelia.tools.blebaseplugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Declared abstract although every handler has a body, so it can only be used through a subclass
 * that overrides some of them.
 */
public abstract class BleAdapterReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The branches are tried in order and the first matching action wins; an action that
		// matches none of them falls through and nothing is called.
		if(intent.getAction().equals("de.talbelia.plugins.ble.action.BLUETOOTH_ADAPTER_ENABLED"))
		{
			// GATT_SUCCESS serves as the success flag for most actions; when the extra is absent
			// it reads false, so the handler sees a failure.
			boolean state = intent.getBooleanExtra("de.talbelia.plugins.ble.extra.GATT_SUCCESS", false);
			bluetoothAdapterEnabled( state );
		}
		else
			if(intent.getAction().equals("de.talbelia.plugins.ble.action.LESCAN_STARTED"))
			{
				boolean state = intent.getBooleanExtra("de.talbelia.plugins.ble.extra.GATT_SUCCESS", false);
				leScanStarted( state );
			}
			else
				if(intent.getAction().equals("de.talbelia.plugins.ble.action.PERIPHERAL_DISCOVERED"))
				{
					String address = intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS");
					// A missing RSSI extra reads as 0 rather than a sentinel, which a handler
					// cannot tell apart from a real reading of 0.
					int rssi = intent.getIntExtra("de.talbelia.plugins.ble.extra.RSSI", 0);
					// getByteArrayExtra yields null for a missing extra, and these arrays are
					// passed to the handler unchanged, so overrides must allow null here.
					byte[] advData = intent.getByteArrayExtra("de.talbelia.plugins.ble.extra.ADV_DATA");
					byte[] deviceName = intent.getByteArrayExtra("de.talbelia.plugins.ble.extra.ADV_DATA_DEVICENAME");
					byte[] manufacturerData = intent.getByteArrayExtra("de.talbelia.plugins.ble.extra.ADV_DATA_MANUFACTURERDATA");

					peripheralDiscovered( address, rssi, advData, deviceName, manufacturerData ) ;
				}
				else
                    if(intent.getAction().equals(BluetoothDevice.ACTION_FOUND))
                    {
                        String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Power of the signal
                        short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                        // Devices with no name or no device extra are dropped, so unnamed
                        // peripherals found by classic discovery never reach peripheralDiscovered;
                        // the RSSI read above falls back to Short.MIN_VALUE when absent.
                        if(device != null && name != null)
                        {
                            try
                            {
                                // The name's UTF-8 bytes go into the advData slot and deviceName
                                // and manufacturerData are empty arrays, never null; for example a
                                // device named "Tag" gives a 3-byte advData. The short RSSI widens
                                // to int.
                                peripheralDiscovered( device.getAddress(), rssi, name.getBytes("UTF-8"), new byte[0], new byte[0]) ;
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                // UTF-8 is a charset every Java platform must support, so this
                                // branch is not expected to run; if it did, the discovery would be
                                // logged and not reported.
                                e.printStackTrace();
                            }
                        }
                    }
				else
					if(intent.getAction().equals("de.talbelia.plugins.ble.action.DISCOVERY_CANCELED"))
					{
						boolean state = intent.getBooleanExtra("de.talbelia.plugins.ble.extra.GATT_SUCCESS", false);
						discoveryCanceled( state );
					}
					else
						if(intent.getAction().equals("de.talbelia.plugins.ble.action.CONNECTION_STATE_CHANGED"))
						{
							String address = intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS");
							boolean state = intent.getBooleanExtra("de.talbelia.plugins.ble.extra.GATT_SUCCESS", false);
							// The handler takes the connection state before the success flag, the
							// reverse of the order in which they are read here.
							boolean connectionState = intent.getBooleanExtra("de.talbelia.plugins.ble.extra.CONNECTION_STATE", false);
							connectionStateChanged( address, connectionState, state );
						}
						else
							if(intent.getAction().equals("de.talbelia.plugins.ble.action.DISCOVERY_COMPLETED"))
							{
								String address = intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS");
								discoveryCompleted( address );
							}
							else
								if(intent.getAction().equals("de.talbelia.plugins.ble.action.SERVICE_DISCOVERED"))
								{
									String address = intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS");
									// The UUID is sent as a Serializable extra and cast back; a
									// missing extra gives null, which the cast passes through.
									UUID service = (UUID)intent.getSerializableExtra("de.talbelia.plugins.ble.extra.SERVICE_UUID");
									serviceDiscovered( address, service );
								}
								else
									if(intent.getAction().equals("de.talbelia.plugins.ble.action.CHARACTERISTIC_DISCOVERED"))
									{
										String address = intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS");
										UUID service = (UUID)intent.getSerializableExtra("de.talbelia.plugins.ble.extra.SERVICE_UUID");
										UUID characteristic = (UUID)intent.getSerializableExtra("de.talbelia.plugins.ble.extra.CHARACTERISTIC_UUID");

										characteristicDiscovered( address, service, characteristic );
									}
									else
										if(intent.getAction().equals("de.talbelia.plugins.ble.action.CHARACTERISTIC_WRITTEN"))
										{
											String address = intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS");
											UUID service = (UUID)intent.getSerializableExtra("de.talbelia.plugins.ble.extra.SERVICE_UUID");
											UUID characteristic = (UUID)intent.getSerializableExtra("de.talbelia.plugins.ble.extra.CHARACTERISTIC_UUID");
											// Data may be null if the sender omitted it, even when
											// GATT_SUCCESS is true.
											byte[] data = intent.getByteArrayExtra( "de.talbelia.plugins.ble.extra.CHARACTERISTIC_DATA" );
											boolean state = intent.getBooleanExtra( "de.talbelia.plugins.ble.extra.GATT_SUCCESS", false );

											characteristicWritten( address, service, characteristic, data, state );
										}
										else
											if(intent.getAction().equals("de.talbelia.plugins.ble.action.CHARACTERISTIC_READ"))
											{
												String address = intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS");
												UUID service = (UUID)intent.getSerializableExtra("de.talbelia.plugins.ble.extra.SERVICE_UUID");
												UUID characteristic = (UUID)intent.getSerializableExtra("de.talbelia.plugins.ble.extra.CHARACTERISTIC_UUID");
												byte[] data = intent.getByteArrayExtra( "de.talbelia.plugins.ble.extra.CHARACTERISTIC_DATA" );
												boolean state = intent.getBooleanExtra( "de.talbelia.plugins.ble.extra.GATT_SUCCESS", false );

												characteristicRead( address, service, characteristic, data, state );
											}
											else
												if(intent.getAction().equals("de.talbelia.plugins.ble.action.CHARACTERISTIC_CHANGED"))
												{
													String address = intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS");
													UUID service = (UUID)intent.getSerializableExtra("de.talbelia.plugins.ble.extra.SERVICE_UUID");
													UUID characteristic = (UUID)intent.getSerializableExtra("de.talbelia.plugins.ble.extra.CHARACTERISTIC_UUID");
													byte[] data = intent.getByteArrayExtra( "de.talbelia.plugins.ble.extra.CHARACTERISTIC_DATA" );

													// Unlike read and write, a change notification
													// carries no success flag.
													characteristicChanged( address, service, characteristic, data );
												}
												else
													if(intent.getAction().equals("de.talbelia.plugins.ble.action.CHARACTERISTIC_NOTIFICATION_SET"))
													{
														String address = intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS");
														UUID service = (UUID)intent.getSerializableExtra("de.talbelia.plugins.ble.extra.SERVICE_UUID");
														UUID characteristic = (UUID)intent.getSerializableExtra("de.talbelia.plugins.ble.extra.CHARACTERISTIC_UUID");
														// A missing NOTIFICATION_STATE reads as false, i.e.
														// notifications reported as disabled.
														boolean notificationState = intent.getBooleanExtra( "de.talbelia.plugins.ble.extra.NOTIFICATION_STATE", false );
														boolean state = intent.getBooleanExtra( "de.talbelia.plugins.ble.extra.GATT_SUCCESS", false );

														characteristicNotificationSet( address, service, characteristic, notificationState, state);
													}
													else
														if(intent.getAction().equals("de.talbelia.plugins.ble.action.RSSI_READ"))
														{
															String address = intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS");
															// The plugin sends RSSI as an int extra, while the
															// platform discovery branch reads it as a short.
															int rssi = intent.getIntExtra("de.talbelia.plugins.ble.extra.RSSI", 0);
															boolean state = intent.getBooleanExtra( "de.talbelia.plugins.ble.extra.GATT_SUCCESS", false );

															rssiRead( address, rssi, state);
														}
														else
															if(intent.getAction().equals("de.talbelia.plugins.ble.action.MTU_CHANGED"))
															{
																String address = intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS");
																// A missing MTU_SIZE extra reads as 0, which is not
																// a usable MTU, so handlers can treat 0 as absent.
																int mtu = intent.getIntExtra("de.talbelia.plugins.ble.extra.MTU_SIZE", 0);
																boolean state = intent.getBooleanExtra( "de.talbelia.plugins.ble.extra.GATT_SUCCESS", false );

																mtuChanged( address, mtu, state );
															}
															else
																if(intent.getAction().equals("de.talbelia.plugins.ble.action.DEVICE_FINALIZED"))
																{
																	String address = intent.getStringExtra("de.talbelia.plugins.ble.extra.ADDRESS");

																	deviceFinalized(address);
																}
																else
                                                                    if( (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED) || intent.getAction().equals(BluetoothAdapter.ACTION_REQUEST_ENABLE)) && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON )
                                                                    {
                                                                        // Fires only when EXTRA_STATE equals STATE_ON; other
                                                                        // states are ignored, and a missing extra reads -1,
                                                                        // which never matches. Success is hard-coded true
                                                                        // here, unlike the plugin action whose flag comes
                                                                        // from GATT_SUCCESS.
                                                                        bluetoothAdapterEnabled( true ) ;
                                                                    }//if
	}//onReceive

    /**
     * Default handlers below do nothing; override only those needed, since onReceive calls them
     * whether overridden or not.
     */
    public void bluetoothAdapterEnabled(boolean success)
    {
    }
	public void leScanStarted(boolean success)
	{

	}

	/**
	 * Reached from both the plugin scan action and platform discovery, so advData holds either raw
	 * advertising data or the UTF-8 device name, and the other arrays may be null or empty.
	 */
	public void peripheralDiscovered(String device_address, int rssi, byte[] advData, byte[] deviceName, byte[] manufacturerData )
	{

	}

	public void discoveryCanceled(boolean success)
	{

	}

	/**
	 * connected comes from CONNECTION_STATE and success from GATT_SUCCESS; both default to false
	 * when absent.
	 */
	public void connectionStateChanged(String device_address, boolean connected, boolean success)
	{

	}

	public void discoveryCompleted(String device_address)
	{

	}

	public void serviceDiscovered(String device_address, UUID serviceUUID)
	{

	}

	public void characteristicDiscovered(String device_address, UUID serviceUUID, UUID characteristicUUID )
	{

	}

	public void characteristicWritten(String device_address, UUID serviceUUID, UUID characteristicUUID, byte[] data, boolean success)
	{

	}

	public void characteristicNotificationSet( String device_address, UUID serviceUUID, UUID characteristicUUID, boolean notificationEnabled, boolean success)
	{

	}

	public void characteristicRead( String device_address, UUID serviceUUID, UUID characteristicUUID, byte[] data, boolean success)
	{

	}

	/**
	 * deviceAddress names the same ADDRESS extra that the other handlers receive as
	 * device_address.
	 */
	public void characteristicChanged( String deviceAddress, UUID serviceUUID, UUID characteristicUUID, byte[] data )
	{

	}

	public void rssiRead( String address, int rssi, boolean success)
	{

	}

	public void mtuChanged( String address, int mtu, boolean success)
	{

	}

	/**
	 * Receives only the ADDRESS extra, which may be null if the sender omitted it.
	 */
	public void deviceFinalized( String address )
	{

	}

}

package com.talbelia.tools.blebaseplugin;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Android's part for the tests: an activity, the Bluetooth adapter on, the lamp of BlePeripheral,
 * and the bridges' static state, which Robolectric keeps from test to test, put back afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
    protected static final String LAMP = BlePeripheral.ADDRESS;
    protected final BlePeripheral lamp = new BlePeripheral();
    protected Activity activity;

    protected Activity newActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Before
    public void startHost() {
        activity = newActivity();
        // Android, unlike Robolectric, does not call onServiceDisconnected after unbindService.
        shadowOf(activity.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        UnityPlayer.messages.clear();
    }

    @After
    public void resetBridges() throws Exception {
        for (Class<?> bridge : new Class<?>[] {BleConnectorController.class, BleController.class}) {
            setStatic(bridge, "_activity", null);
            setStatic(bridge, "_bleConnectorService", null);
            setStatic(bridge, "isBleConnectorServiceBound", false);
            setStatic(bridge, "_bleConnectorReceiver", null);
            setStatic(bridge, "isBleConnectorReceiverRegistered", false);
        }
        setStatic(BleController.class, "_bleAdapterReceiver", null);
        setStatic(BleController.class, "isBleAdapterReceiverRegistered", false);
        setStatic(BleCordovaController.class, "_cordovaSendMessage", null);
        setStatic(BleConnectorService.class, "manufacturerId", 0xffff);
        BleCordovaController.Singleton = null;
        BleCordovaPlugin.Singleton = null;
    }

    static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object getStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Lets Android deliver what was broadcast. */
    static void idle() {
        shadowMainLooper().idle();
    }

    /** What Unity received, as "method text", Base64's line ends dropped. */
    static List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (String[] message : UnityPlayer.messages)
            messages.add(message[1] + " " + message[2].replace("\n", ""));
        return messages;
    }

    /** BleConnectorController bound to the service, with the Unity receiver registered. */
    void bindConnectorForUnity() {
        BleConnectorController.SetActivity(activity);
        BleConnectorController.BindBleConnectorService();
        idle();
        BleConnectorController.RegisterUnityBleConnectorReceiver();
    }
}

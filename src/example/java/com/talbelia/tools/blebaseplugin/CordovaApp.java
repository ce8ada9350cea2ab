package com.talbelia.tools.blebaseplugin;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.util.concurrent.MoreExecutors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's part of Cordova, for the example and the tests: an activity, Cordova's own
 * CordovaInterfaceImpl on it (its thread pool runs each task at once, in order), each plugin set up
 * as Cordova's PluginManager sets it up, and JavaScript's callbacks.
 */
public class CordovaApp {
    public final AppCompatActivity activity = newActivity();
    public final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity, MoreExecutors.newDirectExecutorService());

    /**
     * AppCompat's R classes are made by an app's build, not shipped in its AAR: the first activity
     * of a run fails on them, after it has set up what the second one needs.
     */
    private static AppCompatActivity newActivity() {
        try {
            return Robolectric.buildActivity(AppCompatActivity.class).get();
        } catch (NoClassDefFoundError firstActivityOfTheRun) {
            return Robolectric.buildActivity(AppCompatActivity.class).get();
        }
    }

    public <T extends CordovaPlugin> T load(T plugin) {
        plugin.privateInitialize(plugin.getClass().getSimpleName(), cordova, null, null);
        return plugin;
    }

    /** A JavaScript callback: it keeps and prints each result that JavaScript would receive. */
    public static class JsCallback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        public JsCallback(String name) {
            super(name, null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
            System.out.println("  " + getCallbackId() + " <- " + PluginResult.Status.values()[result.getStatus()] + " " + result.getStrMessage());
        }

        public List<String> messages() {
            List<String> messages = new ArrayList<>();
            for (PluginResult result : results)
                messages.add(result.getStrMessage());
            return messages;
        }
    }
}

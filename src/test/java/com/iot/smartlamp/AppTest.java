/*
 * Checks that the app's start registers the plugin on "ble_plugin", and that its answers follow
 * the plugin's attachments. These cover the engine's lifecycle, the older Registrar path, a
 * configuration change and an activity detach. A "launch" call is judged by the Play Store URL of
 * the next started activity. That URL uses the app's own package when no android_id is given and
 * the given id otherwise.
 */
package com.iot.smartlamp;

import static com.iot.smartlamp.DartSide.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;

import com.norvoria.ble_plugin.BlePlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start, the older embedding, and the plugin's lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startRegistersThePluginThroughTheAppsRegistrant() {
        DartSide dart = new DartSide(true);
        assertEquals("com.iot.smartlamp", dart.app.get().getPackageName());
        assertEquals("success: true", dart.call("isAvailable", null));
        // With an empty argument map, launch opens the store page for the app's own package name.
        dart.call("launch", args());
        assertEquals("https://play.google.com/store/apps/details?id=com.iot.smartlamp",
                shadowOf(dart.app.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void olderEmbeddingAttachesWithTheRegistrarsMessengerAndActivity() {
        DartSide dart = new DartSide(true);
        FlutterEngine engine = dart.app.get().getFlutterEngine();
        // Destroying the engine detaches the plugin from it, and the test expects its channel
        // handler to be gone, so calls answer notImplemented.
        engine.destroy();
        assertEquals("notImplemented", dart.call("isOn", null));
        Activity activity = dart.app.get();
        // Attaches a fresh plugin through the older entry point to the same DartExecutor that
        // DartSide sends on, with the current activity, which brings the answers back.
        BlePlugin.registerWith(new PluginRegistry.Registrar() {
            @Override
            public BinaryMessenger messenger() {
                return engine.getDartExecutor();
            }

            @Override
            public Activity activity() {
                return activity;
            }
        });
        assertEquals("success: true", dart.call("isOn", null));
        dart.call("launch", args("android_id", "org.example.other"));
        assertEquals("https://play.google.com/store/apps/details?id=org.example.other",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void pluginFollowsTheActivityAndLeavesWithTheEngine() {
        DartSide dart = new DartSide(true);
        MainActivity first = dart.app.get();
        FlutterEngine engine = first.getFlutterEngine();
        Configuration landscape = new Configuration(dart.app.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The activity is recreated. FlutterActivity hands the engine over through the
        // non-configuration instance, so the plugin is detached for the change and reattached to
        // the new activity, which launch then uses.
        dart.app.configurationChange(landscape);
        MainActivity recreated = dart.app.get();
        assertNotSame(first, recreated);
        assertSame(engine, recreated.getFlutterEngine());
        dart.call("launch", args("android_id", "a.b"));
        assertEquals("https://play.google.com/store/apps/details?id=a.b",
                shadowOf(recreated).getNextStartedActivity().getDataString());

        engine.detachFromActivity();
        // With no activity bound, launch still answers success with null but starts nothing.
        assertEquals("success: null", dart.call("launch", args("android_id", "a.b")));
        assertNull(shadowOf(recreated).getNextStartedActivity());

        // Restores the attached state so that the ordinary destroy runs from it: onDestroy, not
        // changing configurations, detaches from the activity and then destroys the engine, which
        // removes the handler.
        engine.attachToActivity(recreated);
        dart.app.pause().stop().destroy();
        assertEquals("notImplemented", dart.call("isAvailable", null));
    }
}

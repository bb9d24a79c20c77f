/*
 * Shared helper for the app's tests. Its constructor sets the shadowed adapter's state before
 * MainActivity is built and set up. call hands a MethodCall straight to the engine's DartExecutor
 * and turns the Result callbacks into a string. The static helpers read what Robolectric's LE
 * advertiser shadow last received.
 */
package com.iot.smartlamp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.os.Looper;
import android.os.ParcelUuid;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Starts the app and does the Dart side's part: sends calls on "ble_plugin" through its engine. */
final class DartSide {
    final ActivityController<MainActivity> app;

    DartSide(boolean bluetoothOn) {
        // With Bluetooth unsupported, getDefaultAdapter gives null, so the state is set only when
        // an adapter exists. It is set before the activity is built.
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        }
        // setup takes the activity through create, start and resume. In onCreate the engine is
        // made, the plugin registered and the activity attached.
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Arguments as a Map, from name and value pairs. */
    static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Pairs are read two at a time: an odd count throws ArrayIndexOutOfBounds, a non-String
        // key throws ClassCastException, and a repeated key keeps its last value. No pairs give an
        // empty map, which is not the same as passing null arguments.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** The answer: "success: value", "error: code", "notImplemented", or null for none. */
    String call(String method, Map<String, Object> arguments) {
        // A one-element array, because the anonymous Result cannot assign a local. It is read as
        // soon as the call returns, so only an answer given synchronously counts; without one the
        // result is null.
        String[] answer = new String[1];
        app.get().getFlutterEngine().getDartExecutor().handleMessageFromDart("ble_plugin",
                new MethodCall(method, arguments), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer[0] = "success: " + result;
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        answer[0] = "error: " + errorCode;
                    }

                    @Override
                    public void notImplemented() {
                        answer[0] = "notImplemented";
                    }
                });
        return answer[0];
    }

    static ShadowBluetoothLeAdvertiser advertiser() {
        // Looked up afresh on each use. Throws NullPointerException when no adapter exists.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
    }

    /** Waits up to 2 s, running the main looper, for the last advertisement to match. */
    static AdvertiseData awaitAdvertised(Predicate<AdvertiseData> wanted) throws InterruptedException {
        // 100 polls with 20 ms sleeps, about 2 s in all. idle runs the tasks queued on the main
        // looper, so work posted there gets done between checks.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AdvertiseData data = advertiser().getLastAdvertisingData();
            if (data != null && wanted.test(data)) {
                return data;
            }
            Thread.sleep(20);
        }
        // After the timeout returns the last data whether or not it matches, or null if nothing
        // was advertised; callers fail in their own asserts.
        return advertiser().getLastAdvertisingData();
    }

    /** The 16-bit service UUIDs of an advertisement, as 4 hex digits each. */
    static List<String> uuids(AdvertiseData data) {
        List<String> uuids = new ArrayList<>();
        for (ParcelUuid uuid : data.getServiceUuids()) {
            // A 16-bit UUID in the Bluetooth base form prints as
            // "0000fff0-0000-1000-8000-00805f9b34fb". Characters 4 to 8 give "fff0", uppercased to
            // "FFF0".
            uuids.add(uuid.toString().substring(4, 8).toUpperCase());
        }
        return uuids;
    }
}

/*
 * Registers one plugin with the engine it is given, a new BlePlugin instance on every call.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's plugin list. The engine runs this when it starts, so each plugin attaches to it.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.norvoria.ble_plugin.BlePlugin());
    }
}

// Stand-in for the Flutter engine, which can't be had here: the engine's plugin registry.
package io.flutter.embedding.engine.plugins;

/**
 * Only add here; Flutter's registry can also look up and remove plugins.
 */
public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}

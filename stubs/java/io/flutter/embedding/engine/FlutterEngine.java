// Stand-in for the Flutter engine, which can't be had here: no Dart VM and no renderer, only the
// engine's part towards plugins. It attaches each registered plugin to its messenger and hands the
// activity to the plugins that follow it, across configuration changes too.
package io.flutter.embedding.engine;

import android.app.Activity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding =
            new FlutterPlugin.FlutterPluginBinding(dartExecutor);
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private ActivityPluginBinding activityBinding;
    private boolean waitingForReattachment;

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /**
     * Adds a plugin again if it is already registered, unlike Flutter's registry, which ignores a
     * second plugin of the same class.
     */
    public PluginRegistry getPlugins() {
        return plugin -> {
            plugins.add(plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        };
    }

    /** After detachFromActivityForConfigChanges, the plugins are reattached to the new activity. */
    public void attachToActivity(Activity activity) {
        ActivityPluginBinding binding = () -> activity;
        boolean reattaching = waitingForReattachment;
        forEachActivityAware(plugin -> {
            if (reattaching) {
                plugin.onReattachedToActivityForConfigChanges(binding);
            } else {
                plugin.onAttachedToActivity(binding);
            }
        });
        activityBinding = binding;
        waitingForReattachment = false;
    }

    public void detachFromActivityForConfigChanges() {
        activityBinding = null;
        waitingForReattachment = true;
        forEachActivityAware(ActivityAware::onDetachedFromActivityForConfigChanges);
    }

    public void detachFromActivity() {
        activityBinding = null;
        forEachActivityAware(ActivityAware::onDetachedFromActivity);
    }

    private void forEachActivityAware(Consumer<ActivityAware> action) {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                action.accept((ActivityAware) plugin);
            }
        }
    }

    /** Detaches every plugin from the engine. */
    public void destroy() {
        // Only tells plugins that they leave the engine. Flutter's engine first detaches them from
        // the activity and also shuts down Dart.
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }
}

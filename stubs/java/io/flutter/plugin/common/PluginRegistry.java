// Stand-in for the Flutter engine, which can't be had here: the older embedding's plugin registry.
package io.flutter.plugin.common;

import android.app.Activity;

public interface PluginRegistry {
    /** What the older embedding hands to a plugin's registerWith. */
    interface Registrar {
        /**
         * Only the messenger and activity; Flutter's Registrar also gives contexts and result
         * listeners.
         */
        BinaryMessenger messenger();

        Activity activity();
    }
}

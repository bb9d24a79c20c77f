// Stand-in for the Flutter engine, which can't be had here: the activity handed to a plugin.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * Only the activity; Flutter's binding also takes activity-result and permission listeners.
 */
public interface ActivityPluginBinding {
    Activity getActivity();
}

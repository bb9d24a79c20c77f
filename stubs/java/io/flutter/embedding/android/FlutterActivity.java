// Stand-in for the Flutter engine, which can't be had here: the activity that hosts the Flutter UI.
// It shows nothing; it creates the engine, has the app's plugin registrant configure it, and attaches
// and detaches the activity. The engine is kept across a configuration change.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    /**
     * Sets no content view, unlike Flutter's FlutterActivity, which shows a FlutterView rendering
     * the Dart UI.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = (FlutterEngine) getLastNonConfigurationInstance();
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine();
            configureFlutterEngine(flutterEngine);
        }
        flutterEngine.attachToActivity(this);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        if (isChangingConfigurations()) {
            flutterEngine.detachFromActivityForConfigChanges();
        } else {
            flutterEngine.detachFromActivity();
            flutterEngine.destroy();
        }
        super.onDestroy();
    }
}

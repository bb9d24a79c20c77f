/*
 * Declares the Android entry activity that hosts Flutter content, adding nothing to
 * FlutterActivity's default behavior.
 */
package com.iot.smartlamp

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity()

// Stand-in for the Flutter engine, which can't be had here: the messenger between the Dart side and
// the platform. Calls arrive already decoded, so handlers are registered per channel as they are.
package io.flutter.plugin.common;

/**
 * No send here; Flutter's messenger also sends messages to the Dart side.
 */
public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}

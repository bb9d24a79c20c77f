// Stand-in for the Flutter engine, which can't be had here: a named channel whose handler answers
// the calls that the Dart side sends through the messenger.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Null removes the handler; calls on the channel then answer notImplemented. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        // A handler's RuntimeException reaches the caller here; Flutter's channel catches it and
        // answers an error.
        messenger.setMessageHandler(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer that goes back to the Dart side. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}

// Stand-in for the Flutter engine, which can't be had here: the engine's messenger. It hands each
// call that the Dart side sends on a channel to that channel's handler, and the answer back.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The Dart side's send; a channel with no handler answers notImplemented. */
    public void handleMessageFromDart(String channel, MethodCall call, MethodChannel.Result reply) {
        // Gets the decoded call and its answer object, whereas Flutter's executor passes encoded
        // bytes from the Dart isolate.
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }
}

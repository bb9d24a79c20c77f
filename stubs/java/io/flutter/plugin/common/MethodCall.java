// Stand-in for the Flutter engine, which can't be had here: a method call as the Dart side sends it.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    /** A Map of named arguments, holding values as Flutter's codec hands them over, or null. */
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // A JSONObject argument throws here, while Flutter's MethodCall reads keys from one too.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}

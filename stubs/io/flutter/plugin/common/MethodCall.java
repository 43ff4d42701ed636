// Stand-in for Flutter's Android embedding (the Flutter engine is not served), written for this project.
// Plain in-process plumbing: no engine, no byte encoding.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value under key when the arguments are a Map, else null. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (!(arguments instanceof Map)) {
            return null;
        }
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}

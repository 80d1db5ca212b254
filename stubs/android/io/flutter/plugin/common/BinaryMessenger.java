// Stand-in for the Flutter engine's BinaryMessenger (the host engine is not served): it routes a
// channel name to the handler registered for it, so the Dart side can call methods and listen.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    /** The Dart side calls a method on a channel; no handler answers not implemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = this.methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** The Dart side listens to an event channel. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        // A channel with no stream handler throws NullPointerException here; Flutter answers a
        // message on an unhandled channel with an empty reply.
        this.streamHandlers.get(channel).onListen(arguments, events);
    }
}

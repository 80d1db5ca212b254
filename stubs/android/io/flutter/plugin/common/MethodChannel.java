// Stand-in for Flutter's MethodChannel (the host engine is not served): registers a handler for a channel name.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * Keeps the raw handler by name; Flutter wraps it to decode each call with the codec.
     */
    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            this.messenger.methodHandlers.remove(this.name);
        } else {
            this.messenger.methodHandlers.put(this.name, handler);
        }
    }
}

// Stands in for the Flutter engine's BinaryMessenger, which the host implements.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * Takes a MethodCallHandler here, while Flutter's takes a BinaryMessageHandler.
     */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}

// Stand-in for Flutter's BinaryMessenger: the host side that a channel registers its handler with.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * Takes a MethodCallHandler here, unlike Flutter, whose BinaryMessenger takes a
     * BinaryMessageHandler for raw bytes.
     */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}

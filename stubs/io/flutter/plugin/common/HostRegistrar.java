// Stands in for the Flutter engine: a Registrar over a given Activity that keeps each channel's
// handler, calls it as Dart would and collects what the Result receives.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostRegistrar implements PluginRegistry.Registrar, BinaryMessenger {
    public static final String NOT_IMPLEMENTED = "notImplemented";

    private final Activity activity;
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<PluginRegistry.ActivityResultListener> activityResultListeners = new ArrayList<>();

    public HostRegistrar(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Activity activity() {
        return activity;
    }

    @Override
    public Context context() {
        return activity.getApplication();
    }

    @Override
    public BinaryMessenger messenger() {
        return this;
    }

    @Override
    public PluginRegistry.Registrar addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        activityResultListeners.add(listener);
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public MethodChannel.MethodCallHandler handler(String channel) {
        return handlers.get(channel);
    }

    /**
     * Calls the channel's handler and returns, in order, what its Result receives, now or later: a
     * success value, "error code message details", or NOT_IMPLEMENTED.
     */
    public List<Object> invoke(String channel, String method, Map<String, Object> arguments) {
        List<Object> answers = new ArrayList<>();
        handler(channel).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answers.add(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answers.add("error " + errorCode + " " + errorMessage + " " + errorDetails);
            }

            @Override
            public void notImplemented() {
                answers.add(NOT_IMPLEMENTED);
            }
        });
        return answers;
    }

    public boolean sendActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        // Every listener is called even after one returns true, unlike Flutter's v1 registry,
        // which stops at the first listener that handles the result.
        for (PluginRegistry.ActivityResultListener listener : activityResultListeners) {
            handled |= listener.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }
}

// Stand-in for Flutter's v1 PluginRegistry: what a plug-in's registerWith is handed.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface PluginRegistry {
    /**
     * Has only four of the methods of Flutter's Registrar, which also offers others such as
     * addRequestPermissionsResultListener.
     */
    interface Registrar {
        Activity activity();

        Context context();

        BinaryMessenger messenger();

        Registrar addActivityResultListener(ActivityResultListener listener);
    }

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}

// Stands in for the Flutter engine's PluginRegistry.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

public interface PluginRegistry {
    /**
     * Has only four of the many methods in Flutter's Registrar.
     */
    interface Registrar {
        BinaryMessenger messenger();

        Context context();

        Activity activity();

        void addRequestPermissionsResultListener(RequestPermissionsResultListener listener);
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}

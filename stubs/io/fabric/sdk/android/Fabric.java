// Stand-in for Fabric: crash reporting is a service that is not rebuilt; with() only logs the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    /**
     * Logs only; Fabric starts the kits.
     */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d("Fabric", "with " + kit.getClass().getSimpleName());
        }
    }
}

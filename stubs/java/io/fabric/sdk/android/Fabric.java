/*
 * Stand-in for the kit loader of the crash reporting service, which no registry serves: it only
 * notes the kits it was started with.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Object... kits) {
        Log.i("Fabric", kits.length + " kit(s) started for " + context.getPackageName());
    }
}

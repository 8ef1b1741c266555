// Stand-in for Fabric (io.fabric.sdk.android, not served): with() logs the kits it is given instead of starting
// them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "kit " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
    }
}

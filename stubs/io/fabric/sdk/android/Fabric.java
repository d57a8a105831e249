/* Stand-in for Fabric: it only logs the kits it is started with. */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        Log.d("Fabric", "kits " + Arrays.toString(kits));
        return new Fabric();
    }
}

/* Stand-in for Fabric: it only records the kits it is started with. */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {
    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        Log.d("Fabric", "kits " + Arrays.toString(kits));
        return new Fabric(kits);
    }
}

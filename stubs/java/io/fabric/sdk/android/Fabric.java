// Stand-in for Fabric (crash reporting SDK, a service not rebuilt here): starts no kit.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}

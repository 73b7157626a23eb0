// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): no ad is ever filled.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class NativeExpressAdView extends View {
    public NativeExpressAdView(Context context) {
        super(context);
    }
}

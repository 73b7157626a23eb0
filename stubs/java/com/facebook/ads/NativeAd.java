// Stand-in for Facebook Audience Network (an ad service, not rebuilt here): no ad is ever filled.
package com.facebook.ads;

import android.content.Context;

public class NativeAd extends NativeAdBase {
    public NativeAd(Context context, String placementId) {
        super(placementId);
    }
}

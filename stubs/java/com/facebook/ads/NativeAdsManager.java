// Stand-in for Facebook Audience Network (an ad service, not rebuilt here): no ad is ever filled.
package com.facebook.ads;

import android.content.Context;

public class NativeAdsManager {
    private Listener listener;

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        if (listener != null) {
            listener.onAdError(AdError.NO_FILL);
        }
    }

    public NativeAd nextNativeAd() {
        return null;
    }
}

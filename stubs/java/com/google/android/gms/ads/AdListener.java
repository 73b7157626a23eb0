// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): no ad is ever filled.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

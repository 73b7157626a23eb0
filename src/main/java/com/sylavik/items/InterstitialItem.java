package com.sylavik.items;

import com.google.android.gms.ads.NativeExpressAdView;
import com.sylavik.wallzyPro.model.ListItem;

/**
 * An ad placed among the entries of a list.
 */
public class InterstitialItem implements ListItem {
    public final NativeExpressAdView adView;

    public InterstitialItem(NativeExpressAdView adView) {
        this.adView = adView;
    }
}

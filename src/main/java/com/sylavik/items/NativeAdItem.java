package com.sylavik.items;

import com.facebook.ads.NativeAd;
import com.sylavik.wallzyPro.model.ListItem;

/**
 * An ad placed among the entries of a list.
 */
public class NativeAdItem implements ListItem {
    public final NativeAd nativeAd;

    public NativeAdItem(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}

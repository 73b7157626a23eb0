package com.sylavik.items;

import com.google.android.gms.ads.AdView;
import com.sylavik.wallzyPro.model.ListItem;

/**
 * An ad placed among the entries of a list.
 */
public class AdViewItem implements ListItem {
    public final AdView adView;

    public AdViewItem(AdView adView) {
        this.adView = adView;
    }
}

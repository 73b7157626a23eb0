package com.sylavik.wallzyPro;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.d_2;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sylavik.items.AdViewItem;
import com.sylavik.items.InterstitialItem;
import com.sylavik.items.Item;
import com.sylavik.items.NativeAdItem;
import com.sylavik.wallzyPro.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

class AdManager {

    private static int admobBannerType = 1;
    private static int admobNativeType = 2;
    private static int appnextType = 3;
    private static int facebookType = 0;
    Logger logger;
    private static AdManager instance;
    private com.google.android.gms.ads.h loadedInterstitial, loadingInterstitial;
    private int interstitialCount = 0;
    private FirebaseRemoteConfig remoteConfig;
    private Preferences preferences;
    private LinkedList<NativeAd> nativeAds = new LinkedList<>();
    private ArrayList<Ad> pendingAds = new ArrayList<>();

    private boolean adsOnToday = true;
    private boolean adsDisabled = false;
    private int actionCount = 0;

    void incrementActionCount() {
        actionCount++;
    }

    private HashMap<Integer, Integer> typeCounts = new HashMap<>();
    private HashMap<Integer, Integer> typePercentages = new HashMap<>();

    public static synchronized AdManager getInstance(Context context) {
        if (AdManager.instance == null) {
            instance = new AdManager();

            instance.remoteConfig = FirebaseRemoteConfig.getInstance();
            instance.remoteConfig.a(R.xml.config);

            instance.remoteConfig.a(0L).a((com.google.android.gms.tasks.c_2<Void>) task -> AdManager.onConfigFetched(task));

            instance.logger = Logger.getInstance(context);
            instance.preferences = Preferences.getInstance();
            instance.updateAdsOffState();

            if (WallzyApplication.isAdsEnabled()) {
                instance.adsDisabled = true;
            } else {
                instance.adsDisabled = false;
            }

            boolean isFirstUse = instance.preferences.getBoolean("isFirstUse", true);

            if (isFirstUse) {
                instance.adsDisabled = true;
                instance.preferences.putBoolean("isFirstUse", false);
            }

            instance.typeCounts.put(AdManager.facebookType, 1);
            instance.typeCounts.put(AdManager.admobBannerType, 1);
            instance.typeCounts.put(AdManager.admobNativeType, 1);
            instance.typeCounts.put(AdManager.appnextType, 1);

            com.google.android.gms.ads.i.a(context, "");

            AdSettings.addTestDevice("");
        }

        return instance;
    }

    private static void onConfigFetched(com.google.android.gms.tasks.g<Void> task) {
        if (task.b()) {
            AdManager.instance.remoteConfig.b();
        }
    }

    private void updateAdsOffState() {
        try {
            if (!this.preferences.contains("adsOffDate") || !this.preferences.contains("adsOffDays")) {
                Logger.log("AdManager : adsOff data not found ads will be shown");
                this.adsOnToday = true;
                return;
            }

            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
            Date date = new Date();
            String adsOffDateString = this.preferences.getString("adsOffDate", dateFormat.format(date));
            String todaysDateString = dateFormat.format(date);

            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
            Date adsOffDate = sdf.parse(adsOffDateString);
            Date todaysDate = sdf.parse(todaysDateString);

            long diff = Math.abs(adsOffDate.getTime() - todaysDate.getTime()) / (1000 * 60 * 60 * 24);
            Log.e("HERE", "HERE: " + Long.toString(diff));
            if (diff <= this.preferences.getInt("adsOffDays")) {
                Logger.log("AdManager : adsOffDays are not passed ads will not be shown");

                this.adsOnToday = false;
                return;
            }

        } catch (Exception e) {
            Log.e("DIDN'T WORK", "exception " + e);
        }

        Logger.log("AdManager : out of try showing ads");

        this.adsOnToday = true;
    }

    void loadNativeAds(final int count, Context context) {
        if (this.adsDisabled) {
            return;
        }

        if (this.pendingAds.size() + this.nativeAds.size() >= 3) {
            return;
        }

        if(!this.adsOnToday) {
            Logger.log("AdManager : Not Showing ads today");
            return;
        }

        Logger.log("AdManager : Loading " + count + " Native Ads");

        for (int i = 0; i < count; i++) {
            // Dont load more than 3 ads
            if (this.pendingAds.size() + this.nativeAds.size() >= 3) {
                return;
            }
            NativeAdsManager manager = new NativeAdsManager(context, "", i);
            manager.setListener(new NativeAdsManager.Listener() {
                @Override
                public void onAdsLoaded() {
                    nativeAds.add(manager.nextNativeAd());
                }

                @Override
                public void onAdError(AdError adError) {

                }
            });
            manager.loadAds();
            NativeAd ad = new NativeAd(context, "");
            Logger.log("Placement ID:" + ad.getPlacementId());
            ad.setAdListener(this.nativeAdListener);
            ad.loadAd(NativeAdBase.MediaCacheFlag.ALL);
        }
    }

    private NativeAdListener nativeAdListener = new NativeAdListener() {
        @Override
        public void onMediaDownloaded(Ad ad) {

        }

        @Override
        public void onError(Ad ad, AdError adError) {
            pendingAds.remove(ad);
            Logger.log("AdManager : Error NativeAd (" + adError.getErrorMessage() + ")");
        }

        @Override
        public void onAdLoaded(Ad ad) {
            pendingAds.remove(ad);
            nativeAds.add((NativeAd) ad);
            Logger.log("AdManager : Loaded NativeAd (" + nativeAds.size() + ")");
        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }
    };

    void loadInterstitial(Context context) {
        if (this.adsDisabled) {
            return;
        }

        if (!this.adsOnToday || !this.remoteConfig.c("show_interstitial_ad") || this.interstitialCount >= this.remoteConfig.d("max_interstitial_ad")) {
            Logger.log("AdManager : Interstitial Caching Denied by rules");
            return;
        }

        Logger.log("AdManager : Loading Interstitial Ads");

        if (this.loadedInterstitial != null && this.loadedInterstitial.a()) {
            return;
        }

        com.google.android.gms.ads.h interstitial = new com.google.android.gms.ads.h(context);
        interstitial.a("");

        interstitial.a(this.interstitialListener);

        this.loadingInterstitial = interstitial;

        interstitial.a(new com.google.android.gms.ads.c_2.a_2().b("").a());
    }

    private com.google.android.gms.ads.a_2 interstitialListener = new com.google.android.gms.ads.a_2() {
        @Override
        public void c() {
            super.c();
        }

        @Override
        public void a() {
            loadedInterstitial = loadingInterstitial;
            loadingInterstitial = null;

            Logger.log("AdManager : Loaded interstitial");

            super.a();
        }

        @Override
        public void a(int errorCode) {
            Logger.log("AdManager : Failed Loading interstitial " + errorCode);
            super.a(errorCode);

            loadedInterstitial = null;
            loadingInterstitial = null;
        }
    };

    NativeAd getNativeAd(Context context) {
        if (this.adsDisabled) {
            return null;
        }

        if(!this.adsOnToday) {
            Logger.log("AdManager : Not Showing ads today");
            return null;
        }

        // Fire off a request for more
        this.loadNativeAds(1, context);

        if (nativeAds.size() > 0) {
            Logger.log("AdManager : Native Ad Delivered");
            NativeAd ad = nativeAds.poll();
            return ad;
        }

        Logger.log("AdManager : No Native Ad Available");

        return null;
    }

    private com.google.android.gms.ads.h getInterstitial(Context context) {
        if (!this.adsOnToday || !this.remoteConfig.c("show_interstitial_ad")  || this.interstitialCount >= this.remoteConfig.d("max_interstitial_ad")) {
            Logger.log("AdManager : Interstitial Denied");
            return null;
        }

        this.loadInterstitial(context);

        if (this.loadedInterstitial != null && this.loadedInterstitial.a()) {
            Logger.log("AdManager : Interstitial Delivered");
            return this.loadedInterstitial;
        }

        Logger.log("AdManager : No Interstitial Available");

        return null;
    }

    Item getAd(Context context) {
        if (adsDisabled) {
            return null;
        }

        int adType = this.pickAdType();

        if (adType == AdManager.admobBannerType) {
            com.google.android.gms.ads.e adViewShortWallpaper = new com.google.android.gms.ads.e(context);
            adViewShortWallpaper.setAdUnitId("");
            adViewShortWallpaper.setAdSize(d_2.e);
            adViewShortWallpaper.a(new com.google.android.gms.ads.c_2.a_2().a());
            return new AdViewItem(adViewShortWallpaper);
        } else if (adType == AdManager.admobNativeType) {
            return new InterstitialItem(new com.google.android.gms.ads.j(context));
        } else if (adType == AdManager.facebookType) {
            NativeAd nativeAd = this.getNativeAd(context);
            if (nativeAd != null) {
                return new NativeAdItem(nativeAd);
            }
        }

        return null;
    }

    private void updatePercentages() {
        this.typePercentages.put(AdManager.facebookType, (int) this.remoteConfig.d("facebookPercentage"));
        this.typePercentages.put(AdManager.admobBannerType, (int) this.remoteConfig.d("admobBannerPercentage"));
        this.typePercentages.put(AdManager.admobNativeType, (int) this.remoteConfig.d("admobNativePercentage"));
        this.typePercentages.put(AdManager.appnextType, (int) this.remoteConfig.d("appnextPercentage"));
    }

    // Picks the first ad type whose share of served ads is below its configured percentage
    private int pickAdType() {
        this.updatePercentages();

        int lastBestType = AdManager.facebookType;

        for (int type : this.typeCounts.keySet()) {
            int count = this.typeCounts.get(type);
            int totalADs = 0;

            for (int type2 : this.typeCounts.keySet()) {
                totalADs += this.typeCounts.get(type2);
            }

            float typeRatio = (float) count / totalADs * 100;

            if (typeRatio < this.typePercentages.get(type)) {
                Logger.log("ADSERVERD : " + type + " " + count + " " + totalADs + " " + typeRatio + " " + this.typePercentages.get(type));
                this.typeCounts.put(type, count + 1);
                return type;
            }
        }

        this.typeCounts.put(lastBestType, 1);
        return lastBestType;
    }

    void showInterstitialThen(AdCallback callback, Context context) {
        if (this.adsDisabled || this.loadedInterstitial == null || !this.loadedInterstitial.a()) {
            callback.run();
            return;
        }

        if (this.actionCount <= this.remoteConfig.d("actions_before_intersterial")) {
            callback.run();
            return;
        }

        com.google.android.gms.ads.h interstitial = this.getInterstitial(context);

        if (interstitial == null || !interstitial.a()) {
            callback.run();
            return;
        }

        this.actionCount = 0;
        interstitial.b();
        loadedInterstitial = null;
        loadingInterstitial = null;
        this.loadInterstitial(context);
        this.interstitialCount += 1;
        interstitial.a(new com.google.android.gms.ads.a_2() {
            @Override
            public void c() {
                super.c();
                callback.run();
            }
        });
    }

    interface AdCallback {
        void run();
    }
}

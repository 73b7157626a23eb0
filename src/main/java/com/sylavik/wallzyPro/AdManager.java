/*
 * Singleton that decides whether and which ads to show, and keeps a small cache of them.
 * getInstance builds the single instance. It fetches remote config for rules and percentages, and
 * uses stored preferences to work out whether ads are off today and whether this is the first use.
 * Native Facebook ads are preloaded into a queue capped at three, and interstitials are preloaded
 * one at a time through a loading/loaded pair of fields. getAd picks a format for each list slot
 * by comparing served counts against configured percentages. showInterstitialThen holds a callback
 * behind an interstitial once enough user actions have been counted.
 */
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sylavik.items.AdViewItem;
import com.sylavik.items.InterstitialItem;
import com.sylavik.items.NativeAdItem;
import com.sylavik.wallzyPro.model.ListItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

class AdManager {

    /**
     * Keys for the ad formats in typeCounts and typePercentages; pickAdType returns one of these.
     */
    private static int admobBannerType = 1;
    private static int admobNativeType = 2;
    private static int appnextType = 3;
    private static int facebookType = 0;
    Analytics logger;
    private static AdManager instance;
    /**
     * An interstitial moves from loadingInterstitial to loadedInterstitial when it finishes
     * loading; both are cleared on failure or when one is shown.
     */
    private InterstitialAd loadedInterstitial, loadingInterstitial;
    /**
     * Interstitials shown by this instance, compared against max_interstitial_ad.
     */
    private int interstitialCount = 0;
    private FirebaseRemoteConfig remoteConfig;
    private PreferenceStore preferences;
    /**
     * Ready native ads, served oldest first by getNativeAd.
     */
    private LinkedList<NativeAd> nativeAds = new LinkedList<>();
    /**
     * Native ads still loading; counted together with nativeAds against the cap of three.
     */
    private ArrayList<Ad> pendingAds = new ArrayList<>();

    /**
     * False when the stored ads-off period still covers today.
     */
    private boolean adsOnToday = true;
    private boolean adsDisabled = false;
    /**
     * User actions since the last interstitial; showInterstitialThen needs this above
     * actions_before_intersterial.
     */
    private int actionCount = 0;

    void incrementActionCount() {
        actionCount++;
    }

    /**
     * Served counts per type, seeded at 1 so the total in pickAdType is never zero.
     */
    private HashMap<Integer, Integer> typeCounts = new HashMap<>();
    private HashMap<Integer, Integer> typePercentages = new HashMap<>();

    /**
     * Synchronized so concurrent first calls build one instance. Setup order matters: preferences
     * must be assigned before updateAdsOffState reads them.
     */
    public static synchronized AdManager getInstance(Context context) {
        if (AdManager.instance == null) {
            instance = new AdManager();

            instance.remoteConfig = FirebaseRemoteConfig.getInstance();
            instance.remoteConfig.setDefaults(R.xml.config);

            // A zero cache expiration fetches fresh values each time the singleton is built; they
            // take effect only after onConfigFetched activates them, and until then the defaults
            // or earlier activated values apply.
            instance.remoteConfig.fetch(0L).addOnCompleteListener(task -> AdManager.onConfigFetched(task));

            instance.logger = Analytics.getInstance(context);
            instance.preferences = PreferenceStore.getInstance();
            instance.updateAdsOffState();

            if (WallzyApplication.isAdsDisabled()) {
                instance.adsDisabled = true;
            } else {
                instance.adsDisabled = false;
            }

            // On first launch ads stay off for the whole life of this singleton, and the stored
            // flag lets later launches follow the global setting.
            boolean isFirstUse = instance.preferences.getBoolean("isFirstUse", true);

            if (isFirstUse) {
                instance.adsDisabled = true;
                instance.preferences.putBoolean("isFirstUse", false);
            }

            instance.typeCounts.put(AdManager.facebookType, 1);
            instance.typeCounts.put(AdManager.admobBannerType, 1);
            instance.typeCounts.put(AdManager.admobNativeType, 1);
            instance.typeCounts.put(AdManager.appnextType, 1);

            MobileAds.initialize(context, "");

            AdSettings.addTestDevice("");
        }

        return instance;
    }

    private static void onConfigFetched(Task<Void> task) {
        if (task.isSuccessful()) {
            AdManager.instance.remoteConfig.activateFetched();
        }
    }

    /**
     * Sets adsOnToday from the stored adsOffDate and adsOffDays. Both dates are formatted and
     * parsed back, so the time of day drops out and diff counts whole days. The absolute value
     * makes a future off date count the same as a past one. For example, an off date of 03/01 with
     * today 03/04 gives 3, and with adsOffDays 5 ads stay off. Missing keys or any exception leave
     * ads on.
     */
    private void updateAdsOffState() {
        try {
            if (!this.preferences.contains("adsOffDate") || !this.preferences.contains("adsOffDays")) {
                Analytics.log("AdManager : adsOff data not found ads will be shown");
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
                Analytics.log("AdManager : adsOffDays are not passed ads will not be shown");

                this.adsOnToday = false;
                return;
            }

        } catch (Exception e) {
            Log.e("DIDN'T WORK", "exception " + e);
        }

        Analytics.log("AdManager : out of try showing ads");

        this.adsOnToday = true;
    }

    /**
     * Starts up to count native ad loads, doing nothing when ads are disabled or off today. The
     * cap is rechecked on each pass because every pass adds a pending ad. With one pending and one
     * ready, count 3 starts only one load before the cap of three is reached.
     */
    void loadNativeAds(final int count, Context context) {
        if (this.adsDisabled) {
            return;
        }

        if (this.pendingAds.size() + this.nativeAds.size() >= 3) {
            return;
        }

        if(!this.adsOnToday) {
            Analytics.log("AdManager : Not Showing ads today");
            return;
        }

        Analytics.log("AdManager : Loading " + count + " Native Ads");

        for (int i = 0; i < count; i++) {
            // Dont load more than 3 ads
            if (this.pendingAds.size() + this.nativeAds.size() >= 3) {
                return;
            }
            NativeAdsManager manager = new NativeAdsManager(context, "", i);
            manager.setListener(new NativeAdsManager.Listener() {
                @Override
                public void onAdsLoaded() {
                    // Ads delivered through the manager go straight into the ready queue without
                    // passing through pendingAds.
                    nativeAds.add(manager.nextNativeAd());
                }

                @Override
                public void onAdError(AdError adError) {

                }
            });
            manager.loadAds();
            NativeAd ad = new NativeAd(context, "");
            Analytics.log("Placement ID:" + ad.getPlacementId());
            ad.setAdListener(this.nativeAdListener);
            // Added to pending before loadAd so the cap counts it while it loads.
            this.pendingAds.add(ad);
            ad.loadAd(NativeAdBase.MediaCacheFlag.ALL);
        }
    }

    /**
     * Moves each native ad out of pendingAds when it finishes: into the ready queue on success,
     * dropped on error. Either way it frees room under the cap.
     */
    private NativeAdListener nativeAdListener = new NativeAdListener() {
        @Override
        public void onMediaDownloaded(Ad ad) {

        }

        @Override
        public void onError(Ad ad, AdError adError) {
            pendingAds.remove(ad);
            Analytics.log("AdManager : Error NativeAd (" + adError.getErrorMessage() + ")");
        }

        @Override
        public void onAdLoaded(Ad ad) {
            pendingAds.remove(ad);
            nativeAds.add((NativeAd) ad);
            Analytics.log("AdManager : Loaded NativeAd (" + nativeAds.size() + ")");
        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }
    };

    /**
     * Preloads one interstitial only if the remote flag, the max_interstitial_ad cap and the
     * ads-off day all allow it and none is ready yet.
     */
    void loadInterstitial(Context context) {
        if (this.adsDisabled) {
            return;
        }

        if (!this.adsOnToday || !this.remoteConfig.getBoolean("show_interstitial_ad") || this.interstitialCount >= this.remoteConfig.getLong("max_interstitial_ad")) {
            Analytics.log("AdManager : Interstitial Caching Denied by rules");
            return;
        }

        Analytics.log("AdManager : Loading Interstitial Ads");

        if (this.loadedInterstitial != null && this.loadedInterstitial.isLoaded()) {
            return;
        }

        InterstitialAd interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId("");

        interstitial.setAdListener(this.interstitialListener);

        // Kept as loadingInterstitial until the listener promotes it.
        this.loadingInterstitial = interstitial;

        interstitial.loadAd(new AdRequest.Builder().addTestDevice("").build());
    }

    private AdListener interstitialListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
        }

        @Override
        public void onAdLoaded() {
            // Promotes the finished ad so getInterstitial and showInterstitialThen can find it.
            loadedInterstitial = loadingInterstitial;
            loadingInterstitial = null;

            Analytics.log("AdManager : Loaded interstitial");

            super.onAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Analytics.log("AdManager : Failed Loading interstitial " + errorCode);
            super.onAdFailedToLoad(errorCode);

            loadedInterstitial = null;
            loadingInterstitial = null;
        }
    };

    /**
     * Returns the oldest ready native ad or null. A refill of one is requested before polling, so
     * the cap still counts the ad about to be handed out; with three ready, no refill starts and
     * two remain afterwards.
     */
    NativeAd getNativeAd(Context context) {
        if (this.adsDisabled) {
            return null;
        }

        if(!this.adsOnToday) {
            Analytics.log("AdManager : Not Showing ads today");
            return null;
        }

        // Fire off a request for more
        this.loadNativeAds(1, context);

        if (nativeAds.size() > 0) {
            Analytics.log("AdManager : Native Ad Delivered");
            NativeAd ad = nativeAds.poll();
            return ad;
        }

        Analytics.log("AdManager : No Native Ad Available");

        return null;
    }

    /**
     * Applies the same rules as loadInterstitial, asks for a preload, and returns the interstitial
     * only if it has already finished loading.
     */
    private InterstitialAd getInterstitial(Context context) {
        if (!this.adsOnToday || !this.remoteConfig.getBoolean("show_interstitial_ad")  || this.interstitialCount >= this.remoteConfig.getLong("max_interstitial_ad")) {
            Analytics.log("AdManager : Interstitial Denied");
            return null;
        }

        this.loadInterstitial(context);

        if (this.loadedInterstitial != null && this.loadedInterstitial.isLoaded()) {
            Analytics.log("AdManager : Interstitial Delivered");
            return this.loadedInterstitial;
        }

        Analytics.log("AdManager : No Interstitial Available");

        return null;
    }

    /**
     * Builds the list item for one ad slot from the picked type: a medium-rectangle banner that
     * starts loading at once, a native express view, or a queued Facebook native ad. The appnext
     * type, or a Facebook pick with an empty queue, yields null after pickAdType has already
     * counted it.
     */
    ListItem getAd(Context context) {
        if (adsDisabled) {
            return null;
        }

        int adType = this.pickAdType();

        if (adType == AdManager.admobBannerType) {
            AdView adViewShortWallpaper = new AdView(context);
            adViewShortWallpaper.setAdUnitId("");
            adViewShortWallpaper.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adViewShortWallpaper.loadAd(new AdRequest.Builder().build());
            return new AdViewItem(adViewShortWallpaper);
        } else if (adType == AdManager.admobNativeType) {
            return new InterstitialItem(new NativeExpressAdView(context));
        } else if (adType == AdManager.facebookType) {
            NativeAd nativeAd = this.getNativeAd(context);
            if (nativeAd != null) {
                return new NativeAdItem(nativeAd);
            }
        }

        return null;
    }

    /**
     * Reloads each type's target share, in percent, from remote config on every pick.
     */
    private void updatePercentages() {
        this.typePercentages.put(AdManager.facebookType, (int) this.remoteConfig.getLong("facebookPercentage"));
        this.typePercentages.put(AdManager.admobBannerType, (int) this.remoteConfig.getLong("admobBannerPercentage"));
        this.typePercentages.put(AdManager.admobNativeType, (int) this.remoteConfig.getLong("admobNativePercentage"));
        this.typePercentages.put(AdManager.appnextType, (int) this.remoteConfig.getLong("appnextPercentage"));
    }

    // Picks the first ad type whose share of served ads is below its configured percentage
    private int pickAdType() {
        this.updatePercentages();

        int lastBestType = AdManager.facebookType;

        for (int type : this.typeCounts.keySet()) {
            int count = this.typeCounts.get(type);
            int totalADs = 0;

            for (int eachType : this.typeCounts.keySet()) {
                totalADs += this.typeCounts.get(eachType);
            }

            // Example: with all counts at 1 the total is 4 and each ratio is 25. A type configured
            // at 40 is picked and its count goes to 2. Its ratio is then 2 / 5 × 100 = 40, no
            // longer below 40, so a later pick moves on to another type.
            float typeRatio = (float) count / totalADs * 100;

            if (typeRatio < this.typePercentages.get(type)) {
                Analytics.log("ADSERVERD : " + type + " " + count + " " + totalADs + " " + typeRatio + " " + this.typePercentages.get(type));
                this.typeCounts.put(type, count + 1);
                return type;
            }
        }

        // When no type is under its share, the Facebook count restarts at 1 and Facebook is
        // returned; the other counts are kept.
        this.typeCounts.put(lastBestType, 1);
        return lastBestType;
    }

    /**
     * Runs callback at once unless ads are on, an interstitial is loaded and actionCount exceeds
     * actions_before_intersterial. With a threshold of 3, the fourth counted action is the first
     * that can show one. When an ad is shown, callback waits until it closes.
     */
    void showInterstitialThen(AdCallback callback, Context context) {
        if (this.adsDisabled || this.loadedInterstitial == null || !this.loadedInterstitial.isLoaded()) {
            callback.run();
            return;
        }

        if (this.actionCount <= this.remoteConfig.getLong("actions_before_intersterial")) {
            callback.run();
            return;
        }

        InterstitialAd interstitial = this.getInterstitial(context);

        if (interstitial == null || !interstitial.isLoaded()) {
            callback.run();
            return;
        }

        // References are cleared before loadInterstitial so its already-loaded check does not
        // block the next preload.
        this.actionCount = 0;
        interstitial.show();
        loadedInterstitial = null;
        loadingInterstitial = null;
        this.loadInterstitial(context);
        this.interstitialCount += 1;
        // Replacing the listener makes this shown ad's close event run the callback.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                callback.run();
            }
        });
    }

    interface AdCallback {
        void run();
    }
}

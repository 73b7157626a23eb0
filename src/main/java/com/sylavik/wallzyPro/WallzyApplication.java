/*
 * Sets up app-wide services when the process starts: multidex, Crashlytics, and Fresco's image
 * pipeline over an OkHttp client that adds a User-Agent header to each request. It also keeps two
 * pieces of process-wide state in static fields, the application context and the current
 * wallpaper. Static helpers offer build flags and dp-to-pixel conversion.
 */
package com.sylavik.wallzyPro;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.imagepipeline.listener.RequestLoggingListener;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import io.fabric.sdk.android.Fabric;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WallzyApplication extends Application {
    /**
     * Set in onCreate. Static helpers that read it, such as the one-argument convertDpToPx, work
     * only after that.
     */
    private static Context appContext;

    private static Wallpaper currentWallpaper;

    public static void setCurrentWallpaper(Wallpaper currentWallpaper) {
        WallzyApplication.currentWallpaper = currentWallpaper;
    }

    public static Wallpaper getCurrentWallpaper() {
        return currentWallpaper;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed in attachBaseContext, so secondary dex files are loaded before
        // onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        appContext = getApplicationContext();

        Set<RequestListener> requestListeners = new HashSet<>();
        // Fresco logs each image request through RequestLoggingListener.
        requestListeners.add(new RequestLoggingListener());

        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();

        // Sends a fixed User-Agent header with every request.
        okHttpClientBuilder.addInterceptor(new Interceptor() {
            String userAgent = "Wallzy ( 1.7.5 )";

            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                Request requestWithUserAgent = originalRequest.newBuilder()
                        .header("User-Agent", userAgent)
                        .build();
                return chain.proceed(requestWithUserAgent);
            }
        });

        // Fresco fetches images through the OkHttp client built above, so its requests carry the
        // User-Agent header.
        ImagePipelineConfig config = OkHttpImagePipelineConfigFactory.newBuilder(appContext, okHttpClientBuilder.build())
                .setRequestListeners(requestListeners)
                .build();
        Fresco.initialize(appContext, config);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static boolean isDebug() {
        return true;
    }

    /**
     * Derived by negation, so the pair can never disagree. isAdsDisabled works the same way.
     */
    public static boolean isRelease() {
        return !isDebug();
    }

    public static boolean isAdsEnabled() {
        return true;
    }

    public static boolean isAdsDisabled() {
        return !isAdsEnabled();
    }

    public static float convertDpToPx(float dp, Context context) {
        // Scales by densityDpi over the 160 dpi baseline: 1 dp at 480 dpi gives 1 * 480 / 160 = 3
        // px. The result is a float, so callers that cast it to int truncate it.
        float px = dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
        return px;
    }

    public static float convertDpToPx(float dp) {
        float px = dp * (appContext.getResources().getDisplayMetrics().densityDpi / 160f);
        return px;
    }
}

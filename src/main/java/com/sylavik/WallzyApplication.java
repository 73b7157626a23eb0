/*
 * Process-wide setup and shared static helpers. onCreate installs multidex, starts crash reporting
 * and stores the application context. It then builds one OkHttp client restricted to TLS 1.2 and
 * 1.3 with a fixed cipher list and a User-Agent header, and hands that client to Fresco for image
 * loading. It also registers the job creator that maps tags to background jobs. The static
 * context, downloader and parser config are globals, so getAppContext and the one-argument dpToPx
 * only work after onCreate has run.
 */
package com.sylavik;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import java.io.IOException;
import java.util.Collections;

import io.fabric.sdk.android.Fabric;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;

public class WallzyApplication extends MultiDexApplication {

    public static com.liulishuo.okdownload.core.b.b_2 downloader;
    private static Context appContext;
    /**
     * Parser config shared through setConfig and getConfig; it stays null until setConfig is
     * called.
     */
    private static WallpaperParser config;

    public static void setConfig(WallpaperParser config) {
        WallzyApplication.config = config;
    }

    public static WallpaperParser getConfig() {
        return config;
    }

    /**
     * Hard-wired to true, so isAdsDisabled always reports false.
     */
    public static boolean isAdsEnabled() {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        Fabric.with(this, new Crashlytics(), new Answers());

        appContext = getApplicationContext();

        downloader = new com.liulishuo.okdownload.core.b.b_2();

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        // This is the client's only connection spec, so a connection must negotiate TLS 1.2 or 1.3
        // with one of these suites.
        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
                .cipherSuites(
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_RC4_128_SHA,
                        CipherSuite.TLS_ECDHE_RSA_WITH_RC4_128_SHA,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA
                )
                .build();

        // Replacing the default list with this single spec also leaves out the cleartext spec, so
        // plain HTTP requests fail with this client.
        clientBuilder.connectionSpecs(Collections.singletonList(spec));

        clientBuilder.addInterceptor(new Interceptor() {
            String userAgent = "Wallzy ( 1.8.5 )";

            @NonNull
            @Override
            public Response intercept(@NonNull Chain chain) throws IOException {
                // header() replaces any User-Agent the caller set, so every request through this
                // client carries this value.
                Request newRequest = chain.request().newBuilder()
                        .header("User-Agent", userAgent)
                        .build();
                return chain.proceed(newRequest);
            }
        });

        OkHttpClient client = clientBuilder.build();

        // Fresco fetches images over this client, so image requests follow the same TLS rules and
        // header.
        ImagePipelineConfig config = OkHttpImagePipelineConfigFactory.newBuilder(appContext, client).build();

        Fresco.initialize(appContext, config);
        b.a.a.a.a_2.a(this);

        // The job manager builds jobs through AppJobCreator whenever it asks for a tag.
        JobManager.create(getApplicationContext()).addJobCreator(new AppJobCreator());
    }

    public static Context getAppContext() {
        return appContext;
    }

    // Maps job tags to their job implementations
    class AppJobCreator implements JobCreator {

        @Override
        @Nullable
        public Job create(@NonNull String tag) {
            // Unknown tags return null rather than a job.
            switch (tag) {
                case "job_image_download":
                    return new ImageDownloadJob();
                case "job_meowth":
                    return new MeowthJob();
                case "job_meowth_request":
                    return new MeowthRequestJob();
                default:
                    return null;
            }
        }
    }

    public static boolean isAdsDisabled() {
        return !isAdsEnabled();
    }

    public static float dpToPx(float dp, Context context){
        // Scales by densityDpi over the 160 dpi baseline; at 480 dpi, 8 dp becomes 8 × 3 = 24 px.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Same conversion using the stored application context, so it must not be called before
     * onCreate sets that context.
     */
    public static float dpToPx(float dp){
        return dp * ((float) appContext.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}

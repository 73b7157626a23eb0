package com.sylavik.wallzyPro;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A call to the app's web API: GET of a path, or POST of a form body to it. The request runs off
 * the main thread and its callback on the main thread.
 */
public class ApiRequest {
    /**
     * The setting that holds the API's base URL.
     */
    public static final String KEY_BASE_URL = "apiBaseUrl";
    private static OkHttpClient client;

    private final String path, body;
    private final ApiCallback callback;
    private boolean useCache = false;
    private Request request;

    public interface ApiCallback {
        void onSuccess(JSONObject json);

        /**
         * Called on a failed status, a body that is not a JSON object (with that response), or when no response arrived (with null).
         */
        default void onError(Response response) {
        }
    }

    public ApiRequest(String path, ApiCallback callback) {
        this(path, null, callback);
    }

    public ApiRequest(String path, String body, ApiCallback callback) {
        this.path = path;
        this.body = body;
        this.callback = callback;
    }

    public static String getBaseUrl() {
        return PreferenceStore.getInstance().getString(KEY_BASE_URL, "http://images.example");
    }

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            File cacheDir = new File(WallzyApplication.getAppContext().getCacheDir(), "api");
            client = new OkHttpClient.Builder().cache(new Cache(cacheDir, 10 * 1024 * 1024)).build();
        }
        return client;
    }

    /**
     * Lets a cached response answer instead of the network.
     */
    public ApiRequest withCache() {
        useCache = true;
        return this;
    }

    public ApiRequest build() {
        Request.Builder builder = new Request.Builder().url(getBaseUrl() + path)
                .cacheControl(useCache ? new CacheControl.Builder().build() : CacheControl.FORCE_NETWORK);
        if (body != null) {
            builder.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), body));
        }
        request = builder.build();
        return this;
    }

    public void execute() {
        if (request == null) {
            build();
        }
        final Handler mainThread = new Handler(Looper.getMainLooper());
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Analytics.log("ApiRequest : " + path + " failed " + e);
                mainThread.post(() -> callback.onError(null));
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json = null;
                try {
                    if (response.isSuccessful()) {
                        json = new JSONObject(response.body().string());
                    }
                } catch (Exception e) {
                    Analytics.log("ApiRequest : " + path + " unreadable " + e);
                } finally {
                    response.close();
                }
                final JSONObject result = json;
                mainThread.post(() -> {
                    if (result != null) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(response);
                    }
                });
            }
        });
    }
}

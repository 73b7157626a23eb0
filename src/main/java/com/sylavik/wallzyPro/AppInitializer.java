package com.sylavik.wallzyPro;

import android.content.Context;

import org.json.JSONObject;

/**
 * Loads what the app needs from the web API at start-up: the current survey.
 */
public class AppInitializer {
    private static AppInitializer instance;
    private Survey survey;

    public static synchronized AppInitializer getInstance(Context context) {
        if (instance == null) {
            instance = new AppInitializer();
        }
        return instance;
    }

    public static void initialize(Context context) {
        final AppInitializer initializer = getInstance(context);
        new ApiRequest("/getSurvey.php", new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                initializer.survey = Survey.parse(json);
            }
        }).execute();
    }

    /**
     * The current survey, or null when there is none or it was answered.
     */
    public Survey getSurvey() {
        return survey == null || survey.isAnswered() ? null : survey;
    }
}

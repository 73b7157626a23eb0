/*
 * Builds a daily wallpaper notification from a push message when the message carries a "dailyWall"
 * key and the user's "get_notifications" setting is on (absent counts as on). The wallpaper JSON
 * comes from the message itself for the main feed, or from the server for any other subscribed
 * feed. Its image is saved into the cache directory, then shown in a big-picture notification with
 * view, set and customize actions. The two download helpers share the retryCount field;
 * downloadFile resets it to zero before looping, while downloadData only increments it. Any
 * exception in the flow is logged to Crashlytics and printed.
 */
package com.sylavik.wallzyPro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FirebaseMessagingReceiver extends FirebaseMessagingService {

    /**
     * Log tag passed to Analytics.log for each message in this file.
     */
    static String tag = "MessageingReceiver";
    /**
     * Attempt counter shared by downloadData and downloadFile; only downloadFile resets it.
     */
    int retryCount = 0;
    /**
     * Wallpaper parsed from the current message, read when the notification and its intents are
     * built.
     */
    Wallpaper wallpaper;
    Analytics analytics;

    @Override
    public void onMessageReceived (RemoteMessage remoteMessage) {
        try {
            // Obtains the PreferenceStore singleton before anything else so that later getString
            // calls on it have an instance.
            PreferenceStore.getInstance();
            System.out.println("Notification Received");
            analytics = Analytics.getInstance(getApplicationContext());
            Bundle analyticsBundle = new Bundle();
            analytics.logEvent(Analytics.NOTIFICATION_RECEIVED, analyticsBundle);

            // Only data payloads are handled; a message with no data entries just logs the receipt
            // event.
            if (remoteMessage.getData().size() > 0) {
                Map<String, String> messageData = remoteMessage.getData();

                 //Check for Messages
                 if (messageData.containsKey("dailyWall")) {
                     if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("get_notifications", true)) {
                         // Defaults are set before fetching, so reads return the values from
                         // R.xml.config until fetched values are activated.
                         final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
                         remoteConfig.setDefaults(R.xml.config);
                         // The fetch runs asynchronously, so activated values only affect later
                         // reads, not the feed chosen just below.
                         remoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
                             @Override
                             public void onComplete(@NonNull Task<Void> task) {
                                 if (task.isSuccessful()) {
                                     Analytics.log("RemoteConfig : Data Loaded From Server");
                                     remoteConfig.activateFetched();
                                 }
                             }
                         });


                         // Feed name falls back to "mainFeed" when the user has not chosen one.
                         String feed = PreferenceStore.getInstance().getString("dailyWallFeed", "mainFeed");
                         Analytics.log(tag, "Subscribed Feed : " + feed);

                         // Ad loading is posted to the main looper because onMessageReceived is
                         // called on a background thread.
                         Handler mainThread = new Handler(Looper.getMainLooper());

                         mainThread.post(new Runnable() {
                             @Override
                             public void run() {

                                 AdManager.getInstance(getApplicationContext())
                                         .loadNativeAds(1, getApplicationContext());

                             }
                         });

                         String wallJson = null;
                         // Example: feed "mainFeed" with a "mainFeedWall" entry uses that JSON
                         // directly; feed "nature" requests "/getDailyData.php?feed=nature" from
                         // the API base URL, and that call may return null after its retries.
                         if (feed.equals("mainFeed") && messageData.containsKey("mainFeedWall")) {
                             wallJson = messageData.get("mainFeedWall");
                         } else {
                             wallJson = downloadData("/getDailyData.php?feed=" + feed);
                         }
                         wallpaper = Wallpaper.parse(wallJson);
                         Analytics.log(tag, "Wallpaper Received id="+wallpaper.id);

                         // The conditions short-circuit in order, so the image is downloaded only
                         // when the JSON is present, it parsed, and the cache path stays inside
                         // the cache directory.
                         if (wallJson != null && wallpaper != null
                                 && isInsideFolder(getApplicationContext().getCacheDir(), new File(getApplicationContext().getCacheDir() + "/" + wallpaper.fileName))
                                 && downloadFile(wallpaper.imageUrl, getApplicationContext().getCacheDir() + "/" + wallpaper.fileName)) {

                             Bundle bundle = new Bundle();
                             bundle.putString("id", wallpaper.id);
                             analytics.logEvent(Analytics.WALLPAPER_RECEIVED, bundle);

                             // Decodes the file just written (or already cached) so the
                             // big-picture style can display it.
                             Bitmap bitmap = BitmapFactory.decodeFile(getApplicationContext().getCacheDir() + "/" + wallpaper.fileName);


                             //Build Notification
                             NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());

                             NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle();
                             bigPicture.bigPicture(bitmap);
                             bigPicture.setBigContentTitle(getString(R.string.daily_wallpaper_notification_title));
                             mBuilder.setStyle(bigPicture);

                             mBuilder.setAutoCancel(true);
                             mBuilder.setPriority(Notification.PRIORITY_HIGH);

                             mBuilder.setContentTitle(getString(R.string.daily_wallpaper_notification_title));

                             mBuilder.setSmallIcon(R.drawable.ic_logo_white);
                             mBuilder.setDefaults(Notification.DEFAULT_ALL);

                             Intent viewIntent = new Intent(FirebaseMessagingReceiver.this, WallpaperActivity.class);
                             viewIntent.putExtra("json", wallpaper.toJson().toString());
                             // Request codes 0, 1 and 2 keep the three pending intents distinct;
                             // FLAG_CANCEL_CURRENT replaces any earlier view intent and its JSON
                             // extra.
                             PendingIntent viewPendingIntent = PendingIntent.getActivity(this, 0, viewIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                             Intent setWallpaperIntent = new Intent(FirebaseMessagingReceiver.this, SetWallpaper.class);
                             setWallpaperIntent.putExtra("filePath", getApplicationContext().getCacheDir() + "/" + wallpaper.fileName);
                             setWallpaperIntent.putExtra("wallpaper", wallpaper.toJson().toString());
                             // SetWallpaper is started as a broadcast receiver, given the cached
                             // file path and the wallpaper JSON.
                             PendingIntent setWallpaperPending = PendingIntent.getBroadcast(FirebaseMessagingReceiver.this, 1, setWallpaperIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                             Intent editImageIntent = new Intent(FirebaseMessagingReceiver.this, WallpaperEditerActivity.class);
                             editImageIntent.putExtra("filePath", getApplicationContext().getCacheDir() + "/" + wallpaper.fileName);
                             editImageIntent.putExtra("wallpaper", wallpaper.toJson().toString());
                             PendingIntent editImagePending = PendingIntent.getActivity(FirebaseMessagingReceiver.this, 2, editImageIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);


                             //Intent
                             mBuilder.setContentIntent(viewPendingIntent);
                             mBuilder.addAction(R.drawable.ic_logo_white, getString(R.string.set), setWallpaperPending);
                             mBuilder.addAction(R.drawable.ic_edit_white_24, getString(R.string.customize), editImagePending);

                             NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                             Analytics.log(tag, "Notifying");

                             // Channels exist only from API 26; a failure here is printed and the
                             // notification is still posted, without a channel ID.
                             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager != null) {
                                 try {
                                     // Create the NotificationChannel, but only on API 26+ because
                                     // the NotificationChannel class is new and not in the support library
                                     CharSequence name = "Daily Wallpaper Notification";
                                     int importance = NotificationManager.IMPORTANCE_DEFAULT;
                                     NotificationChannel channel = new NotificationChannel("daily_notification", name, importance);
                                     mNotificationManager.createNotificationChannel(channel);
                                     mBuilder.setChannelId("daily_notification");
                                 } catch (Exception e) {
                                     e.printStackTrace();
                                 }
                             }
                             // Using the fixed id 1 makes each new daily notification replace the
                             // previous one.
                             mNotificationManager.notify(1, mBuilder.build());

                         }


                     }
                 }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve ".." and links; the trailing separator stops a sibling such as
     * "/data/cache2/x" from matching base "/data/cache". Example: fileName "../x.jpg"
     * canonicalizes outside the cache and returns false.
     */
    private static boolean isInsideFolder (File base, File file) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Fetches a path relative to ApiRequest.getBaseUrl(), bypassing the HTTP cache, and returns
     * the body as text. On failure it calls itself again while retryCount++ < 5, so from zero
     * there are six attempts before it returns null.
     */
    private String downloadData (String url) {

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .followSslRedirects(true)
                .followRedirects(true);

        OkHttpClient client = builder.build();
        try {
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(new Request.Builder()
                    .url(ApiRequest.getBaseUrl() + url)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build()));
            return response.body().string();
        } catch (Exception e) {
            if (retryCount++ < 5) {
                return downloadData(url);
            } else {
                e.printStackTrace();
            }
            return null;
        }
    }


    /**
     * Writes the image at url to path, returning true on success or when the file already exists,
     * so a cached image is never downloaded again. The loop makes up to five attempts; a non-2xx
     * response closes the body and counts as a failed attempt. It returns false after all attempts
     * fail.
     */
    Boolean downloadFile(String url, String path) {
        File f;
        if ((f = new File(path)).exists()) {
            return true;
        }
        OkHttpClient client = new OkHttpClient.Builder().build();
        Response response;
        retryCount = 0;
        while (retryCount++ < 5) {
            try {
                response = FirebasePerfOkHttpClient.execute(client.newCall(new Request.Builder()
                        .url(url)
                        .build()));
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                byte[] returnBytes = response.body().bytes();
                f = new File(path);
                if (!f.exists()) {
                    f.createNewFile();
                }
                try (FileOutputStream out = new FileOutputStream(path)) {
                    out.write(returnBytes);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

}

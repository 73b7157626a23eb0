/*
 * A Muzei art source that fetches a random wallpaper record from the API on each update, publishes
 * it as artwork and schedules the next update rotationMillis later. A saved local copy is used as
 * the image when one exists; otherwise the remote image URL is used. Request errors and parse
 * errors both reschedule after the same interval.
 */
package com.sylavik.wallzyPro;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.google.android.apps.muzei.api.Artwork;
import com.google.android.apps.muzei.api.RemoteMuzeiArtSource;

import java.io.File;

import okhttp3.Response;

import org.json.JSONObject;

public class MuzeiRandomSource extends RemoteMuzeiArtSource {
    /**
     * Read from "muzeiRotationTime" with a default of 60 * 60 * 1000 = 3,600,000 ms, one hour; it
     * is loaded only in the constructors.
     */
    private int rotationMillis;

    PreferenceStore prefs;

    public MuzeiRandomSource() {
        super("Wallzy");
        loadSettings();
    }

    public MuzeiRandomSource(String name) {
        super(name);
        loadSettings();
    }


    void loadSettings() {

        prefs = PreferenceStore.getInstance();

        rotationMillis = prefs.getInt("muzeiRotationTime", 60 * 60 * 1000);
    }

    @Override
    protected void onEnabled() {
        super.onEnabled();
        // Only the built-in next-artwork command is offered to the user.
        setUserCommands(new int[]{BUILTIN_COMMAND_ID_NEXT_ARTWORK});
    }

    @Override
    protected void onTryUpdate(int reason) {


        new ApiRequest("/randomWall.php", new ApiRequest.ApiCallback() {
            @Override
            public void onError(Response response) {
                // A failed request waits a full rotation interval before the next try.
                scheduleUpdate(System.currentTimeMillis() + rotationMillis);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {

                try {
                    Uri imageUri;
                    Wallpaper wallpaper = Wallpaper.parse(jsonObject);

                    if (wallpaper.isSaved(getApplicationContext())) {
                        File local = new File(wallpaper.getFilePath(getApplicationContext()));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            imageUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", local);
                        } else
                            imageUri = Uri.fromFile(local);
                    } else {
                        imageUri = Uri.parse(wallpaper.imageUrl);
                    }

                    // A wallpaper without a link gets a fixed fallback page for the view intent.
                    String link = wallpaper.link != null ? wallpaper.link : "http://wallpapers.example";

                    String t = wallpaper.title;
                    // The title "Not Available" is published as "Untitled".
                    String title = t.equals("Not Available") ? "Untitled" : t;

                    Artwork.Builder artworkBuilder = new Artwork.Builder();
                    Artwork artwork = artworkBuilder.title(title)
                            .byline(wallpaper.uploader)
                            .imageUri(imageUri)
                            .token(wallpaper.credits)
                            .viewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                            .build();

                    publishArtwork(artwork);
                    scheduleUpdate(System.currentTimeMillis() + rotationMillis);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Passing null reuses the error path, so a parse or publish failure still
                    // schedules the next update.
                    onError(null); // schedule the next fetch if any error occurred
                }
            }
        }).execute();
    }
}

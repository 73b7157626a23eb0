/*
 * Feeds wallpapers to Muzei one at a time through a remote art source. On each update it walks the
 * wallpaper list and publishes the first one not yet recorded in the shared published set. Saved
 * wallpapers go out as local file URIs, others as their remote image URL. Once every wallpaper has
 * been shown it clears the set and asks for an immediate update; otherwise it schedules the next
 * one after the stored rotation interval.
 */
package com.sylavik.wallzyPro;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.google.android.apps.muzei.api.Artwork;
import com.google.android.apps.muzei.api.RemoteMuzeiArtSource;

import java.io.File;

public class MuzeiSource extends RemoteMuzeiArtSource {


    PreferenceStore settings;
    /**
     * Milliseconds between rotations, read once in loadSettings when the source is constructed.
     */
    private int rotationInterval;


    public MuzeiSource() {
        super("Wallzy");
        loadSettings();
    }

    public MuzeiSource(String tag) {
        super(tag);
        loadSettings();
    }


    @Override
    protected void onEnabled() {
        super.onEnabled();
        // Exposes Muzei's built-in "next artwork" command to the user.
        setUserCommands(new int[]{BUILTIN_COMMAND_ID_NEXT_ARTWORK});
    }


    @Override
    protected void onTryUpdate(int reason) {

        boolean published = false;
        for (Wallpaper w : Wallpaper.getAll(getApplicationContext())) {
            Uri uri;
            if(w.isSaved(getApplicationContext())){
                File downloadedFile=new File(w.getFilePath(getApplicationContext()));
                if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.N)
                 uri=  FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", downloadedFile);
                else
                    uri=Uri.fromFile(downloadedFile);
            }else{
                uri=Uri.parse(w.imageUrl);
            }
            String deepLink_uri = "http://wallpapers.example";
            if (w.link != null) {
                deepLink_uri = w.link;
            }


            String title=w.title;
            // Wallpapers with the placeholder title "Not Available" are shown as "Untitled".
            if(title.equals("Not Available"))
                title="Untitled";

            Artwork art = new Artwork.Builder()
                    .title(title)
                    .byline(w.uploader)
                    .imageUri(uri)
                    .token(w.id)
                    .viewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink_uri)))
                    .build();
            if (!settings.published.contains(w)) {
                publishArtwork(art);
                settings.published.add(w);
                published = true;
                Analytics.log("Publishing "+w.title+"\t"+w.id);
                // Stops after one publish, so each update shows at most one wallpaper.
                break;
            }else{
                Analytics.log("Skipping "+w.title+"\t"+w.id);
            }
        }

        // everything was already shown: start over with a fresh round
        if (published == false) {
            Analytics.log("Not Publishing : refreshing");
            settings.published.clear();
            // A time of 0 is already past, so the next update is due right away and starts the new
            // round.
            scheduleUpdate(0);
        } else {
            Analytics.log("Published : scheduling");
            // With the default interval the next update falls 3,600,000 ms (one hour) from now.
            scheduleUpdate(System.currentTimeMillis() + rotationInterval);
        }

    }


    void loadSettings() {
        settings = PreferenceStore.getInstance();
        rotationInterval = settings.getInt("muzeiRotationTime", 60 * 60 * 1000);
    }


}

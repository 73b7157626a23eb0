package com.sylavik.wallzyPro;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class MuzeiSource extends com.google.android.apps.muzei.api.b_2 {


    PreferenceStore settings;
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
    protected void a() {
        super.a();
        a(new int[]{1001});
    }


    @Override
    protected void a(int reason) {

        boolean published = false;
        // At most one wallpaper is published per call: the first one not yet in
        // settings.published.
        for (Wallpaper w : Wallpaper.getAll(getApplicationContext())) {
            Uri uri;
            if(w.isDownloaded(getApplicationContext())){
                File downloadedFile=new File(w.getLocalPath(getApplicationContext()));
                if (android.os.Build.VERSION.SDK_INT>= Build.VERSION_CODES.N)
                 uri=  FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", downloadedFile);
                else
                    uri=Uri.fromFile(downloadedFile);
            }else{
                uri=Uri.parse(w.imageUrl);
            }
            String deepLink_uri = "http://wallpapers.example";
            if (w.pageUrl != null) {
                deepLink_uri = w.pageUrl;
            }


            String title=w.title;
            // title must be non-null here, or equals throws.
            if(title.equals("Not Available"))
                title="Untitled";

            com.google.android.apps.muzei.api.a_2 art = new com.google.android.apps.muzei.api.a_2.a_3()
                    .a(title)
                    .b(w.author)
                    .a(uri)
                    .c(w.id)
                    .a(new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink_uri)))
                    .a();
            if (!settings.published.contains(w)) {
                a(art);
                settings.published.add(w);
                published = true;
                Analytics.log("Publishing "+w.title+"\t"+w.id);
                break;
            }else{
                Analytics.log("Skipping "+w.title+"\t"+w.id);
            }
        }

        // everything was already shown: start over with a fresh round
        if (published == false) {
            Analytics.log("Not Publishing : refreshing");
            settings.published.clear();
            a(0);
        } else {
            Analytics.log("Published : scheduling");
            // The next update is due one interval from now, e.g. with the default, now + 3,600,000
            // ms.
            a(System.currentTimeMillis() + rotationInterval);
        }

    }


    void loadSettings() {
        settings = PreferenceStore.getInstance();
        // The interval is read only when the source is constructed. A later change in
        // MuzeiSettingsActivity applies only to a newly created source.
        rotationInterval = settings.getInt("muzeiRotationTime", 60 * 60 * 1000);
    }


}

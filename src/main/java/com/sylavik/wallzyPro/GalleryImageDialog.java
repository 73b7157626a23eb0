/*
 * Shows a gallery image, given as a content URI string in the "imageUri" intent extra, inside a
 * dialog-style activity. Two choices follow from it: customize opens WallpaperEditerActivity with
 * the URI as intent data, and set opens an input stream on the URI and hands it to
 * WallpaperSaveTask. When the extra is missing, the views are shown with no image and no click
 * handlers. Each lifecycle override records its timing with AppStartTrace before calling the
 * superclass.
 */
package com.sylavik.wallzyPro;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class GalleryImageDialog extends AppCompatActivity{

    /**
     * Tapping this group sets the image as wallpaper.
     */
    ViewGroup setWallpaperGroup;
    ViewGroup customizeWallpaperGroup;
    /**
     * Progress group found here, but nothing in this class changes it.
     */
    ViewGroup setWallpaperProgressGroup;

    String tag = "GalleryImage : ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity's class name is passed so Firebase Performance records this activity's
        // creation time for its start trace.
        AppStartTrace.setLauncherActivityOnCreateTime("com.sylavik.wallzyPro.GalleryImageDialog");
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dialog_saved_image);


        //Set Dialog Parameters
        int width = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.90);
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.getWindow().setLayout(width, height);

        //Animation
        Window window = this.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Applies the dialog animation style while keeping the height wrapping its content.
            lp.windowAnimations = R.style.PauseDialogAnimation;
            window.setAttributes(lp);
        }

        //Background
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //Find Views
        MyDrawee thumb = findViewById(R.id.thumbFresco);
        setWallpaperGroup = findViewById(R.id.set_wallpaper_group);
        customizeWallpaperGroup = findViewById(R.id.customize_wallpaper_group);
        setWallpaperProgressGroup = findViewById(R.id.set_wallpaper_progress_group);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("imageUri")) {
                final String imageUri = intent.getStringExtra("imageUri");
                Analytics.log(tag + " image = " + imageUri);

                // The URI string is captured as final so both click listeners below can reuse it.
                thumb.setImageURI(imageUri);

                customizeWallpaperGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(GalleryImageDialog.this, WallpaperEditerActivity.class);
                        intent.setData(Uri.parse(imageUri));
                        startActivity(intent);
                    }
                });
                setWallpaperGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // A missing or unreadable URI only prints the FileNotFoundException;
                            // nothing is shown to the user.
                            InputStream inputStream = getContentResolver().openInputStream(Uri.parse(imageUri));
                            applyWallpaper(inputStream);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

    }

    void applyWallpaper (InputStream input) {
        // Only constructs the task with this activity and the stream; the reference is not kept.
        new WallpaperSaveTask(this, input);
    }

    @Override
    protected void onResume () {
        AppStartTrace.setLauncherActivityOnResumeTime("com.sylavik.wallzyPro.GalleryImageDialog");
        super.onResume();
    }

    @Override
    protected void onStart () {
        AppStartTrace.setLauncherActivityOnStartTime("com.sylavik.wallzyPro.GalleryImageDialog");
        super.onStart();
    }

}

/*
 * Builds a preview of a picked image or a saved wallpaper file, optionally blurred and overlaid
 * with the wallpaper's styled text, then applies it through WallpaperSaveTask. onCreate fills
 * filePath, imageUri and textStyle from the intent, and setWallpaper picks its source from them:
 * the rendered editor holder when there is a text style, else the file, else the URI stream. The
 * button stays disabled during a save, and onWallpaperSet, called back by the task, either
 * finishes the screen or enables the button again.
 */
package com.sylavik.wallzyPro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.postprocessors.BlurPostProcessor;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Shows an image, either a file (extra filePath, with the wallpaper's JSON in extra wallpaper) or a
 * URI given as data, with the wallpaper's text over it where it has a text style, and sets what it
 * shows as the wallpaper.
 */
public class WallpaperEditerActivity extends AppCompatActivity implements WallpaperSaveTask.Listener {

    String filePath;
    Uri imageUri;
    TextStyle textStyle;
    ViewGroup editorHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_editer);

        editorHolder = findViewById(R.id.editorHolder);
        MyDrawee image = findViewById(R.id.image);
        MyTextView textView = findViewById(R.id.textView);

        Intent intent = getIntent();
        filePath = intent.getStringExtra("filePath");
        // A file path wins over the intent data, and either way imageUri is what the preview
        // loads.
        imageUri = filePath != null ? Uri.fromFile(new File(filePath)) : intent.getData();
        Wallpaper wallpaper = Wallpaper.parse(intent.getStringExtra("wallpaper"));
        // When parse gives null, textStyle stays null and the image is shown and set as it is.
        if (wallpaper != null) textStyle = wallpaper.textStyle;
        Analytics.log("WallpaperEditer: image = " + imageUri);

        // Blurred as the wallpaper screen shows it, at half the style's radius.
        ImageRequestBuilder request = ImageRequestBuilder.newBuilderWithSource(imageUri);
        // Integer division: a style radius of 9 blurs the preview by 4.
        if (textStyle != null && textStyle.blurRadius > 0)
            request.setPostprocessor(new BlurPostProcessor(textStyle.blurRadius / 2, this, 5));
        image.setController(Fresco.newDraweeControllerBuilder().setImageRequest(request.build()).build());

        if (textStyle != null) {
            if (textStyle.text != null)
                textView.setText(textStyle.text);
            try {
                // Fonts load from assets/fonts/<fontName>, and a missing or unreadable asset falls
                // back to the default typeface.
                textView.setTypeface(Typeface.createFromAsset(getAssets(), String.format(Locale.US, "fonts/%s", textStyle.fontName)));
            } catch (Exception e) {
                textView.setTypeface(Typeface.DEFAULT);
            }
            TextStyle.apply(textStyle.effect, image, textView, editorHolder, textStyle.color, 2, 1, this, false);
            textView.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.set_wallpaper_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled first so a second tap cannot start another save; onWallpaperSet
                // re-enables it only on failure.
                view.setEnabled(false);
                setWallpaper();
            }
        });
    }

    void setWallpaper() {
        if (textStyle != null) {
            // The text is part of the wallpaper: what the holder shows is drawn into the image.
            Bitmap bitmap = Bitmap.createBitmap(editorHolder.getWidth(), editorHolder.getHeight(), Bitmap.Config.ARGB_8888);
            editorHolder.draw(new Canvas(bitmap));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument does not apply to it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The task starts itself in its constructor and uses DEFAULT_MODE for streams.
            new WallpaperSaveTask(this, new ByteArrayInputStream(out.toByteArray()));
        } else if (filePath != null) {
            new WallpaperSaveTask(this, filePath, WallpaperSaveTask.DEFAULT_MODE);
        } else {
            try {
                // A content URI is opened here on the main thread; if it cannot be opened, failure
                // is reported just as a failed save would be.
                new WallpaperSaveTask(this, getContentResolver().openInputStream(imageUri));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                onWallpaperSet(false);
            }
        }
    }

    @Override
    public void onWallpaperSet(boolean success) {
        Toast.makeText(this, success ? R.string.wallpaper_set : R.string.wallpaper_set_error, Toast.LENGTH_SHORT).show();
        if (success) {
            finish();
        } else {
            findViewById(R.id.set_wallpaper_button).setEnabled(true);
        }
    }
}

/*
 * Robolectric tests of every path to the wallpaper editor and of setting the wallpaper. Each
 * result is checked by the size of the bitmap the shadowed WallpaperManager records for the home
 * screen. Each test writes a generated PNG of known size where the image will be read, either
 * registered for a content URI or saved at a wallpaper's file path. It then walks the screens to a
 * set and compares sizes; the styled case expects the editor's own size, since its text is drawn
 * in.
 */
package com.sylavik.wallzyPro;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static com.sylavik.wallzyPro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomizeTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shared by all tests; it records the bitmap set for each wallpaper flag.
     */
    private final ShadowWallpaperManager wallpapers = shadowOf(WallpaperManager.getInstance(app));

    /** A real PNG of the given size: the wallpaper manager reads its size from the header. */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // TYPE_INT_RGB pixels start black, and only the encoded size matters to the checks.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private GalleryImageDialog dialog(String imageUri) {
        return Robolectric.buildActivity(GalleryImageDialog.class,
                new Intent(app, GalleryImageDialog.class).putExtra("imageUri", imageUri)).setup().get();
    }

    private void assertWallpaperSize(int width, int height) throws Exception {
        // The save runs in the background, so the test polls for the bitmap. FLAG_SYSTEM is set
        // because DEFAULT_MODE includes it.
        waitFor(() -> wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        Bitmap set = wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(width, set.getWidth());
        assertEquals(height, set.getHeight());
    }

    /** Opens the editor on the intent an activity started, and sets its image. */
    private void setInEditor(Activity caller) throws Exception {
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(WallpaperEditerActivity.class.getName(), started.getComponent().getClassName());
        // Built from the exact intent the caller started, so its extras and data reach the editor
        // as they would on a device.
        WallpaperEditerActivity editor = Robolectric.buildActivity(WallpaperEditerActivity.class, started).setup().get();
        editor.findViewById(R.id.set_wallpaper_button).performClick();
        // The editor finishes only after a successful set.
        waitFor(editor::isFinishing);
    }

    @Test
    public void imagePickedInTheDrawerIsSetFromTheDialogOrCustomizedInTheEditor() throws Exception {
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Registered before the screens open, since the stream is handed out when the image is
        // read.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(7, 5)));
        TestSupport.useServer();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_stored_walls));
        // The drawer item starts an activity for a result, and answering it with the picked URI
        // makes the main screen start the gallery dialog.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        GalleryImageDialog fromDrawer = Robolectric.buildActivity(GalleryImageDialog.class, shadowOf(main).getNextStartedActivity()).setup().get();
        fromDrawer.findViewById(R.id.set_wallpaper_group).performClick();
        assertWallpaperSize(7, 5);

        // Reset so the next check cannot pass on the 7 by 5 bitmap still recorded from the first
        // set.
        ShadowWallpaperManager.reset();
        // A fresh stream is registered, since the first one may already be read.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(9, 4)));
        GalleryImageDialog dialog = dialog(picked.toString());
        dialog.findViewById(R.id.customize_wallpaper_group).performClick();
        // The URI travels as the intent data, which the editor takes as imageUri when no file path
        // is given.
        assertEquals(picked, shadowOf(dialog).peekNextStartedActivity().getData());
        setInEditor(dialog);
        assertWallpaperSize(9, 4);
    }

    @Test
    public void customizeFromTheWallpaperScreenSetsItsSavedFile() throws Exception {
        TestSupport.useServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Wallpaper wallpaper = Wallpaper.parse("{\"id\":\"902\",\"title\":\"S\",\"imageUrl\":\"http://images.example/902.png\"}");
        File file = new File(wallpaper.getFilePath(app));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), png(6, 8));
        WallpaperActivity screen = Robolectric.buildActivity(WallpaperActivity.class, new Intent().putExtra("json", wallpaper.toJson().toString())).setup().get();
        // The click listener appears some time after setup, so the test polls for it before
        // clicking.
        waitFor(() -> screen.findViewById(R.id.customize_wallpaper_group).hasOnClickListeners());
        screen.findViewById(R.id.customize_wallpaper_group).performClick();
        setInEditor(screen);
        assertWallpaperSize(6, 8);
    }

    @Test
    public void aStyledWallpaperIsSetWithItsTextDrawnIn() throws Exception {
        // The text style makes setWallpaper render the editor holder in place of the 7 by 5 file.
        Wallpaper wallpaper = Wallpaper.parse("{\"id\":\"s1\",\"fileName\":\"s1.png\",\"textStyle\":{\"text\":\"Hello\",\"color\":\"#FFFFFF\",\"effect\":2,\"fontName\":\"Lobster\"}}");
        File file = new File(wallpaper.getFilePath(app));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), png(7, 5));
        WallpaperEditerActivity editor = Robolectric.buildActivity(WallpaperEditerActivity.class, new Intent(app, WallpaperEditerActivity.class)
                .putExtra("filePath", file.getPath()).putExtra("wallpaper", wallpaper.toJson().toString())).setup().get();
        TextView text = editor.findViewById(R.id.textView);
        assertEquals("Hello", text.getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
        // A Typeface other than DEFAULT means the Lobster asset loaded rather than the fallback.
        assertNotSame(Typeface.DEFAULT, text.getTypeface());

        editor.findViewById(R.id.set_wallpaper_button).performClick();
        View holder = editor.findViewById(R.id.editorHolder);
        // The expected size is the holder's, as drawn into the bitmap, not the file's.
        assertWallpaperSize(holder.getWidth(), holder.getHeight());
    }

    @Test
    public void anImageThatCannotBeOpenedLeavesTheWallpaperUnchanged() throws Exception {
        GalleryImageDialog dialog = dialog(Uri.fromFile(new File(app.getCacheDir(), "gone.png")).toString());
        dialog.findViewById(R.id.set_wallpaper_group).performClick();
        // Nothing signals the end of a failed set. The background work is given time, then the
        // main looper is idled to run anything it posted, before checking that no bitmap was
        // recorded.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM));
    }
}

package com.sylavik.wallzyPro;

import android.app.WallpaperManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sets a file or a stream as the device wallpaper off the main thread, as soon as it is made. A
 * context that is a {@link Listener} hears the outcome on the main thread.
 */
public class WallpaperSaveTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Home and lock screen alike.
     */
    public static final int DEFAULT_MODE = WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK;

    public interface Listener {
        void onWallpaperSet(boolean success);
    }

    private final Context context;
    private final String filePath;
    private final InputStream stream;
    private final int mode;

    public WallpaperSaveTask(Context context, String filePath, int mode) {
        this(context, filePath, null, mode);
    }

    public WallpaperSaveTask(Context context, InputStream stream) {
        this(context, null, stream, DEFAULT_MODE);
    }

    private WallpaperSaveTask(Context context, String filePath, InputStream stream, int mode) {
        this.context = context;
        this.filePath = filePath;
        this.stream = stream;
        this.mode = mode;
        execute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        WallpaperManager manager = WallpaperManager.getInstance(context.getApplicationContext());
        try (InputStream in = stream != null ? stream : new FileInputStream(filePath)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                manager.setStream(in, null, true, mode);
            } else {
                manager.setStream(in);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (context instanceof Listener) ((Listener) context).onWallpaperSet(success);
    }
}

/*
 * Shows one wallpaper with its image and details, and lets the user favorite, share, save, delete,
 * set or customize it. onCreate or onNewIntent calls loadFromIntent to pick a source. That source
 * either has a Wallpaper ready or fetches one through loadWallpaper or a random request, and every
 * path ends in showWallpaper, which binds the views on the UI thread and wires the buttons.
 * Storage actions are wrapped in a PendingAction kept in a field, so onRequestPermissionsResult
 * can run the latest one once the permission is granted. Files come in through the inner
 * DownloadTask, which drives the save progress bar, moves to a system notification after onPause,
 * and calls updateButtons when the file lands.
 */
package com.sylavik.wallzyPro;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.DraweeTransition;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.postprocessors.BlurPostProcessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * The activity also receives WallpaperSaveTask results through onWallpaperSet. Most fields are
 * view references that showWallpaper looks up. updateButtons and DownloadTask.startDownload then
 * use them, so both need showWallpaper to have run first.
 */
public class WallpaperActivity extends AppCompatActivity implements WallpaperSaveTask.Listener {

    /**
     * Prefix for Analytics.log messages from this screen; it already ends in a colon, so callers
     * append text directly.
     */
    static String TAG = "WallActivity :";
    /**
     * The wallpaper on screen. loadFromIntent sets it from its worker thread and showWallpaper
     * sets it on the UI thread. Every button action, the notification builders and updateButtons
     * read it.
     */
    Wallpaper wallpaper;
    /**
     * Holds the id from the 'wallpaperId' extra when an in-app launch finds no wallpaper in the
     * application; that id is then passed to loadWallpaper.
     */
    Integer pendingWallpaperId;
    MyDrawee thumbnailDrawee;
    ProgressBar loadingBar, saveWallpaperProgressBar;
    /**
     * The most recently started download, registered by DownloadTask.startDownload so that onPause
     * can tell whether a transfer is still running and hand it to a notification.
     */
    DownloadTask downloadTask;
    DataStore favorites;
    ViewGroup saveWallpaperGroup, saveWallpaperProgressGroup, deleteWallpaperGroup, setWallpaperProgressGroup, setWallpaperGroup;
    ViewGroup customizeWallpaperGroup, customizeWallpaperProgressGroup;
    /**
     * The storage action waiting on the permission result. Every tap on save, delete, set,
     * long-press set or customize overwrites it, so only the most recent tap runs when permission
     * is granted.
     */
    PendingAction pendingAction;
    /**
     * Created with the activity on the main thread, so its posts run on the main looper after any
     * work runOnUiThread queued earlier.
     */
    Handler handler = new Handler();
    ViewGroup titleGroup, detailsHolder;
    View textViewHolder;
    Analytics analytics;
    ViewGroup detailsGroup;
    ViewGroup loadingGroup;
    /**
     * Id of the wallpaper last bound by showWallpaper. onSaveInstanceState stores it so a
     * recreated activity can fetch the same wallpaper again through loadWallpaper.
     */
    int loadedWallpaperId = -19375;
    /**
     * Keeps each favorite icon's AnimatorSet while it runs; the set's end listener removes the
     * entry through clearAnimator.
     */
    private final Map<View, AnimatorSet> animators = new HashMap<View, AnimatorSet>();
    /**
     * Set to true in onPause and not reset anywhere here. Every onResume after the first pause
     * therefore reloads the image and rechecks the review dialog.
     */
    boolean paused = false;
    /**
     * Remote config instance; onCreate gives it XML defaults, and onResume reads the review dialog
     * flags from it.
     */
    FirebaseRemoteConfig remoteConfig;
    ViewGroup rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reports the create time of this activity to the Firebase Performance start trace, under
        // the class name; onStart and onResume report their own times the same way.
        AppStartTrace.setLauncherActivityOnCreateTime("com.sylavik.wallzyPro.WallpaperActivity");
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the layout is inflated with it,
        // including the transparent status bar.
        setTheme(R.style.AppTheme_NoActionBar_TransparentStatus);
        setContentView(R.layout.activity_wallpaper);
        analytics = Analytics.getInstance(getApplicationContext());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        favorites = DataStore.getInstance(getApplicationContext());
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Values from the XML resource answer getBoolean and getLong until fetched values are
        // active, so flags such as show_wallpaper_downloads always have a value.
        remoteConfig.setDefaults(R.xml.config);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        thumbnailDrawee = (MyDrawee) findViewById(R.id.thumbFresco);
        detailsGroup = (ViewGroup) findViewById(R.id.detailsGroup);
        loadingGroup = (ViewGroup) findViewById(R.id.loadingGroup);
        // Set here too, since a failed first load shows its Retry bar on it.
        rootView = (ViewGroup) findViewById(R.id.rootView);
        setTitle(null);
        // A saved id means the activity is being recreated, so the wallpaper is fetched again from
        // the server by id instead of reading the launching intent.
        if (savedInstanceState != null && savedInstanceState.containsKey("loadedWallpaperId")) {
            loadWallpaper(savedInstanceState.getInt("loadedWallpaperId"));
        } else {
            loadFromIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When a running instance gets a new intent, it goes through the same source selection as
        // onCreate. An example is the download notification's content intent, which carries the
        // wallpaper as JSON.
        loadFromIntent(intent);
    }

    /**
     * Picks where the wallpaper comes from, checked in this order: the 'wallpaperInApp' extra, a
     * 'json' extra, a VIEW intent whose last path segment is an encoded id, and otherwise a random
     * wallpaper from the server. All of this runs on a new plain thread. View changes go through
     * showWallpaper or runOnUiThread.
     */
    private void loadFromIntent(final Intent intent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String action = intent.getAction();
                Uri data = intent.getData();
                // In-app launches pass the object through WallzyApplication rather than the
                // intent. If that object is null, the 'wallpaperId' extra is used to fetch the
                // wallpaper instead.
                if (intent.hasExtra("wallpaperInApp")) {
                    wallpaper = WallzyApplication.getCurrentWallpaper();
                    // The shared element enter transition uses center crop at both ends, so the
                    // image keeps the same scale type as it moves in from the list.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getWindow().setSharedElementEnterTransition(DraweeTransition.createTransitionSet(ScalingUtils.ScaleType.CENTER_CROP, ScalingUtils.ScaleType.CENTER_CROP));
                    }
                    if (wallpaper != null) {
                        showWallpaper(wallpaper);
                    } else {
                        pendingWallpaperId = intent.getIntExtra("wallpaperId", -19398);
                        loadWallpaper(pendingWallpaperId);
                    }
                } else if (intent.hasExtra("json")) {
                    // A 'json' extra carries the whole wallpaper. prepareNotification and
                    // showCompletedNotification build it with toJson so that tapping a
                    // notification reopens this screen.
                    wallpaper = Wallpaper.parse(intent.getStringExtra("json"));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getWindow().setSharedElementEnterTransition(DraweeTransition.createTransitionSet(ScalingUtils.ScaleType.CENTER_CROP, ScalingUtils.ScaleType.CENTER_CROP));
                    }
                    showWallpaper(wallpaper);
                } else if (Intent.ACTION_VIEW.equals(action) && data != null) {
                    // Deep link: the last path segment is 'WA' followed by the letters from
                    // encodeWallId. For example, 'WAAB' is stripped to 'AB', which decodes to 27.
                    // The regex only removes 'WA' at the start of the segment.
                    String wallId = data.getLastPathSegment().replaceAll("^WA", "");
                    loadWallpaper(WallpaperActivity.decodeWallId(wallId));
                } else {
                    // No usable extra or link data, so a random wallpaper is requested. The
                    // callback works like the one in loadWallpaper, but it changes loading and
                    // details visibility without runOnUiThread.
                    ApiRequest.ApiCallback callback = new ApiRequest.ApiCallback() {
                        @Override
                        public void onError(Response response) {
                            // A snackbar needs an attached view, so nothing is shown once the root
                            // view is detached or hidden, for example after the activity finished.
                            if (ViewCompat.isAttachedToWindow(rootView) && rootView.isShown()) {
                                Snackbar snackbar = Snackbar.make(rootView, "Error loading Data", Snackbar.LENGTH_INDEFINITE);
                                // The retry reuses this same callback, so a retry that fails again
                                // shows a new snackbar with its own Retry action.
                                final ApiRequest.ApiCallback retryCallback = this;
                                snackbar.setAction("Retry", new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View view) {
                                        ApiRequest request = new ApiRequest("/randomWall.php", retryCallback);
                                        request.build().execute();
                                    }
                                });
                                snackbar.show();
                                loadingGroup.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onSuccess(JSONObject response) {
                            Wallpaper wallpaper = Wallpaper.parse(response);
                            // A response that does not parse into a Wallpaper closes the screen,
                            // because there is nothing to show.
                            if (wallpaper == null) {
                                finish();
                                return;
                            }
                            showWallpaper(wallpaper);
                            loadingGroup.setVisibility(View.GONE);
                            detailsGroup.setVisibility(View.VISIBLE);
                        }
                    };
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // While loading, the navigation bar takes the loading group's
                            // background color if that background is a plain ColorDrawable, and
                            // dark gray otherwise.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                int color = Color.DKGRAY;
                                Drawable background = loadingGroup.getBackground();
                                if (background instanceof ColorDrawable)
                                    color = ((ColorDrawable) background).getColor();
                                getWindow().setNavigationBarColor(color);
                            }
                            detailsGroup.setVisibility(View.GONE);
                            loadingGroup.setVisibility(View.VISIBLE);
                        }
                    });
                    // Sent after the loading state is queued, so a quick answer is not hidden by it.
                    ApiRequest request = new ApiRequest("/randomWall.php", callback);
                    request.build().execute();
                }
            }
        }).start();
    }

    /**
     * Fetches the wallpaper whose id onSaveInstanceState stored. If the key is missing, getInt
     * returns 0 and id 0 is requested.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        loadWallpaper(savedInstanceState.getInt("loadedWallpaperId"));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the id is saved, not the Wallpaper object, so both restore paths go back to the
        // server for the data.
        savedInstanceState.putInt("loadedWallpaperId", loadedWallpaperId);
        Analytics.log(TAG + "Saving loadedWallpaperId=" + loadedWallpaperId);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Shows the loading state, then requests one wallpaper by id and hands the parsed result to
     * showWallpaper. The visibility changes in both callbacks go through runOnUiThread, so this
     * method can be called from the loadFromIntent thread or from the UI thread.
     */
    void loadWallpaper(final int id) {
        ApiRequest.ApiCallback callback = new ApiRequest.ApiCallback() {

            @Override
            public void onError(Response response) {
                if (ViewCompat.isAttachedToWindow(rootView) && rootView.isShown()) {
                    Snackbar snackbar = Snackbar.make(rootView, "Error loading Data", Snackbar.LENGTH_INDEFINITE);
                    final ApiRequest.ApiCallback retryCallback = this;
                    snackbar.setAction("Retry", new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            // The retry builds the same request path with the id captured from
                            // this call, and reuses this callback for the next answer.
                            ApiRequest request = new ApiRequest("/getWall.php?id=" + id, retryCallback);
                            request.build().execute();
                        }
                    });
                    snackbar.show();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingGroup.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                // A response that does not parse closes the activity, the same as the
                // random-wallpaper path.
                Wallpaper wallpaper = Wallpaper.parse(response);
                if (wallpaper == null) {
                    finish();
                    return;
                }
                showWallpaper(wallpaper);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingGroup.setVisibility(View.GONE);
                        detailsGroup.setVisibility(View.VISIBLE);
                    }
                });
            }
        };
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int color = Color.DKGRAY;
                    Drawable background = loadingGroup.getBackground();
                    if (background instanceof ColorDrawable)
                        color = ((ColorDrawable) background).getColor();
                    getWindow().setNavigationBarColor(color);
                }
                // Details stay hidden until onSuccess shows them again. An error only removes the
                // loading group and leaves the details hidden behind the Retry snackbar.
                detailsGroup.setVisibility(View.GONE);
                loadingGroup.setVisibility(View.VISIBLE);
            }
        });
        // Sent after the loading state is queued, so a quick answer is not hidden by it.
        ApiRequest request = new ApiRequest("/getWall.php?id=" + id, callback);
        request.build().execute();
    }

    /**
     * Drops the finished animator set for the view; the end listener of each favorite animation
     * calls this.
     */
    private void clearAnimator(View v) {
        animators.remove(v);
    }

    /**
     * Binds a wallpaper to every part of the screen and wires its buttons. The body runs through
     * runOnUiThread. The handler post at the end queues behind it on the same main looper, so the
     * view tracking always sees the field already assigned. Calling this again replaces every
     * listener, because each setOn...Listener call overwrites the previous one.
     */
    void showWallpaper(final Wallpaper wallpaper) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // loadWallpaper's callbacks pass a local object, so this assignment is where the
                // field receives the wallpaper on that path.
                WallpaperActivity.this.wallpaper = wallpaper;
                // Integer.parseInt throws on a non-numeric id, so the id must be a decimal string.
                // The same number serves as the notification id for this wallpaper's download.
                loadedWallpaperId = Integer.parseInt(wallpaper.id);
                rootView = (ViewGroup) findViewById(R.id.rootView);
                titleGroup = (ViewGroup) findViewById(R.id.titleGroup);
                detailsHolder = (ViewGroup) findViewById(R.id.detailsGroup);
                textViewHolder = findViewById(R.id.textViewHolder);
                // Opening a wallpaper cancels notification 1 and the one posted under this
                // wallpaper's id, which is the id DownloadTask uses for its progress and
                // completion notices.
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(1);
                if (wallpaper.id != null)
                    notificationManager.cancel(Integer.parseInt(wallpaper.id));
                // On Lollipop and later, the recents entry shows the app name and launcher icon on
                // the wallpaper's color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int color = wallpaper.getColor();
                    Bitmap icon = BitmapFactory.decodeResource(getResources(),
                            R.mipmap.ic_launcher);
                    ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(getString(R.string.app_name), icon, color);
                    setTaskDescription(taskDescription);
                }
                TextView descriptionView = (TextView) findViewById(R.id.textView);

                loadImage(wallpaper, thumbnailDrawee);
                // A text style draws a caption over the image; TextStyle.apply receives the image
                // view, the caption view, its holder and the style's effect and color.
                if (wallpaper.textStyle != null) {
                    TextStyle.apply(wallpaper.textStyle.effect, thumbnailDrawee, (MyTextView) descriptionView, textViewHolder, wallpaper.textStyle.color, 2, 1, WallpaperActivity.this, true);
                }

                int color = wallpaper.getColor();

                // The title bar gets black at alpha 100 of 255, about 39 percent opaque, so the
                // image shows through. The details area, scroll view and navigation bar take the
                // wallpaper's own color.
                titleGroup.setBackgroundColor(Color.argb(100, 0, 0, 0));
                detailsHolder.setBackgroundColor(color);
                findViewById(R.id.nestedScroll).setBackgroundColor(color);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setNavigationBarColor(color);
                }

                // The caption font is looked up in the assets as 'fonts/' plus fontName. Any
                // failure, including a missing file, falls back to Typeface.DEFAULT, so a bad font
                // name never stops the caption from showing.
                if (wallpaper.textStyle != null) {
                    if (wallpaper.textStyle.text != null)
                        descriptionView.setText(wallpaper.textStyle.text);
                    AssetManager assets = getApplicationContext().getAssets();
                    Typeface font;
                    try {
                        font = Typeface.createFromAsset(assets, String.format(Locale.US, "fonts/%s", wallpaper.textStyle.fontName));
                    } catch (Exception e) {
                        font = Typeface.DEFAULT;
                    }
                    descriptionView.setTypeface(font);
                    descriptionView.setTextColor(wallpaper.textStyle.color);
                    descriptionView.setVisibility(View.VISIBLE);
                } else {
                    descriptionView.setVisibility(View.GONE);
                }

                TextView titleView = (TextView) findViewById(R.id.title);
                // A title of exactly 'Not Available' hides the title view. The text is still set,
                // so an empty or null title leaves the view visible but blank.
                if (!TextUtils.isEmpty(wallpaper.title)) {
                    if (wallpaper.title.equals("Not Available"))
                        titleView.setVisibility(View.GONE);
                }
                titleView.setText(wallpaper.title);

                TextView uploaderView = (TextView) findViewById(R.id.uploader);
                uploaderView.setText(wallpaper.uploader);

                TextView categoryView = (TextView) findViewById(R.id.labelCategory);
                TextView labelDownloads = (TextView) findViewById(R.id.labelDownloads);
                // The downloads count depends on the 'show_wallpaper_downloads' remote config
                // flag. When the flag is off, both the label and its parent row are hidden.
                boolean showDownloads = FirebaseRemoteConfig.getInstance().getBoolean("show_wallpaper_downloads");
                if (showDownloads) {
                    labelDownloads.setText(getString(R.string.downloads_) + " " + wallpaper.downloads);
                } else {
                    labelDownloads.setVisibility(View.GONE);
                    ((ViewGroup) labelDownloads.getParent()).setVisibility(View.GONE);
                }

                TextView cameraView = (TextView) findViewById(R.id.label_camera);
                TextView isoView = (TextView) findViewById(R.id.label_iso);
                TextView exposureView = (TextView) findViewById(R.id.label_exposure);
                TextView dateView = (TextView) findViewById(R.id.label_date);
                // Each photo detail row is made visible only when its value is non-null; a null
                // value leaves the row as the layout set it.
                if (wallpaper.camera != null) {
                    cameraView.setText(wallpaper.camera);
                    ((View) cameraView.getParent()).setVisibility(View.VISIBLE);
                }
                if (wallpaper.iso != null) {
                    isoView.setText(wallpaper.iso);
                    ((View) isoView.getParent()).setVisibility(View.VISIBLE);
                }
                if (wallpaper.exposure != null) {
                    exposureView.setText(wallpaper.exposure);
                    ((View) exposureView.getParent()).setVisibility(View.VISIBLE);
                }
                if (wallpaper.date != null) {
                    dateView.setText(wallpaper.date);
                    ((View) dateView.getParent()).setVisibility(View.VISIBLE);
                }

                // The location button appears only when both coordinates are nonzero, so a place
                // with latitude or longitude of exactly 0 gets no button.
                if (wallpaper.latitude != 0 && wallpaper.longitude != 0) {
                    ImageView locationButton = (ImageView) findViewById(R.id.location);
                    locationButton.setVisibility(View.VISIBLE);
                    // mutate gives this button its own copy of the shape drawable, so the
                    // wallpaper-color tint does not spread to other views that share the same
                    // resource.
                    GradientDrawable bgShape = (GradientDrawable) locationButton.getBackground().mutate();
                    bgShape.setColor(wallpaper.getColor());
                    ViewCompat.setBackground(locationButton, bgShape);
                    locationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A geo URI with a query pin is sent to one specific maps package. If
                            // starting it throws, for instance because that app is missing, the
                            // same coordinates open as a web map link instead.
                            try {
                                String latLong = "?q=" + wallpaper.latitude + "," + wallpaper.longitude;
                                Uri geo = Uri.parse("geo:" + wallpaper.latitude + "," + wallpaper.longitude + latLong);
                                Intent intent = new Intent(Intent.ACTION_VIEW, geo);
                                intent.setPackage("com.google.android.apps.maps");
                                startActivity(intent);
                            } catch (Exception e) {
                                String mapPlace = "http://maps.google.com/maps?q=loc:" + wallpaper.latitude + "," + wallpaper.longitude;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapPlace));
                                startActivity(intent);
                            }
                        }
                    });
                }

                // Only ids above zero get the share button. The shared text ends in 'WA' plus
                // encodeWallId of the id, so id 27 becomes 'WAAB', which the VIEW branch of
                // loadFromIntent decodes back to 27.
                if (Integer.parseInt(wallpaper.id) > 0) {
                    ImageView shareButton = (ImageView) findViewById(R.id.shareWallButton);
                    shareButton.setVisibility(View.VISIBLE);
                    // This gives the share button the same per-button tint as the location button,
                    // a mutated copy of its shape filled with the wallpaper color.
                    GradientDrawable bgShape = (GradientDrawable) shareButton.getBackground().mutate();
                    bgShape.setColor(wallpaper.getColor());
                    ViewCompat.setBackground(shareButton, bgShape);
                    shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            String encoded = "http://wallpapers.example/WA" + encodeWallId(Integer.parseInt(wallpaper.id));
                            intent.putExtra(Intent.EXTRA_TEXT, encoded);
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Check out this wallpaper");
                            Bundle bundle = new Bundle();
                            bundle.putString("id", wallpaper.id);
                            analytics.logEvent(Analytics.SHARE, bundle);
                            PreferenceStore prefs = PreferenceStore.getInstance();
                            prefs.track(PreferenceStore.WALLPAPER_SHARED, wallpaper.id);
                            startActivity(Intent.createChooser(intent, "Share"));
                        }
                    });
                }

                // Category and collection labels are underlined to read as links. A click on
                // either opens the matching list screen, with the name as an extra.
                categoryView.setPaintFlags(categoryView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                // With no category, both the label and its parent row are hidden. The collection
                // label below checks this visibility.
                if (TextUtils.isEmpty(wallpaper.category)) {
                    ((ViewGroup) categoryView.getParent()).setVisibility(View.GONE);
                    categoryView.setVisibility(View.GONE);
                } else {
                    categoryView.setText(wallpaper.category);
                    categoryView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(WallpaperActivity.this, CategoryActivity.class);
                            intent.putExtra("category", wallpaper.category);
                            startActivity(intent);
                        }
                    });
                }

                TextView collectionView = (TextView) findViewById(R.id.labelCollection);
                if (wallpaper.collection != null && !wallpaper.collection.equals("")) {
                    // When the category label is not visible, the collection label drops its top
                    // margin so it starts the block without a gap.
                    if (categoryView.getVisibility() != View.VISIBLE) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) collectionView.getLayoutParams();
                        params.topMargin = 0;
                    }
                    collectionView.setText(wallpaper.collection);
                    collectionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(WallpaperActivity.this, CollectionActivity.class);
                            intent.putExtra("collection", wallpaper.collection);
                            startActivity(intent);
                        }
                    });
                } else {
                    // With no collection, the label is cleared and its parent row is hidden.
                    collectionView.setText(null);
                    ((ViewGroup) collectionView.getParent()).setVisibility(View.GONE);
                }
                collectionView.setPaintFlags(collectionView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                ImageButton favoriteButton = (ImageButton) findViewById(R.id.favorite_button);

                // Resolution reads as width x height, for example '1080 x 1920'. Size goes through
                // formatFileSize with two decimals, so 5,242,880 bytes shows as '5.00 MB'.
                TextView label_resolution = (TextView) findViewById(R.id.label_resolution);
                TextView label_size = (TextView) findViewById(R.id.label_size);
                label_resolution.setText(wallpaper.width + " x " + wallpaper.height);
                label_size.setText(getString(R.string.size) + formatFileSize(wallpaper.size, 2));

                saveWallpaperGroup = (ViewGroup) findViewById(R.id.save_wallpaper_group);
                saveWallpaperProgressGroup = (ViewGroup) findViewById(R.id.save_wallpaper_progress_group);
                deleteWallpaperGroup = (ViewGroup) findViewById(R.id.delete_wallpaper_group);
                saveWallpaperProgressBar = (ProgressBar) findViewById(R.id.save_wallpaper_progressbar);
                loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
                // With false, updateButtons only matches the save and delete rows to whether the
                // file is already on disk; it does not start a download.
                updateButtons(false);
                saveWallpaperGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The save action is wrapped so it can run now or after the permission
                        // dialog. updateButtons(true) starts a download only when the file is
                        // missing, and markFavorite adds the wallpaper to favorites if it is not
                        // already there.
                        pendingAction = new PendingAction() {
                            @Override
                            public void execute() {
                                AdManager adManager = AdManager.getInstance(getApplicationContext());
                                adManager.incrementActionCount();
                                updateButtons(true);

                                markFavorite();
                                Bundle bundle = new Bundle();
                                bundle.putString("id", wallpaper.id);
                                analytics.logEvent(Analytics.SAVE_WALLPAPER, bundle);
                                PreferenceStore prefs = PreferenceStore.getInstance();
                                prefs.track(PreferenceStore.WALLPAPER_SHARED, wallpaper.id);
                            }
                        };
                        // The dialog is requested only when neither storage permission is granted.
                        // If either one is held, the action runs at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                            ActivityCompat.requestPermissions(WallpaperActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                        } else {
                            pendingAction.execute();
                        }
                    }
                });

                deleteWallpaperGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pendingAction = new PendingAction() {
                            @Override
                            public void execute() {
                                // Delete removes the local file and puts the buttons back to the
                                // save state; when the file does not exist, the action does
                                // nothing.
                                File f = new File(wallpaper.getFilePath(getApplicationContext()));
                                if (f.exists()) {
                                    f.delete();
                                    updateButtons(false);
                                }
                            }
                        };
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                            ActivityCompat.requestPermissions(WallpaperActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                        } else {
                            pendingAction.execute();
                        }
                    }
                });
                // A survey from AppInitializer takes the slot, and the flag then skips the native
                // ad, so at most one of the two appears below the details.
                boolean nativeAdShown = false;
                final Context applicationContext = getApplicationContext();
                Survey survey = AppInitializer.getInstance(applicationContext).getSurvey();
                if (survey != null) {
                    nativeAdShown = true;
                    findViewById(R.id.surveyHolder).setVisibility(View.VISIBLE);
                    findViewById(R.id.surveyHolder).setBackgroundColor(Color.argb(100, 0, 0, 0));
                    findViewById(R.id.firstDivider).setVisibility(View.GONE);
                    survey.show((LinearLayout) findViewById(R.id.surveyHolder), WallpaperActivity.this, wallpaper.getColor());
                }
                if (!nativeAdShown) {
                    final NativeAd nativeAd = AdManager.getInstance(applicationContext).getNativeAd(applicationContext);
                    // Only an ad that reports isAdLoaded is shown. Its title, social context, icon
                    // and call-to-action text fill the ad card, and the action button is tinted
                    // with the wallpaper color by multiply.
                    if (nativeAd != null && nativeAd.isAdLoaded()) {
                        findViewById(R.id.nativeAdHolder).setVisibility(View.VISIBLE);
                        findViewById(R.id.nativeAdHolder).setBackgroundColor(Color.argb(100, 0, 0, 0));
                        findViewById(R.id.nativeAdView).setBackgroundColor(Color.argb(100, 0, 0, 0));
                        findViewById(R.id.adChoiceHolderHolder).setBackgroundColor(Color.argb(100, 0, 0, 0));
                        findViewById(R.id.adChoiceHolder).setBackgroundColor(Color.argb(100, 0, 0, 0));
                        findViewById(R.id.firstDivider).setVisibility(View.GONE);
                        String nativeAdAdTitle = nativeAd.getAdTitle();
                        String callToAction = nativeAd.getAdCallToAction();
                        String nativeAdAdSocialContext = nativeAd.getAdSocialContext();
                        ImageView adImageView = (ImageView) findViewById(R.id.adImageView);
                        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), adImageView);
                        ((TextView) findViewById(R.id.adTitle)).setText(nativeAdAdTitle);
                        TextView adDesc = (TextView) findViewById(R.id.adDescription);
                        adDesc.setText(nativeAdAdSocialContext);
                        Button actionButton = (Button) findViewById(R.id.adAction);
                        actionButton.setText(callToAction);
                        actionButton.setTextColor(Color.WHITE);
                        actionButton.getBackground().setColorFilter(wallpaper.getColor(), PorterDuff.Mode.MULTIPLY);
                        // Registering the card makes taps on it count as ad interactions. The
                        // AdChoices view replaces whatever its holder contained, so binding a
                        // second wallpaper does not stack them.
                        nativeAd.registerViewForInteraction(findViewById(R.id.nativeAdView));
                        AdChoicesView adChoicesView = new AdChoicesView(applicationContext, nativeAd, true);
                        ((ViewGroup) findViewById(R.id.adChoiceHolder)).removeAllViews();
                        ((ViewGroup) findViewById(R.id.adChoiceHolder)).addView(adChoicesView);
                    }

                }
                // Attribution links appear only when both unsplashProfileUrl and
                // unsplashLicenseUrl are present. Each one opens its own URL with a VIEW intent.
                if (wallpaper.unsplashProfileUrl != null && wallpaper.unsplashLicenseUrl != null) {
                    findViewById(R.id.unsplashHolder).setVisibility(View.VISIBLE);
                    TextView userView = (TextView) findViewById(R.id.labelUnsplashUser);
                    userView.setText(wallpaper.uploader);
                    TextView licenseView = (TextView) findViewById(R.id.labelUnsplashLicense);
                    licenseView.setText(R.string.unsplash);
                    // Both links copy the category label's paint flags and add underline, so they
                    // match its link style.
                    userView.setPaintFlags(categoryView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    licenseView.setPaintFlags(categoryView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    userView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(wallpaper.unsplashProfileUrl));
                            startActivity(intent);
                        }
                    });
                    licenseView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(wallpaper.unsplashLicenseUrl));
                            startActivity(intent);
                        }
                    });
                }

                final ViewGroup favoriteGroup = (ViewGroup) findViewById(R.id.favorite_group);
                // Toggles the favorite. A saved wallpaper is removed and the icon turns to the
                // outline; otherwise the wallpaper is added and the icon fills. Both branches play
                // the same pop animation, show a snackbar, log analytics and track the change in
                // PreferenceStore.
                favoriteGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ImageButton favoriteIcon = (ImageButton) v.findViewById(R.id.favorite_button);
                        if (favorites.contains(wallpaper)) {

                            AnimatorSet animatorSet = new AnimatorSet();
                            animators.put(favoriteIcon, animatorSet);

                            // Each axis scales from 0.2 to 1 over 500 ms with an overshoot, so the
                            // icon briefly grows past full size and settles. Both axes play
                            // together.
                            ObjectAnimator scaleX = ObjectAnimator.ofFloat(favoriteIcon, "scaleX", 0.2f, 1f);
                            scaleX.setDuration(500);
                            scaleX.setInterpolator(new OvershootInterpolator());
                            ObjectAnimator scaleY = ObjectAnimator.ofFloat(favoriteIcon, "scaleY", 0.2f, 1f);
                            scaleY.setDuration(500);
                            scaleY.setInterpolator(new OvershootInterpolator());
                            // The icon is swapped when the animation starts, so the new state
                            // appears at its smallest size and grows in.
                            scaleY.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    favoriteIcon.setImageResource(R.drawable.ic_favorite_border_24);
                                }
                            });

                            animatorSet.play(scaleX).with(scaleY);

                            animatorSet.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    clearAnimator(favoriteIcon);
                                }
                            });
                            animatorSet.start();

                            favorites.remove(wallpaper);
                            Snackbar.make(v, "Favorite Removed", Snackbar.LENGTH_LONG).show();
                            Bundle bundle = new Bundle();
                            bundle.putString("id", wallpaper.id);
                            bundle.putString("activity", "WallpaperActivity");
                            analytics.logEvent(Analytics.FAVORITE_REMOVED, bundle);
                            final PreferenceStore prefs = PreferenceStore.getInstance();
                            prefs.track(PreferenceStore.FAVORITE_REMOVED, wallpaper.id);
                        } else {
                            // The store is updated before the animation here and after it in the
                            // remove branch; both run in the same click, so the order does not
                            // change what the user sees.
                            favorites.add(wallpaper);
                            AnimatorSet animatorSet = new AnimatorSet();
                            animators.put(favoriteIcon, animatorSet);

                            ObjectAnimator scaleX = ObjectAnimator.ofFloat(favoriteIcon, "scaleX", 0.2f, 1f);
                            scaleX.setDuration(500);
                            scaleX.setInterpolator(new OvershootInterpolator());
                            ObjectAnimator scaleY = ObjectAnimator.ofFloat(favoriteIcon, "scaleY", 0.2f, 1f);
                            scaleY.setDuration(500);
                            scaleY.setInterpolator(new OvershootInterpolator());
                            scaleY.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    favoriteIcon.setImageResource(R.drawable.ic_favorite_24);
                                }
                            });

                            animatorSet.play(scaleX).with(scaleY);

                            animatorSet.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    clearAnimator(favoriteIcon);
                                }
                            });
                            animatorSet.start();

                            Snackbar.make(v, "Favorite Added", Snackbar.LENGTH_LONG).show();
                            Bundle bundle = new Bundle();
                            bundle.putString("id", wallpaper.id);
                            bundle.putString("activity", "WallpaperActivity");
                            analytics.logEvent(Analytics.FAVORITE_ADDED, bundle);
                            final PreferenceStore prefs = PreferenceStore.getInstance();
                            prefs.track(PreferenceStore.FAVORITE_ADDED, wallpaper.id);
                        }
                    }
                });
                // Double tap on the image toggles the favorite state
                thumbnailDrawee.setOnTouchListener(new View.OnTouchListener() {
                    // Only double taps are acted on; the other gesture callbacks keep the defaults
                    // of SimpleOnGestureListener.
                    private GestureDetector detector = new GestureDetector(WallpaperActivity.this, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDoubleTap(MotionEvent e) {
                            // Reuses the favorite group's click handler, so a double tap gives the
                            // same animation, snackbar and tracking as a tap on the heart.
                            favoriteGroup.callOnClick();
                            return super.onDoubleTap(e);
                        }
                    });

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        detector.onTouchEvent(event);
                        // Returning true consumes every touch on the image, so the drawee does no
                        // other touch handling of its own.
                        return true;
                    }
                });

                ImageButton setWallpaperButton = (ImageButton) findViewById(R.id.set_wallpaper_button);
                setWallpaperGroup = (ViewGroup) findViewById(R.id.set_wallpaper_group);
                setWallpaperProgressGroup = (ViewGroup) findViewById(R.id.set_wallpaper_progress_group);

                setWallpaperGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Premium wallpapers are locked behind the pro dialog only in release
                        // builds; other builds go straight to setting them.
                        if (wallpaper.premium && WallzyApplication.isRelease()) {
                            showProDialog();
                        } else {
                            pendingAction = new PendingAction() {
                                @Override
                                public void execute() {
                                    // A file already on disk is set at once. Otherwise the file is
                                    // downloaded first and set from the download callback, which
                                    // runs only if the activity was not paused during the
                                    // download, because a pause moves the task to a notification.
                                    AdManager adManager = AdManager.getInstance(getApplicationContext());
                                    adManager.incrementActionCount();
                                    final File f = new File(wallpaper.getFilePath(getApplicationContext()));
                                    if (f.exists()) {
                                        try {
                                            setWallpaperFromFile(f.getPath());

                                            markFavorite();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        showWaitMessage();
                                        DownloadTask downloadTask = new DownloadTask(wallpaper.downloadUrl, f.getPath(), saveWallpaperProgressBar, new ResultCallback() {
                                            @Override
                                            public void onResult(Boolean success) {
                                                if (success) {
                                                    try {
                                                        setWallpaperFromFile(f.getPath());
                                                        markFavorite();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                                        downloadTask.startDownload();
                                    }
                                }
                            };
                            // Here only the write permission is checked, and the dialog asks for
                            // write alone when it is missing.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(WallpaperActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                            } else {
                                pendingAction.execute();
                            }
                        }
                    }
                });

                // A long press hands the file to other apps through the system 'set as' chooser
                // instead of setting it here. Returning true means the long press does not also
                // fire the click listener.
                setWallpaperGroup.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (wallpaper.premium && WallzyApplication.isRelease()) {
                            showProDialog();
                            return true;
                        }
                        pendingAction = new PendingAction() {
                            @Override
                            public void execute() {
                                AdManager adManager = AdManager.getInstance(getApplicationContext());
                                adManager.incrementActionCount();
                                final File f = new File(wallpaper.getFilePath(getApplicationContext()));
                                if (f.exists()) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                                        // The read grant lets whichever app is chosen open the
                                        // content URI; it is added again below with addFlags.
                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            String authority = "com.sylavik.wallzy.provider";
                                            if (WallzyApplication.isDebug()) authority = "com.sylavik.wallzyPro.provider";
                                            Uri contentUri = FileProvider.getUriForFile(applicationContext, authority, f);
                                            intent.setDataAndType(contentUri, "image/*");
                                        } else {
                                            intent.setDataAndType(Uri.fromFile(f), "image/*");
                                        }
                                        intent.putExtra("jpg", "image/*");
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        // Request code 0 is passed, but onActivityResult only
                                        // calls super, so the chooser's result is not used.
                                        startActivityForResult(Intent.createChooser(intent, WallpaperActivity.this.getString(R.string.set_as)), 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    showWaitMessage();
                                    DownloadTask downloadTask = new DownloadTask(wallpaper.downloadUrl, f.getPath(), saveWallpaperProgressBar, new ResultCallback() {
                                        @Override
                                        public void onResult(Boolean success) {
                                            if (success) {
                                                try {
                                                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                        String authority = "com.sylavik.wallzy.provider";
                                                        if (WallzyApplication.isDebug()) authority = "com.sylavik.wallzyPro.provider";
                                                        Uri contentUri = FileProvider.getUriForFile(applicationContext, authority, f);
                                                        intent.setDataAndType(contentUri, "image/*");
                                                    } else {
                                                        intent.setDataAndType(Uri.fromFile(f), "image/*");
                                                    }
                                                    intent.putExtra("jpg", "image/*");
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    startActivityForResult(Intent.createChooser(intent, WallpaperActivity.this.getString(R.string.set_as)), 0);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                    downloadTask.startDownload();
                                }
                            }
                        };
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                            ActivityCompat.requestPermissions(WallpaperActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                        } else {
                            pendingAction.execute();
                        }
                        return true;
                    }
                });

                customizeWallpaperGroup = (ViewGroup) findViewById(R.id.customize_wallpaper_group);
                customizeWallpaperProgressGroup = (ViewGroup) findViewById(R.id.customize_wallpaper_progress_group);
                // A text-style wallpaper hides the set button and gives the customize button and
                // its progress twin weight 2, so they fill the space the set button leaves.
                if (wallpaper.textStyle != null) {
                    setWallpaperGroup.setVisibility(View.GONE);

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) customizeWallpaperGroup.getLayoutParams();
                    params.weight = 2;
                    customizeWallpaperGroup.setLayoutParams(params);
                    params = (LinearLayout.LayoutParams) customizeWallpaperProgressGroup.getLayoutParams();
                    params.weight = 2;
                    customizeWallpaperProgressGroup.setLayoutParams(params);
                }
                customizeWallpaperGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (wallpaper.premium && WallzyApplication.isRelease()) {
                            showProDialog();
                        } else {
                            pendingAction = new PendingAction() {
                                @Override
                                public void execute() {
                                    AdManager adManager = AdManager.getInstance(getApplicationContext());
                                    adManager.incrementActionCount();
                                    // The progress group stands in for the customize button until
                                    // the editor is launched or the download callback runs.
                                    customizeWallpaperProgressGroup.setVisibility(View.VISIBLE);
                                    customizeWallpaperGroup.setVisibility(View.GONE);
                                    final File f = new File(wallpaper.getFilePath(getApplicationContext()));
                                    if (f.exists()) {
                                        try {
                                            // The editor receives both the local file path and the
                                            // wallpaper as JSON; a failure to start it is printed,
                                            // and the button comes back either way.
                                            Intent intent = new Intent(WallpaperActivity.this, WallpaperEditerActivity.class);
                                            intent.putExtra("filePath", wallpaper.getFilePath(getApplicationContext()));
                                            intent.putExtra("wallpaper", wallpaper.toJson().toString());
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        customizeWallpaperProgressGroup.setVisibility(View.GONE);
                                        customizeWallpaperGroup.setVisibility(View.VISIBLE);
                                    } else {
                                        showWaitMessage();
                                        DownloadTask downloadTask = new DownloadTask(wallpaper.downloadUrl, f.getPath(), saveWallpaperProgressBar, new ResultCallback() {
                                            @Override
                                            public void onResult(Boolean success) {
                                                if (success) {
                                                    try {
                                                        Intent intent = new Intent(WallpaperActivity.this, WallpaperEditerActivity.class);
                                                        intent.putExtra("filePath", wallpaper.getFilePath(getApplicationContext()));
                                                        intent.putExtra("wallpaper", wallpaper.toJson().toString());
                                                        startActivity(intent);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                customizeWallpaperProgressGroup.setVisibility(View.GONE);
                                                customizeWallpaperGroup.setVisibility(View.VISIBLE);
                                            }
                                        });
                                        downloadTask.startDownload();

                                    }
                                }
                            };
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                                ActivityCompat.requestPermissions(WallpaperActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                            } else {
                                pendingAction.execute();
                            }
                        }
                    }
                });

                // Only favorites change the heart icon here; non-favorites keep whatever icon the
                // button already shows.
                if (favorites.contains(wallpaper)) {
                    favoriteButton.setImageResource(R.drawable.ic_favorite_24);
                }

                setTitle(null);
            }
        });
        // Runs after the UI body above because both are on the main looper in that order. It
        // tracks the view of the current wallpaper and broadcasts WALLZY_ADAPTER_BACK with pause
        // set to true. Back and up navigation send the same action without that extra.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (WallpaperActivity.this.wallpaper != null) {
                    final PreferenceStore prefs = PreferenceStore.getInstance();
                    prefs.track(PreferenceStore.WALLPAPER_VIEWED, wallpaper.id);
                }

                Intent intent = new Intent("WALLZY_ADAPTER_BACK");
                intent.putExtra("pause", true);
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Downloads one wallpaper file with FileDownloader and mirrors progress on the save progress
     * bar. While the activity is visible, completion goes to the optional ResultCallback. Once
     * onPause calls prepareNotification, progress, completion and errors are shown in a system
     * notification under the wallpaper id, and the callback is skipped.
     */
    class DownloadTask {
        String url;
        String filePath;
        BaseDownloadTask downloader;
        /**
         * Becomes true when prepareNotification runs; after that the listener reports through the
         * notification and never calls the callback.
         */
        boolean notificationShown = false;
        ProgressBar progressBar;

        Notification.Builder notificationBuilder;
        Notification notification;
        /**
         * Time of the last notification update, from System.nanoTime. It starts at 0 and is set
         * each time progress refreshes the notification.
         */
        long lastNotifyTime;
        /**
         * startDownload sets this from System.nanoTime; progress uses it as the base for the
         * remaining-time estimate.
         */
        long startTime;
        NotificationManager notificationManager;
        ResultCallback callback;
        /**
         * The thumbnail Glide loads for the big picture style. It stays null if it has not arrived
         * by the time the download completes.
         */
        Bitmap bigPicture;

        /**
         * Used by the plain save, which has no callback. The bar spins in indeterminate mode until
         * connected gives it a real percentage.
         */
        DownloadTask(String url, String filePath, ProgressBar progressBar) {
            this.url = url;
            this.filePath = filePath;
            this.progressBar = progressBar;
            this.progressBar.setIndeterminate(true);
        }

        /**
         * Used by set and customize, which act on the file when the callback reports success. The
         * bar starts at 0 of 100.
         */
        DownloadTask(String url, String filePath, ProgressBar progressBar, ResultCallback callback) {
            this.url = url;
            this.filePath = filePath;
            this.progressBar = progressBar;
            this.callback = callback;
            this.progressBar.setMax(100);
            this.progressBar.setProgress(0);
        }

        /**
         * Moves this download to a system notification; onPause calls it while the transfer runs.
         * The builder is made only once, so a second pause only sets the flag again. The notice is
         * ongoing with an indeterminate bar, uses the wallpaper id as its notification id, and
         * when tapped reopens this screen with the wallpaper as JSON.
         */
        void prepareNotification() {
            notificationShown = true;
            if (notificationManager == null)
                notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            if (notificationBuilder == null) {
                notificationBuilder = new Notification.Builder(getApplicationContext());
                notificationBuilder.setOngoing(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notificationBuilder.setCategory(Notification.CATEGORY_PROGRESS);
                }
                notificationBuilder.setSmallIcon(R.drawable.ic_logo_white);
                notificationBuilder.setWhen(startTime);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    notificationBuilder.setCategory(Notification.CATEGORY_STATUS);
                // Title rules: 'Not Available' with an uploader gives 'Wallpaper by' plus the
                // uploader; any other title gives the title plus 'by' plus the uploader; no
                // wallpaper or title gives 'Wallpaper'. A real title is then replaced below by
                // 'Saving' plus the title.
                if (wallpaper != null && wallpaper.title != null) {
                    if (wallpaper.title.equals("Not Available") && wallpaper.uploader != null)
                        notificationBuilder.setContentTitle("Wallpaper by " + wallpaper.uploader);
                    else
                        notificationBuilder.setContentTitle(wallpaper.title + " by " + wallpaper.uploader);
                } else
                    notificationBuilder.setContentTitle("Wallpaper");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    notificationBuilder.setContentText("Please wait...");
                Intent intent = new Intent(WallpaperActivity.this, WallpaperActivity.class);
                intent.putExtra("json", wallpaper.toJson().toString());
                // Request code 0 with FLAG_UPDATE_CURRENT means all such notifications share one
                // PendingIntent, and its JSON extra is replaced by the latest wallpaper.
                PendingIntent pendingIntent = PendingIntent.getActivity(WallpaperActivity.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(pendingIntent);
                if (wallpaper.title != null && !wallpaper.title.equals("Not Available"))
                    notificationBuilder.setContentTitle("Saving " + wallpaper.title);
                notificationBuilder.setProgress(100, 0, true);
                // Android O needs a channel before a notification can show. Creating the channel
                // again with the same id does not add a second channel, so it is done every time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        if (notificationManager != null) {
                            String CHANNEL_ID = "wallpaper_downloading";
                            CharSequence name = "Wallpaper Download Notification";
                            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
                            notificationManager.createNotificationChannel(mChannel);
                            notificationBuilder.setChannelId(CHANNEL_ID);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Notification.Builder.build exists only from Jelly Bean; older versions fall back
                // to getNotification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    notification = notificationBuilder.build();
                else notification = notificationBuilder.getNotification();
                notificationManager.notify(Integer.parseInt(wallpaper.id), notification);
                // Loads the thumbnail for the big picture of the completed notification
                SimpleTarget thumbnailTarget = new SimpleTarget<GlideBitmapDrawable>() {
                    @Override
                    public void onResourceReady(GlideBitmapDrawable resource, GlideAnimation<? super GlideBitmapDrawable> thumbnailAnimator) {
                        bigPicture = resource.getBitmap();
                    }
                };
                // Glide loads asynchronously; onResourceReady fills bigPicture whenever the
                // thumbnail arrives, and showCompletedNotification uses it only if it is already
                // there.
                if (wallpaper.imageUrl != null)
                    Glide.with(getApplicationContext()).load(wallpaper.imageUrl).into(thumbnailTarget);
            }
        }

        /**
         * Starts the file download and puts the save row into its progress state. The row switches
         * for every download, including those started by set and customize. The listener drives
         * the bar, the optional notification and the final updateButtons call.
         */
        void startDownload() {
            FileDownloader.setup(getApplicationContext());
            Analytics.log(TAG, "Starting Download url=" + url);
            Analytics.log(TAG, "filePath=" + filePath);
            // Registering this task lets onPause find the latest download; a newer task replaces
            // an older one in the field.
            downloadTask = this;
            deleteWallpaperGroup.setVisibility(View.GONE);
            saveWallpaperProgressGroup.setVisibility(View.VISIBLE);
            saveWallpaperGroup.setVisibility(View.GONE);
            // Base time for the remaining-time estimate: progress divides the elapsed time since
            // this point by the percent done.
            startTime = System.nanoTime();
            FileDownloadListener downloadListener = new FileDownloadListener() {
                @Override
                protected void started(BaseDownloadTask task) {
                    Analytics.log(TAG, "Downloading started");
                }

                @Override
                protected void connected(BaseDownloadTask task, String etag, boolean fromBreakpoint, int soFarBytes, int totalBytes) {
                    Analytics.log(TAG, "Downloading connected");
                    // Once connected, the bar leaves the indeterminate mode that the
                    // three-argument constructor turned on and counts 0 to 100.
                    progressBar.setIndeterminate(false);
                    progressBar.setMax(100);
                    progressBar.setProgress(0);
                }

                @Override
                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    // Percent done, rounded down: 1,500,000 of 6,000,000 bytes gives 25, and
                    // 5,999,999 of 6,000,000 gives 99.
                    int progress = (int) Math.floor(((float) soFarBytes / (float) totalBytes) * 100);
                    Analytics.log(TAG, "Downloading progress=" + progress);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        progressBar.setProgress(progress, true);
                    } else {
                        progressBar.setProgress(progress);
                    }
                    if (notificationShown) {

                        long currentTime = System.nanoTime();
                        // Nanoseconds are converted to whole seconds, so diff stays 0 until a full
                        // second has passed since the last update.
                        long diff = (currentTime - lastNotifyTime) / 1000000000;
                        // Update the notification at most once per second
                        if (diff >= 1 && progress > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            notificationBuilder.setProgress(100, progress, false);
                            lastNotifyTime = currentTime;
                            // Remaining time is extrapolated linearly. For example, 10 s elapsed
                            // at 25 percent gives 0.4 s per percent, and times the 75 percent left
                            // that is 30 s, shown as '30 secs left'. The progress > 0 check above
                            // prevents division by zero.
                            long diffTime = currentTime - startTime;
                            long timePerPercent = diffTime / progress;
                            long left = (100 - progress) * timePerPercent;
                            int leftInSeconds = (int) (left / 1000000000);
                            notificationBuilder.setContentText(formatRemaining(leftInSeconds) + " left");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                notification = notificationBuilder.build();
                            else
                                notification = notificationBuilder.getNotification();
                            notificationManager.notify(Integer.parseInt(wallpaper.id), notification);
                        }
                    }
                }

                @Override
                protected void blockComplete(BaseDownloadTask task) {
                    Analytics.log(TAG, "Downloading block completed");
                }

                @Override
                protected void retry(BaseDownloadTask task, Throwable e, int retryingTimes, int soFarBytes) {
                    Analytics.log(TAG, "Downloading retry");
                }

                @Override
                protected void completed(BaseDownloadTask task) {
                    Analytics.log(TAG, "Downloading completed");
                    if (notificationShown) {
                        // With a notification, the user is told there and the callback is skipped.
                        // Otherwise the callback runs after the buttons are updated, so the file
                        // already shows as saved.
                        showCompletedNotification();
                    }
                    // The media scanner is told about the new file so that gallery apps can list
                    // it.
                    MediaScannerConnection.scanFile(getApplicationContext(),
                            new String[]{filePath},
                            new String[]{"image/*"},
                            null);
                    // A visible set progress group makes updateButtons run set again on the new
                    // file; a visible customize progress group is only cleared.
                    updateButtons(false);
                    if (!notificationShown && callback != null) callback.onResult(true);
                }

                @Override
                protected void warn(BaseDownloadTask task) {

                }

                @Override
                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    Analytics.log(TAG, "Downloading paused");
                }

                @Override
                protected void error(BaseDownloadTask task, Throwable e) {
                    Analytics.log(TAG, "Downloading error");

                    e.printStackTrace();
                    // Under a notification, a failure turns the notice into a dismissible 'Error
                    // Downloading Wallpaper' entry with the bar removed. Without a notification,
                    // the callback reports false instead.
                    if (notificationShown && wallpaper != null && wallpaper.id != null) {
                        notificationBuilder.setContentTitle("Error Downloading Wallpaper");
                        notificationBuilder.setProgress(0, 0, false);
                        notificationBuilder.setOngoing(false);
                        notificationBuilder.setAutoCancel(true);
                        Notification n;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            n = notificationBuilder.build();
                        else n = notificationBuilder.getNotification();
                        notificationManager.notify(Integer.parseInt(wallpaper.id), n);
                    }
                    if (!notificationShown && callback != null) callback.onResult(false);
                }

                @Override
                protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                }
            };
            // Writes to filePath with a fixed User-Agent header and up to 10 automatic retries;
            // the listener only logs each retry.
            downloader = FileDownloader.getImpl().create(url).setPath(filePath)
                    .addHeader("User-Agent", "Wallzy ( 1.7.5 )")
                    .setAutoRetryTimes(10)
                    .setListener(downloadListener);
            downloader.start();
        }

        // Upper bounds in seconds for each unit in timeUnitNames
        private int[] timeThresholds = {1, 60, 3600, 86400, 604800, 31536000, Integer.MAX_VALUE};
        /**
         * Unit names line up with the first six thresholds; the last threshold, Integer.MAX_VALUE,
         * only closes the year range.
         */
        public String[] timeUnitNames = {"sec", "min", "hour", "day", "week", "year"};

        /**
         * Finds the first threshold above the value and divides by the one before it, using
         * integer division. So 90 gives '1 min', 125 gives '2 mins', 7200 gives '2 hours' and 0
         * gives '0 sec'. The plural 's' is added only when the count is above 1.
         */
        String formatRemaining(int seconds) {
            String s = "";
            for (int i = 1; i < timeThresholds.length; i++) {
                if (seconds < timeThresholds[i]) {
                    int time = seconds / timeThresholds[i - 1];
                    s = time + " " + timeUnitNames[i - 1];
                    if (time > 1) s += "s";
                    break;
                }
            }
            return s;
        }

        /**
         * Replaces the ongoing progress notice with a finished one under the same id, cancelling
         * first and then posting. A tap reopens this screen. Two actions either send the file to
         * SetWallpaper as a broadcast or open the editor. The big picture style is attached only
         * if the Glide thumbnail arrived.
         */
        void showCompletedNotification() {
            // The buttons are updated here, and completed calls updateButtons again afterwards, so
            // the row shows the saved file even if posting the notice fails.
            updateButtons(false);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            if (bigPicture != null) {
                style.bigPicture(bigPicture);
                builder.setStyle(style);
            }
            if (wallpaper != null && wallpaper.title != null) {
                if (wallpaper.title.equals("Not Available") && wallpaper.uploader != null) {
                    builder.setContentTitle("Wallpaper by " + wallpaper.uploader + " Downloaded");
                    if (bigPicture != null)
                        style.setBigContentTitle("Wallpaper by " + wallpaper.uploader + " Downloaded");
                } else {
                    builder.setContentTitle(wallpaper.title + " by " + wallpaper.uploader + " Downloaded");
                    if (bigPicture != null)
                        style.setBigContentTitle(wallpaper.title + " by " + wallpaper.uploader + " Downloaded");
                }
            } else {
                builder.setContentTitle("Wallpaper Downloaded");
                if (bigPicture != null) style.setBigContentTitle("Wallpaper Downloaded");
            }
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setSmallIcon(R.drawable.ic_logo_white);
            builder.setDefaults(Notification.DEFAULT_ALL);
            int id = Integer.parseInt(wallpaper.id);
            notificationManager.cancel(id);

            Intent wallpaperIntent = new Intent(WallpaperActivity.this, WallpaperActivity.class);
            wallpaperIntent.putExtra("json", wallpaper.toJson().toString());
            // Request codes id + 1, id + 2 and id + 3 keep the three PendingIntents apart from
            // each other and, for positive ids, from the code-0 intent used while downloading.
            // FLAG_CANCEL_CURRENT drops any older intent with the same code, so the extras are
            // always fresh.
            PendingIntent wallpaperPending = PendingIntent.getActivity(WallpaperActivity.this, id + 1, wallpaperIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Intent setIntent = new Intent(WallpaperActivity.this, SetWallpaper.class);
            setIntent.putExtra("filePath", wallpaper.getFilePath(getApplicationContext()));
            setIntent.putExtra("wallpaper", wallpaper.toJson().toString());
            // The Set action is delivered as a broadcast to SetWallpaper with the file path and
            // the wallpaper JSON; Customize opens the editor with the same two extras.
            PendingIntent setPending = PendingIntent.getBroadcast(WallpaperActivity.this, id + 2, setIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Intent editIntent = new Intent(WallpaperActivity.this, WallpaperEditerActivity.class);
            editIntent.putExtra("filePath", wallpaper.getFilePath(getApplicationContext()));
            editIntent.putExtra("wallpaper", wallpaper.toJson().toString());
            PendingIntent editPending = PendingIntent.getActivity(WallpaperActivity.this, id + 3, editIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            builder.setContentIntent(wallpaperPending);
            builder.addAction(R.drawable.ic_logo_white, "Set", setPending);
            builder.addAction(R.drawable.ic_edit_white_24, "Customize", editPending);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    if (notificationManager != null) {
                        String CHANNEL_ID = "wallpaper_downloading";
                        CharSequence name = "Wallpaper Download Notification";
                        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
                        notificationManager.createNotificationChannel(mChannel);
                        builder.setChannelId(CHANNEL_ID);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                notification = builder.build();
            else notification = builder.getNotification();
            notificationManager.notify(id, notification);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 is shared by every storage action, so whatever pendingAction holds last
        // is what runs. Only the first result is checked; that is the write permission in every
        // request here, so granting write alone is enough. A denial does nothing.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pendingAction.execute();
        }
    }

    // Encodes an id as letters: 0 -> A, 25 -> Z, 26 -> AA, ...
    public static String encodeWallId(int val) {
        // Bijective base 26 with A to Z as the digits. The last letter is val % 26, and the prefix
        // encodes val / 26 minus 1. For 27 that is letter 'B' with prefix encodeWallId(0) = 'A',
        // giving 'AB'. Negative values become '-' plus the code of -val - 1, so -1 gives '-A'.
        if (val < 0) {
            return "-" + encodeWallId((-val) - 1);
        }
        int r = val / 26;
        int c = 65 + (val % 26);
        char character = (char) c;
        if (r == 0) {
            return "" + character;
        } else {
            return encodeWallId(r - 1) + character;
        }
    }

    // Inverse of encodeWallId
    public static int decodeWallId(String str) {
        // A long, so the largest ids do not overflow before the final subtraction.
        long num = 0;
        // Reads the letters left to right as digits 1 to 26 weighted by powers of 26, then
        // subtracts 1. For 'AB' that is 26 × 1 + 1 × 2 = 28, minus 1 is 27, which matches
        // encodeWallId. Only uppercase A to Z map onto digits 1 to 26.
        int i = str.length() - 1;
        while (i >= 0) {
            num = (long) (num + Math.pow(26, i) * (str.charAt((str.length() - i) - 1) - 65 + 1));
            i--;
        }
        return (int) (num - 1);
    }

    /**
     * This activity implements WallpaperSaveTask.Listener, and onWallpaperSet below handles the
     * outcome of the set.
     */
    void setWallpaperFromFile(String filePath) {
        new WallpaperSaveTask(this, filePath, WallpaperSaveTask.DEFAULT_MODE);
    }

    void showWaitMessage() {
        // Only files over 5 MiB, 5 × 1024 × 1024 = 5,242,880 bytes, get the note that a
        // notification will follow; smaller downloads show nothing.
        if (wallpaper != null && wallpaper.size > 5 * 1024 * 1024) {
            Snackbar.make(rootView, "No need to wait. we will notify you", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Adds the wallpaper to favorites only if it is not already there, so saving or setting a
     * favorite does not log a second FAVORITE_ADDED. It fills the heart without the pop animation.
     */
    void markFavorite() {
        if (!favorites.contains(wallpaper)) {
            favorites.add(wallpaper);
            ImageButton favoriteButton = (ImageButton) findViewById(R.id.favorite_button);
            favoriteButton.setImageResource(R.drawable.ic_favorite_24);
            Bundle bundle = new Bundle();
            bundle.putString("id", wallpaper.id);
            bundle.putString("activity", "WallpaperActivity");
            analytics.logEvent(Analytics.FAVORITE_ADDED, bundle);
            final PreferenceStore prefs = PreferenceStore.getInstance();
            prefs.track(PreferenceStore.FAVORITE_ADDED, wallpaper.id);
        }
    }

    /**
     * Shows the upgrade dialog at full width on a transparent window background, and logs
     * PRO_DIALOG for the showing. Its button opens the store listing for the pro package, falls
     * back to the web listing when nothing handles the market scheme, then dismisses the dialog
     * and logs GO_PRO.
     */
    public void showProDialog() {
        LayoutInflater inflater = getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.dialog_pro, null);
        Button dialogButton = (Button) dialogLayout.findViewById(R.id.button);
        AlertDialog.Builder builder = new AlertDialog.Builder(WallpaperActivity.this).setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.sylavik.wallzyPro&referrer=utm_source%3DFreeAppWall%26utm_content%3DDialog")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.sylavik.wallzyPro&referrer=utm_source%3DFreeAppWall%26utm_content%3DDialog")));
                }
                if (dialog.isShowing()) dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putString("Activity", "WallpaperActivity");
                bundle.putString("Result", "Go Pro");
                analytics.logEvent(Analytics.GO_PRO, bundle);
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.windowAnimations = R.style.PauseDialogAnimation;
            window.setAttributes(layoutParams);
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        Bundle bundle = new Bundle();
        bundle.putString("Activity", "WallpaperActivity");
        analytics.logEvent(Analytics.PRO_DIALOG, bundle);
    }

    /**
     * Loads the image through Fresco. A text style with a positive blurRadius adds a blur
     * postprocessor at half that radius, so 10 becomes 5, and passes the old controller so the
     * drawee can reuse it. Otherwise the wallpaper color fills the background while loading, and
     * the aspect ratio is width over height, so 1080 x 1920 gives 0.5625.
     */
    void loadImage(Wallpaper wallpaper, SimpleDraweeView simpleDraweeView) {
        Analytics.log("WallpaperActivity: Loading image " + wallpaper.imageUrl);
        if (wallpaper.textStyle != null && wallpaper.textStyle.blurRadius > 0) {
            BlurPostProcessor transformation = new BlurPostProcessor(wallpaper.textStyle.blurRadius / 2, this, 5);
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(wallpaper.imageUrl))
                    .setPostprocessor(transformation)
                    .build();
            PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(thumbnailDrawee.getController())
                    .build();
            thumbnailDrawee.setController(controller);
        } else {
            simpleDraweeView.setBackgroundColor(wallpaper.getColor());
            simpleDraweeView.setImageURI(wallpaper.imageUrl);
            simpleDraweeView.setAspectRatio((float) wallpaper.width / (float) wallpaper.height);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation tells the list screen to resume through WALLZY_ADAPTER_BACK and finishes
        // with the return transition on Lollipop and later. Every menu item is reported as
        // handled.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent("WALLZY_ADAPTER_BACK");
            sendBroadcast(intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) finishAfterTransition();
            else finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // The back broadcast carries no pause extra, unlike the one showWallpaper sends. The
        // 'experimental_ui' setting, true by default, chooses between the return transition and a
        // plain finish on Lollipop and later.
        Intent intent = new Intent("WALLZY_ADAPTER_BACK");
        sendBroadcast(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
            final boolean superExperimental = preferences.getBoolean("experimental_ui", true);
            if (!superExperimental) {
                finish();
            } else finishAfterTransition();
        } else finish();
        super.onBackPressed();
    }


    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // The image is released while paused; onResume loads it again from the current wallpaper.
        thumbnailDrawee.clearImage();
        // A download still running when the screen is left moves to a system notification, and
        // from then on its callback does not run.
        if (downloadTask != null && downloadTask.downloader != null && downloadTask.downloader.isRunning()) {
            downloadTask.prepareNotification();
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.sylavik.wallzyPro.WallpaperActivity");
        super.onResume();
        // Only resumes that follow a pause reload the image and check the review dialog; the first
        // onResume finds paused still false.
        if (paused) {
            if (wallpaper != null) loadImage(wallpaper, thumbnailDrawee);
            PreferenceStore prefs = PreferenceStore.getInstance();
            int wallsSet = prefs.getInt("wallpapersSet");
            // The review dialog is shown only once: when the 'wallpapersSet' count reaches the
            // remote 'show_dialog_after' value and 'show_review_dialog' is on. The stored
            // 'app_review_dialog_shown' flag blocks it after that.
            if (wallsSet >= remoteConfig.getLong("show_dialog_after")) {
                boolean reviewDialogEnabled = remoteConfig.getBoolean("show_review_dialog");
                if (reviewDialogEnabled && !prefs.getBoolean("app_review_dialog_shown", false)) {
                    showReviewDialog();
                    prefs.putBoolean("app_review_dialog_shown", true);
                }
            }
        }
    }

    /**
     * A two-step rating prompt driven by button tags. Yes1 and No1 ask whether the user likes the
     * app. Yes1 relabels the buttons as Yes2 and No2 to ask for a rating. No1 hides the positive
     * button and leaves No3 to close. Yes2 opens this package's store page. Back and outside taps
     * are disabled, so only a button ends the dialog.
     */
    void showReviewDialog() {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        analytics.logEvent("app_rate_dialog_shown", new Bundle());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.app_review_dialog_layout);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag, not the view id, holds the dialog's state, and the same listener serves
                // both buttons.
                if (view.getTag().equals("Yes1")) {
                    // likes the app: ask for a rating
                    ((TextView) dialog.findViewById(R.id.ques_label)).setText(R.string.rate_app_1);
                    ((TextView) dialog.findViewById(R.id.positive_btn)).setText(R.string.sure);
                    dialog.findViewById(R.id.positive_btn).setTag("Yes2");
                    ((TextView) dialog.findViewById(R.id.negative_btn)).setText(R.string.not_now);
                    dialog.findViewById(R.id.negative_btn).setTag("No2");

                    analytics.logEvent("app_like", new Bundle());
                    analytics.logEvent(Analytics.RATE_LIKE, new Bundle());

                } else if (view.getTag().equals("No1")) {
                    // does not like the app
                    ((TextView) dialog.findViewById(R.id.ques_label)).setText(R.string.thanks_for_feedback);
                    dialog.findViewById(R.id.positive_btn).setVisibility(View.GONE);
                    ((TextView) dialog.findViewById(R.id.negative_btn)).setText(R.string.dismiss);
                    dialog.findViewById(R.id.negative_btn).setTag("No3");

                    analytics.logEvent("app_dislike", new Bundle());
                } else if (view.getTag().equals("Yes2")) {
                    // agreed to rate: open the store page
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + getPackageName())));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                    analytics.logEvent("app_rate_redirected", new Bundle());
                    dialog.dismiss();
                } else if (view.getTag().equals("No2")) {
                    // declined to rate
                    dialog.dismiss();
                } else if (view.getTag().equals("No3")) {
                    // dismissed after not liking the app
                    dialog.dismiss();
                }
            }
        };

        // Tags are set before the dialog is shown, so the first tap always sees Yes1 or No1.
        dialog.findViewById(R.id.positive_btn).setOnClickListener(listener);
        dialog.findViewById(R.id.positive_btn).setTag("Yes1");
        dialog.findViewById(R.id.negative_btn).setOnClickListener(listener);
        dialog.findViewById(R.id.negative_btn).setTag("No1");
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.windowAnimations = R.style.PauseDialogAnimation;
            window.setAttributes(layoutParams);
        }
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Matches the save, delete and pending set or customize rows to whether the file exists, and
     * records that state in favorites. With the file present, delete is shown; without it, save is
     * shown, and a true startDownload starts a download with no callback. Any exception, such as a
     * null wallpaper before showWallpaper ran, is printed and ignored.
     */
    void updateButtons(Boolean startDownload) {
        try {
            File f = new File(wallpaper.getFilePath(getApplicationContext()));
            if (f.exists()) {
                deleteWallpaperGroup.setVisibility(View.VISIBLE);
                saveWallpaperGroup.setVisibility(View.GONE);
                saveWallpaperProgressGroup.setVisibility(View.GONE);
                // resume a set that was waiting for the download; a waiting customize only gets
                // its button back, as the download's callback opens the editor
                if (customizeWallpaperProgressGroup != null && customizeWallpaperProgressGroup.isShown()) {
                    customizeWallpaperProgressGroup.setVisibility(View.GONE);
                    customizeWallpaperGroup.setVisibility(View.VISIBLE);
                }
                if (setWallpaperProgressGroup != null && setWallpaperProgressGroup.isShown()) {
                    setWallpaperProgressGroup.setVisibility(View.GONE);
                    setWallpaperGroup.setVisibility(View.VISIBLE);
                    setWallpaperGroup.callOnClick();
                }
                favorites.markDownloaded(wallpaper);
            } else {
                deleteWallpaperGroup.setVisibility(View.GONE);
                saveWallpaperGroup.setVisibility(View.VISIBLE);
                saveWallpaperProgressGroup.setVisibility(View.GONE);
                if (startDownload) {
                    showWaitMessage();
                    DownloadTask downloadTask = new DownloadTask(wallpaper.downloadUrl, f.getPath(), saveWallpaperProgressBar);
                    downloadTask.startDownload();
                }
                // A waiting customize or set gets its button back when the file is still missing,
                // for example after a failed download.
                if (customizeWallpaperProgressGroup != null && customizeWallpaperProgressGroup.isShown()) {
                    customizeWallpaperProgressGroup.setVisibility(View.GONE);
                    customizeWallpaperGroup.setVisibility(View.VISIBLE);
                }
                if (setWallpaperProgressGroup != null && setWallpaperProgressGroup.isShown()) {
                    setWallpaperProgressGroup.setVisibility(View.GONE);
                    setWallpaperGroup.setVisibility(View.VISIBLE);
                }
                // Keeps the favorites store in line with the disk after a delete or a missing
                // file.
                favorites.markNotDownloaded(wallpaper);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Action to run once the storage permission is available
    interface PendingAction {
        void execute();
    }

    /**
     * Tells a DownloadTask's caller whether the file arrived; only called while the download has
     * no notification.
     */
    interface ResultCallback {
        void onResult(Boolean success);
    }

    /**
     * Divides by 1024 for each unit and picks the first unit whose value is under 1024. So
     * 5,242,880 bytes gives 5 MB, printed as '5.00 MB' with decimal set to 2, and 500 gives
     * '500.00 bytes'. String.format uses the default locale, so the decimal separator follows the
     * device language.
     */
    public static String formatFileSize(double size, int decimal) {
        String hrSize = null;

        double b = size;
        double k = size / 1024.0;
        double m = ((size / 1024.0) / 1024.0);
        double g = (((size / 1024.0) / 1024.0) / 1024.0);
        double t = ((((size / 1024.0) / 1024.0) / 1024.0) / 1024.0);
        double p = (((((size / 1024.0) / 1024.0) / 1024.0) / 1024.0) / 1024.0);
        double e = ((((((size / 1024.0) / 1024.0) / 1024.0) / 1024.0) / 1024.0) / 1024.0);
        double z = (((((((size / 1024.0) / 1024.0) / 1024.0) / 1024.0) / 1024.0) / 1024.0) / 1024.0);
        double y = ((((((((size / 1024.0) / 1024.0) / 1024.0) / 1024.0) / 1024.0) / 1024.0) / 1024.0) / 1024.0);

        String[] arr = {
                "bytes", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"
        };
        double[] sizes = {
                b, k, m, g, t, p, e, z, y
        };
        int i = 0;
        for (i = 0; i < arr.length; i++) {
            if (sizes[i] < 1024) break;
        }

        hrSize = String.format("%." + decimal + "f", sizes[i]);
        hrSize += " " + arr[i];

        return hrSize;
    }

    /**
     * Result of WallpaperSaveTask. On success the loading bar is hidden, the image is reloaded and
     * 'Wallpaper set' is shown; on failure an error snackbar appears. The analytics event and the
     * tracking run in both cases, with the outcome as text.
     */
    @Override
    public void onWallpaperSet(boolean success) {
        if (success) {
            loadingBar.setVisibility(View.GONE);
            loadImage(wallpaper, thumbnailDrawee);
            if (rootView != null) Snackbar.make(rootView, "Wallpaper set", Snackbar.LENGTH_SHORT).show();
        }
        Bundle bundle = new Bundle();
        bundle.putString("id", wallpaper.id);
        bundle.putString("success", "" + success);
        analytics.logEvent(Analytics.WALLPAPER_SET, bundle);
        final PreferenceStore prefs = PreferenceStore.getInstance();
        prefs.track(PreferenceStore.WALLPAPER_SET, wallpaper.id);
        if (rootView != null && !success)
            Snackbar.make(rootView, "Error Setting Wallpaper.", Snackbar.LENGTH_SHORT).show();
    }

    @Override
    protected void onStart() {
        // Reports the start time to the same performance trace that onCreate and onResume feed.
        AppStartTrace.setLauncherActivityOnStartTime("com.sylavik.wallzyPro.WallpaperActivity");
        super.onStart();
    }
}

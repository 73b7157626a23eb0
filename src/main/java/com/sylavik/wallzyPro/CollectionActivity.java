/*
 * Shows the wallpapers of one collection, named by the "collection" intent extra, fetched from
 * "/getCollection.php" and listed under a HeaderItem that carries the collection name. onCreate
 * logs an analytics event, stores the name as the last collection in PreferenceStore, pushes the
 * app bar below the status bar, starts a cached request and wires an uncached retry.
 * responseCallback reads optional "isPaid" and "sku" values into fields, builds the list and swaps
 * views on the UI thread, or falls back to onError. The style popup behaves as on the category
 * screen and shares the same preference key.
 */
package com.sylavik.wallzyPro;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.sylavik.wallzyPro.model.HeaderItem;
import com.sylavik.wallzyPro.model.ListItem;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionActivity extends AppCompatActivity {
    MenuItem searchItem, sortItem, styleItem;

    Context appContext;
    AssetManager assets;

    JSONObject collectionData = null;

    RecyclerView recyclerView;
    ProgressBar progressBar;
    ViewGroup errorScreen;
    Button retryButton;
    /**
     * Set in onCreate before the request starts, and read by the callback for the header text.
     */
    String collectionName;

    DataStore favoritesStore;

    Analytics analytics;

    /**
     * Only ever switched to true from a response and never reset, so one paid response keeps it
     * true for the life of this screen.
     */
    Boolean isPaid = false;
    /**
     * Keeps its previous value when a response lacks a non-empty "sku".
     */
    String sku = "";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; every item returns true.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Search and sort are hidden; only the style action is shown.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        searchItem = menu.findItem(R.id.search_bar);
        searchItem.setVisible(false);

        sortItem = menu.findItem(R.id.sort_action);
        sortItem.setVisible(false);

        styleItem = menu.findItem(R.id.style_action);
        styleItem.setVisible(true);

        styleItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                final View menuItemView = findViewById(R.id.style_action);
                PopupMenu popup = new PopupMenu(getApplicationContext(), menuItemView);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.popup, popup.getMenu());
                // Every id in R.menu.popup needs an entry here, because unboxing a missing id's
                // null below throws.
                HashMap<Integer, Integer> styleMap = new HashMap<>();
                styleMap.put(R.id.style_default, WallpaperAdapter.STYLE_DEFAULT);
                styleMap.put(R.id.style_default_big, WallpaperAdapter.STYLE_DEFAULT_BIG);
                styleMap.put(R.id.style_notitle, WallpaperAdapter.STYLE_NOTITLE);
                styleMap.put(R.id.style_notitle_big, WallpaperAdapter.STYLE_NOTITLE_BIG);
                styleMap.put(R.id.style_stream, WallpaperAdapter.STYLE_STREAM);
                final HashMap<Integer, Integer> iconMap = MainActivity.getStyleIcons();

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        int selectedStyle = styleMap.get(item.getItemId());
                        // Before the first parsed response there is no adapter, so only the icon
                        // and the stored preference change.
                        if (recyclerView != null && recyclerView.getAdapter() != null) {
                            ((WallpaperAdapter) recyclerView.getAdapter()).setStyle(selectedStyle);
                        }
                        styleItem.setIcon(iconMap.get(selectedStyle));
                        // Same key as the category screen, so the chosen style is shared.
                        PreferenceStore.getInstance().putInt("wallsExploreStyle", selectedStyle);

                        return true;
                    }
                });
                popup.show();
                return false;
            }
        });

        return true;
    }

    /**
     * Parsing is posted to a Handler on the current thread's looper, and the views are updated
     * through runOnUiThread. As on the category screen, a parse failure shows the retry screen.
     */
    ApiRequest.ApiCallback responseCallback = new ApiRequest.ApiCallback() {

        @Override
        public void onSuccess(final JSONObject response) {
            Runnable runnable = () -> {
                try {
                    // Checking has() first means a missing key keeps the default instead of
                    // throwing into the catch.
                    if (response.has("isPaid") && response.getBoolean("isPaid")) {
                        isPaid = true;
                    }
                    if (response.has("sku") && response.getString("sku").length() > 0) {
                        sku = response.getString("sku");
                    }
                    JSONArray arr = response.getJSONArray("items");
                    List<ListItem> items = new ArrayList<>();

                    // The header sits at index 0, so wallpapers start at index 1; a response with
                    // 3 items gives a 4-entry list.
                    HeaderItem headerItem = new HeaderItem(collectionName);
                    items.add(0, headerItem);

                    for (int i = 0; i < arr.length(); i++) {
                        ListItem item = Wallpaper.parse(arr.getJSONObject(i).toString());
                        items.add(item);
                    }
                    WallpaperAdapter adapter = new WallpaperAdapter(items, CollectionActivity.this);

                    // View changes are posted to the UI thread; collectionData is assigned right
                    // after posting, possibly before the views update.
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        errorScreen.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        recyclerView.setAdapter(adapter);
                    });
                    collectionData = response;

                } catch (Exception e) {
                    e.printStackTrace();
                    // Reuses the error view switch with no response; it runs on the thread that
                    // ran the posted runnable.
                    onError(null);
                }
            };
            new Handler().post(runnable);
        }

        @Override
        public void onError(final Response response) {
            // The response is not read; every failure shows the retry screen.
            errorScreen.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.sylavik.wallzyPro.CollectionActivity");
        // Here the theme is applied after super.onCreate but still before setContentView, so the
        // inflated layout uses it.
        super.onCreate(savedInstanceState);
        setTheme(ThemeUtils.getThemeRes(getApplicationContext()));
        setContentView(R.layout.activity_collection);
        favoritesStore = DataStore.getInstance(getApplicationContext());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Sends the "WALLZY_ADAPTER_BACK" broadcast with pause=true 1 ms later, after onCreate has
        // returned.
        toolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent_back = new Intent("WALLZY_ADAPTER_BACK");
                intent_back.putExtra("pause", true);
                CollectionActivity.this.sendBroadcast(intent_back);
            }
        }, 1);
        // Replaces the app bar's layout params with full width, wrapped height and a top margin
        // equal to the status bar height; any exception is only logged.
        try {
            CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT,
                    CoordinatorLayout.LayoutParams.WRAP_CONTENT
            );
            lp.setMargins(0, getStatusBarHeight(), 0, 0);
            findViewById(R.id.appBar).setLayoutParams(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        // Obtained even when the extra is missing, unlike the other setup below.
        analytics = Analytics.getInstance(getApplicationContext());

        if (intent != null && intent.hasExtra("collection")) {
            collectionName = intent.getStringExtra("collection");
            Bundle bundle = new Bundle();
            bundle.putString("collection", collectionName);
            analytics.logEvent(Analytics.EVENT_COLLECTION, bundle);
            // The name is stored as the last collection before the request starts, whether or not
            // loading later succeeds.
            PreferenceStore.getInstance().putString(PreferenceStore.LAST_COLLECTION, collectionName);
            setTitle(collectionName);

            // Stays empty if encoding throws; otherwise spaces become '+'.
            String encodedName = "";
            try {
                encodedName = URLEncoder.encode(collectionName, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            appContext = getApplicationContext();

            progressBar = (ProgressBar) findViewById(R.id.progress);
            errorScreen = (ViewGroup) findViewById(R.id.errorScreen);
            retryButton = (Button) findViewById(R.id.retryButton);

            final String finalEncodedName = encodedName;
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Built without withCache(), unlike the first request.
                    new ApiRequest("/getCollection.php?name=" + finalEncodedName, responseCallback).execute();
                    progressBar.setVisibility(View.VISIBLE);
                    errorScreen.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                }
            });

            int orientation = appContext.getResources().getConfiguration().orientation;
            // Both orientations give 2 columns, and the span lookup below gets the same count.
            int spanCount = (orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 2);

            GridLayoutManager layoutManager = new GridLayoutManager(appContext, spanCount);
            layoutManager.setSpanSizeLookup(new HeaderSpanLookup(recyclerView, this, spanCount));
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(
                    new SpacingDecoration((int) WallzyApplication.convertDpToPx(1, appContext))
            );
            // Started after the grid is configured, so the adapter set by the callback goes into a
            // ready list.
            new ApiRequest("/getCollection.php?name=" + encodedName, responseCallback).withCache().execute();

            assets = appContext.getAssets();
        }

        // Failures while building the task description are only logged.
        try {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            // The task description with icon and colorPrimary is only set from Lollipop upward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                @ColorInt int color = typedValue.data;
// get app icon
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                setTaskDescription(new ActivityManager.TaskDescription(getTitle().toString(), icon, color));
                icon.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Looks up the platform dimen "status_bar_height" by name; getIdentifier gives 0 when it is
     * absent, so the result stays 0, and a 24 dp value on a 3.0 density screen gives 72 px.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected void onResume() {
        // Resume time is recorded before super.onResume runs.
        AppStartTrace.setLauncherActivityOnResumeTime("com.sylavik.wallzyPro.CollectionActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Start time is recorded before super.onStart runs.
        AppStartTrace.setLauncherActivityOnStartTime("com.sylavik.wallzyPro.CollectionActivity");
        super.onStart();
    }
}

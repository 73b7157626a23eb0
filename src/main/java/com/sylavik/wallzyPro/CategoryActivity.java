/*
 * Shows the wallpapers of one category, named by the "category" intent extra, in a two-column grid
 * filled from "/getCategory.php" with the name URL-encoded. onCreate looks up the views, starts a
 * cached request and wires a retry button that repeats it without the cache. Both requests report
 * to the shared responseCallback, which either parses the "items" array into a WallpaperAdapter or
 * switches to the error screen. The options menu shows only the style action, whose popup restyles
 * the current adapter and saves the choice under "wallsExploreStyle". The views are looked up only
 * when the extra is present, so the callback and retry paths rely on onCreate having found it.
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
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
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
import com.sylavik.wallzyPro.model.ListItem;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryActivity extends AppCompatActivity {

    /**
     * Filled in onCreateOptionsMenu; styleItem is read again inside the style popup listener to
     * swap its icon.
     */
    MenuItem searchItem, sortItem, styleItem;

    Context appContext;
    AssetManager assets;

    /**
     * Assigned only at the end of a successful parse, so it keeps its previous value (initially
     * null) if parsing fails.
     */
    JSONObject categoryData = null;

    RecyclerView recyclerView;
    ProgressBar progressBar;
    ViewGroup errorScreen;
    Button retryButton;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; every item returns true, so none falls through to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The shared main menu is reused, with search and sort hidden and only the style action
        // shown.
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
                // The popup is anchored to the toolbar view carrying the style action's id, so it
                // opens under that icon.
                final View menuItemView = findViewById(R.id.style_action);
                PopupMenu popup = new PopupMenu(getApplicationContext(), menuItemView);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.popup, popup.getMenu());
                // Maps popup item ids to adapter style constants; every item in R.menu.popup needs
                // an entry, because unboxing the null for a missing id below throws.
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
                        // The adapter exists only after a response has been parsed; before that a
                        // choice changes just the icon and the stored preference.
                        if (recyclerView != null && recyclerView.getAdapter() != null) {
                            ((WallpaperAdapter) recyclerView.getAdapter()).setStyle(selectedStyle);
                        }
                        styleItem.setIcon(iconMap.get(selectedStyle));
                        // The collection screen writes the same key, so a style picked on either
                        // screen is stored for both.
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
     * Shared by the first request and every retry, so both go through the same success and error
     * view switching.
     */
    ApiRequest.ApiCallback responseCallback = new ApiRequest.ApiCallback() {

        @Override
        public void onSuccess(final JSONObject response) {
            try {
                JSONArray arr = response.getJSONArray("items");
                List<ListItem> items = new ArrayList<>();

                // Each element is turned back into a string for Wallpaper.parse; a missing "items"
                // key or a parse exception lands in the catch and shows the error screen.
                for (int i = 0; i < arr.length(); i++) {
                    ListItem item = Wallpaper.parse(arr.getJSONObject(i).toString());
                    items.add(item);
                }
                // The adapter is built before any view changes, so a failure partway through
                // leaves the views untouched until the catch runs.
                WallpaperAdapter adapter = new WallpaperAdapter(items, CategoryActivity.this);
                progressBar.setVisibility(View.GONE);
                errorScreen.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setAdapter(adapter);
                categoryData = response;
            } catch (Exception e) {
                errorScreen.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                e.printStackTrace();
            }
        }

        @Override
        public void onError(final Response response) {
            // The response argument is not read; any failure just shows the retry screen.
            errorScreen.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.sylavik.wallzyPro.CategoryActivity");
        // The theme is set before super.onCreate and setContentView, so the layout inflates with
        // the stored theme.
        setTheme(ThemeUtils.getThemeRes(getApplicationContext()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Posting through the toolbar with a 1 ms delay sends the "WALLZY_ADAPTER_BACK" broadcast
        // with pause=true after onCreate has returned.
        toolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent_back = new Intent("WALLZY_ADAPTER_BACK");
                intent_back.putExtra("pause", true);
                CategoryActivity.this.sendBroadcast(intent_back);
            }
        }, 1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        if (intent != null && intent.hasExtra("category")) {
            String categoryName = intent.getStringExtra("category");
            setTitle(categoryName);

            Analytics analytics = Analytics.getInstance(getApplicationContext());
            Bundle bundle = new Bundle();
            bundle.putString("category", categoryName);
            analytics.logEvent(Analytics.EVENT_CATEGORY, bundle);

            // Stays empty if encoding throws, in which case the request asks for an empty name;
            // otherwise "Nature Art" becomes "Nature+Art".
            String encodedName = "";
            try {
                encodedName = URLEncoder.encode(categoryName, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            appContext = getApplicationContext();

            progressBar = (ProgressBar) findViewById(R.id.progress);
            errorScreen = (ViewGroup) findViewById(R.id.errorScreen);
            retryButton = (Button) findViewById(R.id.retryButton);

            // The anonymous click listener can only capture a final copy.
            final String finalEncodedName = encodedName;
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the first request, this one is built without withCache().
                    new ApiRequest("/getCategory.php?name=" + finalEncodedName, responseCallback).execute();
                    progressBar.setVisibility(View.VISIBLE);
                    errorScreen.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                }
            });

            int orientation = appContext.getResources().getConfiguration().orientation;
            // Both orientations give 2 columns.
            int spanCount = (orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 2);

            GridLayoutManager layoutManager = new GridLayoutManager(appContext, spanCount);
            // The span lookup gets the same count as the grid so the two agree on row width.
            layoutManager.setSpanSizeLookup(new HeaderSpanLookup(recyclerView, this, spanCount));
            recyclerView.setLayoutManager(layoutManager);
            // Spacing is 1 dp converted to pixels for the current density.
            recyclerView.addItemDecoration(
                    new SpacingDecoration(
                            (int) WallzyApplication.convertDpToPx(1, appContext))
            );
            // Started only after the layout manager and decoration are set, so the adapter lands
            // in a fully configured list.
            new ApiRequest("/getCategory.php?name=" + encodedName, responseCallback).withCache().execute();

            assets = appContext.getAssets();
        }

        // Any failure while building the task description is only logged and does not stop the
        // screen from opening.
        try {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            // TaskDescription with an icon and colorPrimary is only built from Lollipop upward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                @ColorInt int color = typedValue.data;
                System.out.println(color);
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                setTaskDescription(new ActivityManager.TaskDescription(getTitle().toString(), icon, color));
                icon.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // Resume time is recorded before super.onResume runs.
        AppStartTrace.setLauncherActivityOnResumeTime("com.sylavik.wallzyPro.CategoryActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Start time is recorded before super.onStart runs.
        AppStartTrace.setLauncherActivityOnStartTime("com.sylavik.wallzyPro.CategoryActivity");
        super.onStart();
    }
}

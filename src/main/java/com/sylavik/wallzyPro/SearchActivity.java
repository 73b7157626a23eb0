/*
 * Runs a text search and shows the results as a sectioned grid. Each ACTION_SEARCH intent, whether
 * it arrives at launch or through onNewIntent, goes to handleSearchIntent. That method URL-encodes
 * the query, logs it, binds the view fields and sends a request to /search.php. responseCallback
 * then turns the JSON into one list of headers, wallpapers, collections and categories for a
 * WallpaperAdapter. The view fields are bound only in handleSearchIntent, so the callback, the
 * retry button and the style picker all depend on it having run first.
 */
package com.sylavik.wallzyPro;

import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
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
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    ProgressBar progressBar;
    Context context;
    AssetManager assets;

    ViewGroup errorScreen;
    Button retryButton;
    MenuItem sortItem;
    MenuItem styleItem;

    /**
     * Holds the JSON of the latest response that parsed fully. It is assigned only after the new
     * adapter is installed, so a failed parse keeps the earlier value.
     */
    JSONObject lastResponse = null;

    /**
     * Serves the first request and every retry. It reads the view fields bound in
     * handleSearchIntent and switches between three screens: progress, error and results.
     */
    ApiRequest.ApiCallback responseCallback = new ApiRequest.ApiCallback() {
        @Override
        public void onError(Response response) {
            errorScreen.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(JSONObject json) {
            // Any exception here goes to the catch below, which shows the error screen instead of
            // a partial list. For example, getJSONArray throws when the "wallpapers",
            // "collections" or "categories" key is missing.
            try {
                JSONArray walls = json.getJSONArray("wallpapers");
                List<ListItem> wallList = new ArrayList<>();
                // A section header is added only when its section has entries. For 3 wallpapers, 0
                // collections and 1 category, the list holds a header, 3 wallpapers, a header and
                // 1 category, 6 items in all.
                if (walls.length() > 0) {
                    wallList.add(new HeaderItem("Wallpapers"));
                }
                for (int i = 0; i < walls.length(); i++) {
                    JSONObject wallpaperJson = walls.getJSONObject(i);
                    Wallpaper wallpaper = Wallpaper.parse(wallpaperJson.toString());
                    wallList.add(wallpaper);
                }

                JSONArray collections = json.getJSONArray("collections");
                if (collections.length() > 0) {
                    wallList.add(new HeaderItem("Collections"));
                }
                for (int i = 0; i < collections.length(); i++) {
                    JSONObject collectionJson = collections.getJSONObject(i);
                    Collection collection = Collection.fromJson(collectionJson.toString());
                    wallList.add(collection);
                }

                JSONArray categories = json.getJSONArray("categories");
                if (categories.length() > 0) {
                    wallList.add(new HeaderItem("Categories"));
                }
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject categoryJson = categories.getJSONObject(i);
                    Category category = Category.fromJson(categoryJson.toString());
                    wallList.add(category);
                }
                // A new adapter and layout manager are built for each successful response, so
                // setAdapter replaces the previous results instead of adding to them.
                WallpaperAdapter wallpaperAdapter = new WallpaperAdapter(wallList, SearchActivity.this);
                int numColumns = 2;
                // Portrait gets 2 columns and any other orientation gets 3.
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    numColumns = 2;
                } else {
                    numColumns = 3;
                }
                GridLayoutManager layoutManager = new GridLayoutManager(context, numColumns);
                // Span sizes are delegated to HeaderSpanLookup, which gets the same column count
                // as the grid.
                layoutManager.setSpanSizeLookup(new HeaderSpanLookup(recyclerView, SearchActivity.this, numColumns));
                recyclerView.setLayoutManager(layoutManager);
                progressBar.setVisibility(View.GONE);
                errorScreen.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setAdapter(wallpaperAdapter);
                lastResponse = json;
            } catch (Exception e) {
                errorScreen.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onPause() {
        // Before the first successful response there is no WallpaperAdapter, so these checks skip
        // the call. onResume forwards resume the same way.
        if (recyclerView != null && recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof WallpaperAdapter) {
            ((WallpaperAdapter) recyclerView.getAdapter()).pause();
        }
        super.onPause();

    }

    @Override
    protected void onResume() {
        // Records this lifecycle step with Firebase Performance's AppStartTrace under this class's
        // name. onCreate and onStart do the same.
        AppStartTrace.setLauncherActivityOnResumeTime("com.sylavik.wallzyPro.SearchActivity");
        if (recyclerView != null && recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof WallpaperAdapter) {
            ((WallpaperAdapter) recyclerView.getAdapter()).resume();
        }
        super.onResume();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, but only the toolbar's up arrow closes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        sortItem = menu.findItem(R.id.sort_action);
        // The main menu is reused here with sorting hidden and the style picker shown.
        sortItem.setVisible(false);

        styleItem = menu.findItem(R.id.style_action);
        styleItem.setVisible(true);
        styleItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {


                // The toolbar view of the style action is found by the menu item's id and serves
                // as the popup's anchor.
                View menuItemView = SearchActivity.this.findViewById(R.id.style_action); // SAME ID AS MENU ID
                PopupMenu popupMenu = new PopupMenu(SearchActivity.this.getApplicationContext(), menuItemView);
                popupMenu.getMenuInflater().inflate(R.menu.popup, popupMenu.getMenu());

                // Maps each popup entry's id to its WallpaperAdapter style constant. Every entry
                // in R.menu.popup needs a key here, because unboxing the null from a missing key
                // throws in the click handler.
                final Map<Integer, Integer> menuIds = new HashMap<>();
                menuIds.put(R.id.style_default, WallpaperAdapter.STYLE_DEFAULT);
                menuIds.put(R.id.style_default_big, WallpaperAdapter.STYLE_DEFAULT_BIG);
                menuIds.put(R.id.style_notitle, WallpaperAdapter.STYLE_NOTITLE);
                menuIds.put(R.id.style_notitle_big, WallpaperAdapter.STYLE_NOTITLE_BIG);
                menuIds.put(R.id.style_stream, WallpaperAdapter.STYLE_STREAM);


                // Style-to-icon mapping shared with MainActivity. It shows the chosen style on the
                // toolbar item.
                final Map<Integer, Integer> iconByStyle = MainActivity.getStyleIcons();

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem clickedItem) {
                        // Applies the style to the installed adapter if there is one and updates
                        // the toolbar icon. It also saves the style under "wallsExploreStyle" in
                        // PreferenceStore.
                        int newStyle = menuIds.get(clickedItem.getItemId());
                        if (recyclerView != null && recyclerView.getAdapter() != null) {
                            ((WallpaperAdapter) recyclerView.getAdapter()).setStyle(newStyle);
                        }
                        styleItem.setIcon(iconByStyle.get(newStyle));
                        PreferenceStore.getInstance().putInt("wallsExploreStyle", newStyle);
                        return true;
                    }
                });
                popupMenu.show();

                // Returning false leaves the click unconsumed, so Android also passes it to
                // onOptionsItemSelected. That method returns true without finishing, because the
                // id is not home.
                return false;
            }
        });

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Ties the search view to this component's searchable configuration. A submitted query is
        // then delivered as an ACTION_SEARCH intent, as that configuration directs.
        SearchView searchView =
                (SearchView) menu.findItem(R.id.search_bar).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles a new search while this activity is already running by passing the new intent
        // straight to handleSearchIntent.
        handleSearchIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.sylavik.wallzyPro.SearchActivity");
        super.onCreate(savedInstanceState);
        this.setTheme(ThemeUtils.getThemeRes(getApplicationContext()));
        setContentView(R.layout.activity_search);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Broadcasts the WALLZY_ADAPTER_BACK action with pause set to true to any receivers
        // registered for it.
        Intent i = new Intent("WALLZY_ADAPTER_BACK");
        i.putExtra("pause", true);
        SearchActivity.this.sendBroadcast(i);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = getApplicationContext();
        assets = context.getAssets();
        TypedValue typedValue = new TypedValue();
        // The theme's resolved colorPrimary colours this task in the recent-apps screen. A
        // TaskDescription with a bitmap is available only from Lollipop, hence the version check.
        SearchActivity.this.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = typedValue.data;
            System.out.println(color);
            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher);

            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(getTitle().toString(), icon, color);
            setTaskDescription(taskDescription);
        }

        Intent intent = getIntent();
        // The launching intent is handled like any later one. If its action is not ACTION_SEARCH,
        // nothing is bound or requested.
        handleSearchIntent(intent);

    }

    /**
     * Does nothing unless the intent's action is ACTION_SEARCH. Otherwise it logs the raw query,
     * encodes it, rebinds the views and the retry button, and starts the request whose result
     * reaches responseCallback.
     */
    private void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String rawQuery =
                    intent.getStringExtra(SearchManager.QUERY);
            this.setTitle(rawQuery);
            Analytics analytics = Analytics.getInstance(getApplicationContext());
            Bundle bundle = new Bundle();
            bundle.putString("q", rawQuery);
            analytics.logEvent(Analytics.EVENT_SEARCH, bundle);
            // If encoding fails, q stays empty and the request is still sent with an empty query.
            // For "blue sky", UTF-8 form encoding gives "blue+sky".
            String q = "";
            try {
                q = URLEncoder.encode(rawQuery, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Clears views left over from an earlier search before the fields are rebound.
            if (recyclerView != null) {
                recyclerView.removeAllViews();
            }
            recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            context = getApplicationContext();

            progressBar = (ProgressBar) findViewById(R.id.progress);
            errorScreen = (ViewGroup) findViewById(R.id.errorScreen);
            retryButton = (Button) findViewById(R.id.retryButton);

            // Captured as final for the retry listener. The listener resends the same encoded
            // query and switches back to the progress screen.
            final String query = q;
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ApiRequest("/search.php?q=" + query, responseCallback).execute();
                    progressBar.setVisibility(View.VISIBLE);
                    errorScreen.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                }
            });


            int numColumns = 2;
            int orientation = context.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                numColumns = 2;
            } else {
                numColumns = 2;
            }
            GridLayoutManager layoutManager = new GridLayoutManager(context, numColumns);
            layoutManager.setSpanSizeLookup(new HeaderSpanLookup(recyclerView, SearchActivity.this, numColumns));
            // Adds 1dp of spacing between grid items, once.
            if (recyclerView.getItemDecorationCount() == 0)
                recyclerView.addItemDecoration(new SpacingDecoration((int) WallzyApplication.convertDpToPx(1, context)));

            // The response reaches responseCallback, which also serves the retry button's
            // requests.
            new ApiRequest("/search.php?q=" + q, responseCallback).execute();
        }
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.sylavik.wallzyPro.SearchActivity");
        super.onStart();
    }
}

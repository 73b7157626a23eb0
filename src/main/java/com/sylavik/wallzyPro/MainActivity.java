/*
 * Runs the app's main screen: a four-page ViewPager tied to an icon-only TabLayout, a navigation
 * drawer, and toolbar items for layout style and sort order. onCreate builds the views and the
 * pager adapter, and onStart launches initTask on a background thread the first time this instance
 * starts. initTask loads remote config, colours the recents entry, collects the tab child views,
 * runs startup checks and, for ACTION_VIEW launches, switches to the last page. The four fragment
 * fields are shared with MainPagerAdapter, which re-points them at the pages actually shown, so
 * calls for style, sort, reselect and activity results reach live fragments. A granted permission
 * result moves files from the app's external wallpapers directory into shared storage.
 */
package com.sylavik.wallzyPro;

import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The activity is its own drawer-item listener and tab listener, so tab changes drive the title
 * and which toolbar items are visible.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, TabLayout.OnTabSelectedListener {

    /**
     * Assigned in onCreate and then read by onTabSelected for titles and by onTabReselected to
     * find the page; onTabReselected checks it for null because it is unset before onCreate runs.
     */
    private MainPagerAdapter pagerAdapter;
    Analytics analytics;
    /**
     * Captured in onCreateOptionsMenu and compared by identity in onOptionsItemSelected; they stay
     * null until the menu is created, which is why onTabSelected checks them.
     */
    MenuItem styleItem, sortItem, searchItem;
    PreferenceStore prefs;
    FirebaseRemoteConfig remoteConfig;

    TabLayout tabLayout;
    ViewPager viewPager;
    private DrawerLayout drawerLayout;

    /**
     * Request code for the image chooser started from the drawer; onActivityResult matches it to
     * open the picked image.
     */
    int pickImageRequestCode = 2810;
    /**
     * Started on a worker thread from onStart on the first start of each instance only. It assigns
     * prefs, remoteConfig and analytics, so showProDialog and the theme dialog, which log through
     * analytics, depend on it having run.
     */
    Runnable initTask = new Runnable() {
        @Override
        public void run() {
            prefs = PreferenceStore.getInstance();

            //Initializing Remote Config
            remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setDefaults(R.xml.config);
            // The fetch completes asynchronously; fetched values take effect only after
            // activateFetched, and until then, or after a failed fetch, the defaults from
            // R.xml.config apply.
            remoteConfig.fetch().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Analytics.log("RemoteConfig : Data Loaded From Server");
                    remoteConfig.activateFetched();
                }
            });

            analytics = Analytics.getInstance(getApplicationContext());
            try {
                TypedValue typedValue = new TypedValue();
                Resources.Theme theme = getTheme();
                // With resolveRefs true, typedValue.data holds the colour the theme's reference
                // points to.
                theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);

                //Setting recents task color
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The resolved colorPrimary of the current theme becomes the header colour of
                    // this task's entry in the recents screen.
                    int color = typedValue.data;
                    Bitmap iconLarge = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                    ActivityManager.TaskDescription td = new ActivityManager.TaskDescription(getString(R.string.app_name), iconLarge, color);
                    setTaskDescription(td);
                    iconLarge.recycle();
                }

                // generating tabs items lists
                for (int i = 0; i < ((ViewGroup) tabLayout.getChildAt(0)).getChildCount(); i++) {
                    ViewGroup vgTab = (ViewGroup) ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
                    for (int j = 0; j < vgTab.getChildCount(); j++) {
                        tabViews.add(vgTab.getChildAt(j));
                        Analytics.log("MainActivity : " + vgTab.getChildAt(j));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Initializing and starting startup Checks
            StartupChecker startupChecker = new StartupChecker(MainActivity.this);
            startupChecker.check();

            AppInitializer.initialize(MainActivity.this);

            FirebaseInstanceId.getInstance().getToken();

            //Entry point from Deep link
            Intent intent = getIntent();
            String action = intent.getAction();
            // A launch with ACTION_VIEW opens page 3, which getPageTitle names Favorites; the page
            // change is posted to the UI thread because this task runs on a worker thread.
            if (action != null && action.equals(Intent.ACTION_VIEW)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(3, true);
                    }
                });
            }
        }
    };

    /**
     * Set by onPause and not reset anywhere in this class, so after the first pause every later
     * onResume sends the resume broadcast.
     */
    boolean paused = false;
    /**
     * Current wallpaper grid style; the style popup changes it and also saves it under
     * "wallsExploreStyle".
     */
    int wallStyle = WallpaperAdapter.STYLE_DEFAULT;
    /**
     * Filled by initTask on its worker thread with the children of each tab view.
     */
    ArrayList<View> tabViews = new ArrayList<>();
    /**
     * Makes onStart launch initTask once per activity instance; recreate() builds a new instance,
     * so a theme change runs it again.
     */
    boolean firstStart = true;

    /**
     * These fragments are created eagerly and returned by MainPagerAdapter, whose instantiateItem
     * points them at the pages the pager shows (after a recreate, the restored ones). The activity
     * also calls them directly (style, sort, activity results).
     */
    CollectionsFragment collectionsFragment = CollectionsFragment.newInstance();
    HotWallsFragment hotFragment = HotWallsFragment.newInstance();
    WallzyExclusiveFragment exclusiveFragment = WallzyExclusiveFragment.newInstance();
    FavoritesFragment favoritesFragment = FavoritesFragment.newInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        AppStartTrace.setLauncherActivityOnCreateTime("com.sylavik.wallzyPro.MainActivity");

        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // pick up the saved theme's attributes.
        int theme = ThemeUtils.getThemeRes(getApplicationContext());
        setTheme(theme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Looked up before the try block because the pre-Lollipop branch sets fitsSystemWindows on
        // it.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        try {

            // appBar adjustment code when status bar is not translucent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later the app bar's top margin is set to the status bar height,
                // so it starts below the status bar; on older versions fitsSystemWindows on the
                // three containers does the same job.
                ViewGroup appBar = (ViewGroup) findViewById(R.id.appbar);
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
                layoutParams.topMargin = getStatusBarHeight();
                appBar.setLayoutParams(layoutParams);
            } else {
                drawerLayout.setFitsSystemWindows(true);
                findViewById(R.id.coordinatorLayout).setFitsSystemWindows(true);
                findViewById(R.id.appbar).setFitsSystemWindows(true);
            }
        } catch (Exception e) {
            // Any failure here, such as app bar layout params of another type, leaves the layout
            // without the adjustment.
            e.printStackTrace();
        }

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.container);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is cleared; onTabSelected sets it to the selected page's title.
        setTitle(null);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        // Keeps one page on each side of the current one; FragmentPagerAdapter detaches the views
        // of pages further away but keeps their fragments.
        viewPager.setOffscreenPageLimit(1);

        // onTabSelected guards against null menu items because tab selection can happen before
        // onCreateOptionsMenu has run.
        tabLayout.addOnTabSelectedListener(this);

        tabLayout.setupWithViewPager(viewPager);

        // setupWithViewPager creates the tabs with page titles as text; the text is cleared so the
        // tabs show only the icons set below.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setText(null);
        }

        // The icon order must match getFragment's page order: 0 hot, 1 exclusive, 2 collections, 3
        // favorites.
        try {
            if (tabLayout != null) {
                tabLayout.getTabAt(0).setIcon(R.drawable.ic_whatshot_white_48dp);
                tabLayout.getTabAt(1).setIcon(R.drawable.ic_logo_white);
                tabLayout.getTabAt(2).setIcon(R.drawable.ic_categories);
                tabLayout.getTabAt(3).setIcon(R.drawable.ic_favorite_highest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        drawerLayout.addDrawerListener(toggle);
        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);

        final TextView userDisplayName = (TextView) headerView.findViewById(R.id.userDisplayName);
        TextView userEmail = (TextView) headerView.findViewById(R.id.userEmail);
        SimpleDraweeView userDisplayPicture = (SimpleDraweeView) headerView.findViewById(R.id.userDisplayPicture);
        Button signInButton = (Button) headerView.findViewById(R.id.signInButton);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        mAuth.getCurrentUser();

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Launches the FirebaseUI sign-in flow with two identity providers; it is started
                // with startActivity, so no result comes back to onActivityResult.
                startActivity(
                        AuthUI.getInstance()
                                .createSignInIntentBuilder()
                                .setAvailableProviders(
                                        Arrays.asList(
                                                new AuthUI.IdpConfig.Builder("google.com").build(),
                                                new AuthUI.IdpConfig.Builder("facebook.com").build()))
                                .build());

            }
        });

        navigationView.setNavigationItemSelectedListener(this);

        toggle.syncState();

        final Menu menu = navigationView.getMenu();

        // The get-pro drawer entry is hidden when WallzyApplication.isDebug() is true and shown
        // otherwise.
        if (WallzyApplication.isDebug()) {
            menu.findItem(R.id.nav_get_pro).setVisible(false);
        } else {
            menu.findItem(R.id.nav_get_pro).setVisible(true);
        }

        AdManager ad = AdManager.getInstance(getApplicationContext());
        ad.loadNativeAds(2, getApplicationContext());
        ad.loadInterstitial(getApplicationContext());
    }

    @Override
    protected void onResume() {

        AppStartTrace.setLauncherActivityOnResumeTime("com.sylavik.wallzyPro.MainActivity");
        // Once the activity has been paused, each resume sends the "WALLZY_ADAPTER_BACK" broadcast
        // with resume=true; the first resume after creation sends nothing.
        if (paused) {
            Analytics.log("MainActivity: myOnResume");
            Intent i = new Intent("WALLZY_ADAPTER_BACK");
            i.putExtra("resume", true);
            sendBroadcast(i);
        }

        super.onResume();
    }

    /**
     * The dialog's button opens the store listing through a market: URI, falls back to the web
     * listing, then dismisses and logs a click event. Showing the dialog logs a separate shown
     * event. Both events use analytics, which initTask assigns.
     */
    public void showProDialog() {

        View view = getLayoutInflater().inflate(R.layout.dialog_pro, null);
        Button button = (Button) view.findViewById(R.id.button);
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
                .setView(view)
                .create();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ActivityNotFoundException is thrown when no installed app handles market: URIs,
                // which triggers the web fallback.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.sylavik.wallzyPro&referrer=utm_source%3DFreeAppNav%26utm_content%3DDialog")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.sylavik.wallzyPro&referrer=utm_source%3DFreeAppNav%26utm_content%3DDialog")));
                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                Bundle bundleClick = new Bundle();
                bundleClick.putString("Activity", "MainActivity");
                bundleClick.putString("Result", "Go Pro");
                analytics.logEvent(Analytics.EVENT_GO_PRO_CLICK, bundleClick);
            }
        });

        // applying Animations to dialog
        Window window = dialog.getWindow();
        // The window is made full width with the shared dialog animation; the transparent
        // background below leaves only the inflated layout visible.
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            wlp.windowAnimations = R.style.PauseDialogAnimation;
            window.setAttributes(wlp);
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        dialog.show();
        Bundle bundle = new Bundle();
        bundle.putString("Activity", "MainActivity");
        analytics.logEvent(Analytics.EVENT_PRO_DIALOG_SHOWN, bundle);

    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    /**
     * Looks up the framework dimension "status_bar_height" by name; getIdentifier returns 0 when
     * it is missing, and the method then returns 0, giving no extra margin.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Keeps the search, sort and style items in fields for onTabSelected and
     * onOptionsItemSelected; until a tab is next selected, their visibility comes from the menu
     * resource, except search, which is forced visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchItem = menu.findItem(R.id.search_bar);
        searchItem.setVisible(true);

        sortItem = menu.findItem(R.id.sort_action);
        styleItem = menu.findItem(R.id.style_action);

        // Get the SearchView and set the searchable configuration
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View view, boolean b) {
            }
        });
        return true;
    }

    /**
     * Each branch closes the drawer and then acts; the separate ifs compare the same id, so at
     * most one runs. Returning false means NavigationView does not mark the tapped item as
     * selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_contact_us) {

            drawerLayout.closeDrawers();
            Intent sendIntent;

            sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + "contact@mail.example"));
            startActivity(Intent.createChooser(sendIntent, "Contact us via email"));
        }

        // Builds a dialog with one round swatch per entry of ThemeUtils.getColors, whose keys are
        // colour ints and values theme names. A tap saves that theme name, logs it and calls
        // recreate(), so onCreate applies it through ThemeUtils.getThemeRes.
        if (id == R.id.nav_change_theme_color) {

            drawerLayout.closeDrawers();

            android.support.v7.app.AlertDialog dialog;

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dialog_theme_chooser, null);

            ViewGroup colorsHolder = (ViewGroup) dialogView.findViewById(R.id.colorsHolder);
            // Each swatch is 40dp square with a 5dp margin on every side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) WallzyApplication.convertDpToPx(40, getApplicationContext()),
                    (int) WallzyApplication.convertDpToPx(40, getApplicationContext()));
            int m = (int) WallzyApplication.convertDpToPx(5, getApplicationContext());

            params.setMargins(m, m, m, m);

            final HashMap<Integer, String> colors = ThemeUtils.getColors();
            dialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
                    .setView(dialogView)
                    .create();
            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the colour key set in the loop below, which maps back to the
                    // theme name to save.
                    int i = (int) v.getTag();

                    String theme = colors.get(i);
                    ThemeUtils.saveTheme(theme);
                    Bundle bundle = new Bundle();

                    bundle.putString("theme", colors.get(i));
                    analytics.logEvent(Analytics.EVENT_THEME_CHANGE, bundle);
                    dialog.dismiss();
                    recreate();

                }
            };

            // HashMap iteration order is unspecified, so the order of the swatches is not fixed.
            for (int i : colors.keySet()) {
                View c = new View(getApplicationContext());
                c.setTag(i);
                c.setOnClickListener(onClick);
                GradientDrawable gr = new GradientDrawable();
                // A 60dp corner radius is more than half of the 40dp side, so each swatch is drawn
                // fully rounded.
                gr.setCornerRadius((int) WallzyApplication.convertDpToPx(60, getApplicationContext()));
                gr.setColor(i);
                ViewCompat.setBackground(c, gr);

                colorsHolder.addView(c, params);
            }

            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams wlp = window.getAttributes();

                wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                wlp.windowAnimations = R.style.PauseDialogAnimation;
                window.setAttributes(wlp);
            }

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialog.show();


            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            }
        }

        if (id == R.id.nav_donate_us) {
            drawerLayout.closeDrawers();
            Intent intent = new Intent(MainActivity.this, DonateUsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        }

        // The chooser's result comes back to onActivityResult under pickImageRequestCode.
        if (id == R.id.nav_stored_walls) {
            drawerLayout.closeDrawers(); // opens image choose intent or activity
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), pickImageRequestCode);
        }

        if (id == R.id.nav_get_pro) {
            drawerLayout.closeDrawers();
            showProDialog();
        }

        // UploaderActivity is reached from here only.
        if (id == R.id.nav_uploads) {
            drawerLayout.closeDrawers();
            startActivity(new Intent(MainActivity.this, UploaderActivity.class));
        }

        if (id == R.id.nav_settings) {
            drawerLayout.closeDrawers(); // opens Settings activity
            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }


        return false;
    }

    /**
     * Only a successful pick opens GalleryImageDialog with the URI as the string extra "imageUri".
     * Results with request code 49206 are forwarded to favoritesFragment whatever the result code;
     * after a recreate this reaches the shown page because instantiateItem re-points the field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == pickImageRequestCode) {
                // Get the uri from data
                Uri selectedImageUri = data.getData();
                Intent intent = new Intent(this, GalleryImageDialog.class);
                intent.putExtra("imageUri", selectedImageUri.toString());
                startActivity(intent);
            }
        }
        if (requestCode == 49206) {
            this.favoritesFragment.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Builds a new map on each call from style constant to toolbar icon; the style popup uses it
     * to set styleItem's icon for the chosen wallStyle.
     */
    static HashMap<Integer, Integer> getStyleIcons() {
        HashMap<Integer, Integer> styleIcons = new HashMap<Integer, Integer>();
        styleIcons.put(WallpaperAdapter.STYLE_DEFAULT, R.drawable.ic_style_default);
        styleIcons.put(WallpaperAdapter.STYLE_DEFAULT_BIG, R.drawable.ic_style_default_big);
        styleIcons.put(WallpaperAdapter.STYLE_NOTITLE, R.drawable.ic_style_notitle);
        styleIcons.put(WallpaperAdapter.STYLE_NOTITLE_BIG, R.drawable.ic_style_notitle_big);
        styleIcons.put(WallpaperAdapter.STYLE_STREAM, R.drawable.ic_style_stream);

        return styleIcons;
    }

    /**
     * Menu items are matched by identity with the fields captured in onCreateOptionsMenu; any
     * other item goes straight to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle Click event for all sub-menus here
        if (item == sortItem) {
            // call sort dialog
            showSortDialog();
        } else if (item == styleItem) {
            // Call popup menu to select style
            View styleView = findViewById(R.id.style_action);
            // The popup is anchored to the toolbar's style action view, and styleMap turns its
            // five menu ids into style constants.
            PopupMenu popupMenu = new PopupMenu(this, styleView);

            MenuInflater inflater = popupMenu.getMenuInflater();
            inflater.inflate(R.menu.popup, popupMenu.getMenu());

            final SparseIntArray styleMap = new SparseIntArray();

            styleMap.put(R.id.style_default, WallpaperAdapter.STYLE_DEFAULT);
            styleMap.put(R.id.style_default_big, WallpaperAdapter.STYLE_DEFAULT_BIG);
            styleMap.put(R.id.style_notitle, WallpaperAdapter.STYLE_NOTITLE);
            styleMap.put(R.id.style_notitle_big, WallpaperAdapter.STYLE_NOTITLE_BIG);
            styleMap.put(R.id.style_stream, WallpaperAdapter.STYLE_STREAM);

            final HashMap<Integer, Integer> styleIcons = getStyleIcons();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // SparseIntArray.get returns 0 for an id with no entry in styleMap.
                    wallStyle = styleMap.get(item.getItemId());

                    // The style goes to the exclusive, hot and favorites adapters only; the
                    // Collections tab hides styleItem. A fragment whose adapter is still null does
                    // not get the new style from this call.
                    if (exclusiveFragment.getAdapter() != null)
                        exclusiveFragment.getAdapter().setStyle(wallStyle);

                    if (hotFragment.getAdapter() != null)
                        hotFragment.getAdapter().setStyle(wallStyle);

                    if (favoritesFragment.getAdapter() != null)
                        favoritesFragment.getAdapter().setStyle(wallStyle);

                    // The icon is looked up by the new style so the toolbar shows the active
                    // layout.
                    styleItem.setIcon(styleIcons.get(wallStyle));

                    PreferenceStore.getInstance().putInt("wallsExploreStyle", wallStyle);
                    return true;
                }
            });

            popupMenu.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps each of the three option views to a SortOrder constant; a tap dismisses the dialog and
     * passes the mapped order to collectionsFragment.setSortOrder. Per onTabSelected, sortItem is
     * visible only on the Collections tab.
     */
    void showSortDialog() {

        View view = getLayoutInflater().inflate(R.layout.dialog_sort, null);
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
                .setView(view)
                .create();

        TextView popularity = (TextView) view.findViewById(R.id.option_popularity);
        TextView wallCount = (TextView) view.findViewById(R.id.option_wall_count);
        TextView alphabetically = (TextView) view.findViewById(R.id.option_alphabetically);

        final HashMap<View, Integer> options = new HashMap<>();
        options.put(popularity, SortOrder.POPULARITY);
        options.put(wallCount, SortOrder.WALL_COUNT);
        options.put(alphabetically, SortOrder.ALPHABETICAL);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Integer sortOrder = options.get(v);
                MainActivity.this.collectionsFragment.setSortOrder(sortOrder);

            }
        };

        popularity.setOnClickListener(onClickListener);
        wallCount.setOnClickListener(onClickListener);
        alphabetically.setOnClickListener(onClickListener);

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();

            wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            wlp.windowAnimations = R.style.PauseDialogAnimation;
            window.setAttributes(wlp);
        }

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Sets the page title even though the tabs show only icons.
        setTitle(pagerAdapter.getPageTitle(tab.getPosition()));

        // Position 2 (Collections) shows sort and hides style; every other position shows style
        // and hides sort. Nothing changes here before the menu exists.
        if (styleItem != null && sortItem != null) {

            int index = tab.getPosition();

            if (index == 2) {
                styleItem.setVisible(false);
                sortItem.setVisible(true);
            } else if (index == 0) {
                styleItem.setVisible(true);
                sortItem.setVisible(false);
            } else {
                // Favorite and Exclusive

                styleItem.setVisible(true);
                sortItem.setVisible(false);
            }
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        if (pagerAdapter != null) {
            // Tapping the current tab forwards to that page's fragment; for example reselecting
            // tab 0 calls hotFragment.onReselected.
            pagerAdapter.getFragment(tab.getPosition()).onReselected();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

     /*
    * A FragmentPagerAdapter that returns a fragment corresponding to
    * one of the sections/tabs/pages.
     */

    public class MainPagerAdapter extends FragmentPagerAdapter {

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the manager holds no fragment for the
            // position, and it returns the eagerly created field instance.
            return getFragment(position);
        }

        /**
         * After a recreate the fragment manager hands back the restored pages instead of calling
         * getItem, so the fields are pointed at the pages the pager shows.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object page = super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    hotFragment = (HotWallsFragment) page;
                    break;
                case 1:
                    exclusiveFragment = (WallzyExclusiveFragment) page;
                    break;
                case 2:
                    collectionsFragment = (CollectionsFragment) page;
                    break;
                case 3:
                    favoritesFragment = (FavoritesFragment) page;
                    break;
            }
            return page;
        }

        /**
         * Positions 0 to 3 return the matching field; any other position gets a new
         * HotWallsFragment that no field keeps.
         */
        public PageFragment getFragment(int position) {
            switch (position) {
                case 0:
                    return hotFragment;

                case 1:
                    return exclusiveFragment;

                case 2:
                    return collectionsFragment;

                case 3:
                    return favoritesFragment;

            }
            return HotWallsFragment.newInstance();
        }

        /**
         * Must stay in step with the four cases in getFragment and getPageTitle and with the four
         * tab icons set in onCreate.
         */
        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
                case 0:
                    return "What's Hot";
                case 1:
                    return "Wallzy Exclusive";
                case 2:
                    return "Collections";
                case 3:
                    return "Favorites";
            }
            return null;
        }
    }


    @Override
    protected void onStart() {

        AppStartTrace.setLauncherActivityOnStartTime("com.sylavik.wallzyPro.MainActivity");

        // The first start of this instance launches initTask on a new thread; later starts, for
        // example after returning from another activity, skip it.
        if (firstStart) {
            Thread t = new Thread(initTask);
            t.start();

            firstStart = false;
        }
        super.onStart();
    }


    /**
     * Ignores requestCode and checks only the first grant result. When granted, every file in the
     * app's external "wallpapers" directory is moved under a "wallzy" folder in shared storage. A
     * null directory leaves the empty array, so nothing is copied; an exception ends the loop and
     * files moved before it stay moved.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // if permission granted copy wallpapers to /wallzy/ directory
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                File wallpapersDir = getApplicationContext().getExternalFilesDir("wallpapers");
                File[] wallpapers = new File[0];
                if (wallpapersDir != null) {
                    wallpapers = wallpapersDir.listFiles();
                }

                for (File wall : wallpapers) {
                    copyFile(wall, new File(Environment.getExternalStorageDirectory() + "/wallzy/" + wall.getName()));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Creates the destination's parent directories, copies with FileChannel.transferTo and closes
     * both channels. Only after a copy that did not throw does it delete the source and ask the
     * media scanner to index the destination as JPEG; if the copy throws, the source stays in
     * place.
     */
    public void copyFile(File sourceFile, File destFile) throws IOException {

        FileChannel inChannel = new FileInputStream(sourceFile).getChannel();
        destFile.getParentFile().mkdirs();
        FileChannel outChannel = null;

        try {
            outChannel = new FileOutputStream(destFile).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }

            if (outChannel != null) {
                outChannel.close();
            }
        }

        // delete the source file
        sourceFile.delete();

        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{destFile.getAbsolutePath()},
                new String[]{"image/jpeg"}, null);

    }
}

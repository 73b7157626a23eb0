/*
 * Launches MainActivity in Robolectric against the local test server and checks its four pager
 * pages in order: hot, exclusive, collections and favorites. It also covers the list style popup,
 * the collections sort dialog, drawer actions with a theme recreate, the hand-over of a tapped
 * wallpaper, the error screen and retry, and the startup storage permission flow. Lists fill
 * asynchronously, so the page helper switches the pager and waits with TestSupport.waitFor until
 * titles appear. Tests that store a style, theme or base URL set a neutral value again at their
 * end or in the @Before method.
 */
package com.sylavik.wallzyPro;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.Arrays;

import static com.sylavik.wallzyPro.TestSupport.titles;
import static com.sylavik.wallzyPro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void useServer() {
        // Runs before each test, so the unreachable base URL set in the API failure test does not
        // leak into the others.
        TestSupport.useServer();
    }

    /**
     * Shows the page and waits for its list.
     */
    private static PageFragment page(MainActivity activity, int position) throws Exception {
        // The position indexes the fields in pager order: 0 hot, 1 exclusive, 2 collections, 3
        // favorites. A page whose list stays empty makes waitFor fail after its 30-second limit.
        activity.viewPager.setCurrentItem(position);
        PageFragment page = new PageFragment[]{activity.hotFragment, activity.exclusiveFragment,
                activity.collectionsFragment, activity.favoritesFragment}[position];
        waitFor(() -> !titles(page.recyclerView).isEmpty());
        return page;
    }

    @Test
    public void homeListsHotWallpapersAndEachTabItsList() throws Exception {
        // The favorite is stored before the activity starts, so the favorites page shows exactly
        // ["Kept"].
        DataStore.getInstance(RuntimeEnvironment.getApplication()).add(Wallpaper.parse("{\"id\":\"7\",\"title\":\"Kept\"}"));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(Arrays.asList("Galaxy Swirl", "Neon Street"), titles(page(activity, 0).recyclerView).subList(0, 2));
        // The activity title follows the current page: "What's Hot" on page 0 and "Favorites" on
        // page 3.
        assertEquals("What's Hot", activity.getTitle());
        assertEquals(Arrays.asList("Mountain Sunrise", "Neon Street"), titles(page(activity, 1).recyclerView).subList(0, 2));
        assertEquals("Neon Nights", titles(page(activity, 2).recyclerView).get(0));
        assertEquals(Arrays.asList("Kept"), titles(page(activity, 3).recyclerView));
        assertEquals("Favorites", activity.getTitle());
    }

    @Test
    public void viewIntentOpensFavorites() throws Exception {
        // A plain ACTION_VIEW intent sends the pager to page 3; the switch is not immediate, so
        // the test waits for it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        waitFor(() -> activity.viewPager.getCurrentItem() == 3);
    }

    @Test
    public void chosenStyleIsAppliedAndIsTheStyleOfTheNextStart() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        page(activity, 0);
        // Opens the style popup through the options item, then clicks the menu item through the
        // shadow's listener, as a tap would.
        activity.onOptionsItemSelected(activity.styleItem);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.style_notitle_big));
        // The adapter's view type changes at once to STYLE_NOTITLE_BIG.
        assertEquals(WallpaperAdapter.STYLE_NOTITLE_BIG, activity.hotFragment.getAdapter().getItemViewType(0));
        // This style's rows hold no R.id.title view, so the title list empties once the rows are
        // rebound.
        waitFor(() -> titles(activity.hotFragment.recyclerView).isEmpty());

        // A new activity must read the stored style, giving the same view type without any tap.
        MainActivity next = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> next.hotFragment.getAdapter() != null);
        assertEquals(WallpaperAdapter.STYLE_NOTITLE_BIG, next.hotFragment.getAdapter().getItemViewType(0));
        // Restores the default style so later tests see rows with titles.
        PreferenceStore.getInstance().putInt("wallsExploreStyle", WallpaperAdapter.STYLE_DEFAULT);
    }

    @Test
    public void sortDialogReordersCollections() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        PageFragment collections = page(activity, 2);
        // Each sort option is paired with the full expected order. The dialog is opened again for
        // every option, and the wait compares the whole list, not just its first item.
        int[] options = {R.id.option_alphabetically, R.id.option_wall_count, R.id.option_popularity};
        String[][] orders = {{"Forest Walk", "Mountain Air", "Neon Nights", "Ocean Blue"},
                {"Neon Nights", "Forest Walk", "Mountain Air", "Ocean Blue"},
                {"Neon Nights", "Mountain Air", "Ocean Blue", "Forest Walk"}};
        for (int i = 0; i < options.length; i++) {
            activity.showSortDialog();
            ShadowDialog.getLatestDialog().findViewById(options[i]).performClick();
            String[] order = orders[i];
            waitFor(() -> titles(collections.recyclerView).equals(Arrays.asList(order)));
        }
    }

    @Test
    public void drawerOpensUploadsAndChosenThemeSurvivesRecreate() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Waits until the analytics field is set before driving the drawer.
        waitFor(() -> activity.analytics != null);
        page(activity, 2);
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_uploads));
        // The uploads drawer item starts UploaderActivity.
        assertEquals(UploaderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_change_theme_color));
        // Each color view in the dialog is tagged with its color int, so the test finds red by tag
        // and clicks it.
        ViewGroup colors = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.colorsHolder);
        int red = Color.parseColor("#E53935");
        for (int i = 0; i < colors.getChildCount(); i++) {
            if ((int) colors.getChildAt(i).getTag() == red) {
                colors.getChildAt(i).performClick();
            }
        }
        // Choosing a theme recreates the activity, and the controller then holds a new instance.
        waitFor(() -> controller.get() != activity);
        TypedValue primary = new TypedValue();
        controller.get().getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // colorPrimary resolved from the new instance's theme equals the red that was chosen.
        assertEquals(red, primary.data);
        // Stores another theme so later starts do not use red.
        ThemeUtils.saveTheme("Teal");
        // the fields are the recreated pager's pages: sorting reorders the list shown
        PageFragment collections = page(controller.get(), 2);
        controller.get().showSortDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.option_alphabetically).performClick();
        waitFor(() -> titles(collections.recyclerView).get(0).equals("Forest Walk"));
    }

    @Test
    public void tappedWallpaperIsHandedOverAndOpensWallpaperActivity() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Taps the first row of the hot list, which is "Galaxy Swirl" with id 110.
        page(activity, 0).recyclerView.getChildAt(0).performClick();
        assertEquals("Galaxy Swirl", WallzyApplication.getCurrentWallpaper().title);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), opened.getComponent().getClassName());
        // The intent marks the wallpaper as in-app and passes its id as an int extra.
        assertTrue(opened.getBooleanExtra("wallpaperInApp", false));
        assertEquals(110, opened.getIntExtra("wallpaperId", 0));

        // the wallpaper screen pauses the list's image loading while it shows, and resumes it when left
        activity.sendBroadcast(new Intent("WALLZY_ADAPTER_BACK").putExtra("pause", true));
        waitFor(() -> Fresco.getImagePipeline().isPaused());
        activity.sendBroadcast(new Intent("WALLZY_ADAPTER_BACK"));
        waitFor(() -> !Fresco.getImagePipeline().isPaused());
    }

    @Test
    public void apiFailureShowsErrorScreenAndRetryReloads() throws Exception {
        // Port 1 on loopback refuses connections, and it is stored before the activity starts, so
        // the first load fails.
        PreferenceStore.getInstance().putString(ApiRequest.KEY_BASE_URL, "http://127.0.0.1:1");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        PageFragment hot = activity.hotFragment;
        waitFor(() -> hot.errorScreen.getVisibility() == View.VISIBLE);
        // The server URL is restored before retry, so the reload can succeed and hide the error
        // screen.
        TestSupport.useServer();
        hot.getView().findViewById(R.id.retryButton).performClick();
        waitFor(() -> !titles(hot.recyclerView).isEmpty());
        assertEquals(View.GONE, hot.errorScreen.getVisibility());
    }

    @Test
    public void startUpAsksForStorageOnlyWhenWallpapersAreSavedAndTheGrantMovesThem() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        // With no saved wallpapers, the check requests no permission. The main looper is idled so
        // that any posted request would already show.
        new StartupChecker(activity).check();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadow.getLastRequestedPermission());

        // A file in the app's external "wallpapers" dir makes the next start ask for storage
        // permission.
        File saved = new File(activity.getExternalFilesDir("wallpapers"), "wallzy_101.png");
        assertTrue(saved.createNewFile());
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> shadowOf(again).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(again).getLastRequestedPermission();
        // Granting the request moves the file into the "wallzy" directory on external storage.
        again.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(saved.exists());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "wallzy/wallzy_101.png").exists());
    }
}

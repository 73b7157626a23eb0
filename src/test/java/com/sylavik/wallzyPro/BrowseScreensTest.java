/*
 * Robolectric tests of the search, category and collection screens against the test server. They
 * read what each grid shows by binding every adapter row into a fresh holder. They check each
 * list's headers and titles, that a picked style reaches both the adapter and the stored
 * preference, and that a failed request shows the error screen until a retry succeeds.
 */
package com.sylavik.wallzyPro;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseScreensTest {

    @Before
    public void setUp() {
        TestSupport.useServer();
        // restyle saves STYLE_STREAM and adapters read this preference when built, so it is reset
        // before each test.
        PreferenceStore.getInstance().putInt("wallsExploreStyle", WallpaperAdapter.STYLE_DEFAULT);
    }

    static Intent search(String query) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    /**
     * The titles the grid shows, bound by the adapter row by row.
     */
    static List<String> shown(RecyclerView recyclerView) throws Exception {
        // The list appears only once the response is in, so the test waits for the adapter before
        // reading any rows.
        TestSupport.waitFor(() -> recyclerView.getVisibility() == View.VISIBLE && recyclerView.getAdapter() != null);
        WallpaperAdapter adapter = (WallpaperAdapter) recyclerView.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Rows are bound outside any layout pass. Each row's layout must have a title view, so
            // a list with TYPE_OTHER rows would throw here.
            WallpaperAdapter.ViewHolder holder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            titles.add(holder.title.getText().toString());
        }
        return titles;
    }

    /**
     * Picks the stream style in the screen's style popup; the grid's wallpaper row 1 takes it and it is saved.
     */
    static void restyle(Activity activity, RecyclerView recyclerView) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.style_action, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu item's click goes through the listener directly, the way a tap on the popup
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.style_stream));
        // Row 1 is a wallpaper in every list passed here, so its view type is the style itself.
        assertEquals(WallpaperAdapter.STYLE_STREAM, recyclerView.getAdapter().getItemViewType(1));
        assertEquals(WallpaperAdapter.STYLE_STREAM, PreferenceStore.getInstance().getInt("wallsExploreStyle", -1));
    }

    @Test
    public void searchListsEachNonEmptyGroupUnderItsHeader() throws Exception {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, search("mountain air")).setup();
        SearchActivity activity = controller.get();
        // Each non-empty group shows under its header; this query matches no categories, so that
        // header is absent.
        assertEquals(Arrays.asList("Wallpapers", "Mountain Sunrise", "Alpine Lake", "Collections", "Mountain Air"),
                shown(activity.recyclerView));

        controller.newIntent(search("city"));
        // newIntent searches again in the same activity, and waiting for the new response keeps
        // the check from reading the old grid.
        TestSupport.waitFor(() -> activity.lastResponse.toString().contains("Pink"));
        assertEquals(Arrays.asList("Wallpapers", "Neon Street", "Pink Skyline", "Categories", "City"), shown(activity.recyclerView));
        restyle(activity, activity.recyclerView);

        controller.newIntent(search("city&x"));
        // A query with no matches leaves no rows at all, not even headers.
        TestSupport.waitFor(() -> activity.recyclerView.getAdapter().getItemCount() == 0);
    }

    @Test
    public void categoryAndCollectionShowTheirOwnWallpapers() throws Exception {
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class,
                new Intent().putExtra("category", "Space")).setup().get();
        // A category list starts with wallpapers, while the collection list below starts with a
        // header holding its name.
        assertEquals(Arrays.asList("Galaxy Swirl", "Red Planet"), shown(category.recyclerView));
        restyle(category, category.recyclerView);

        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class,
                new Intent().putExtra("collection", "Neon Nights")).setup().get();
        assertEquals(Arrays.asList("Neon Nights", "Neon Street", "Pink Skyline", "Laser Grid"), shown(collection.recyclerView));
        // Opening a collection also records it as the last one opened.
        assertEquals("Neon Nights", PreferenceStore.getInstance().getString(PreferenceStore.LAST_COLLECTION, null));
        assertTrue(collection.isPaid);
        // These fields are what WallpaperAdapter.open checks before sending a tap to the buy
        // screen.
        assertEquals("collection_neon", collection.sku);
        restyle(collection, collection.recyclerView);
    }

    @Test
    public void failedRequestShowsErrorScreenAndRetryRecovers() throws Exception {
        Class<?>[] screens = {SearchActivity.class, CategoryActivity.class, CollectionActivity.class};
        Intent[] intents = {search("neon"), new Intent().putExtra("category", "City"), new Intent().putExtra("collection", "Ocean Blue")};
        for (int i = 0; i < screens.length; i++) {
            // Pointing the base URL at a local port with no server makes each screen's first
            // request fail.
            PreferenceStore.getInstance().putString(ApiRequest.KEY_BASE_URL, "http://127.0.0.1:1");
            Activity activity = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intents[i]).setup().get();
            View errorScreen = activity.findViewById(R.id.errorScreen);
            TestSupport.waitFor(() -> errorScreen.getVisibility() == View.VISIBLE);
            // The server is restored before the retry, so the retry succeeds and the error screen
            // hides.
            TestSupport.useServer();
            activity.findViewById(R.id.retryButton).performClick();
            RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
            assertTrue(shown(recyclerView).size() > 1);
            assertEquals(View.GONE, errorScreen.getVisibility());
        }
    }
}

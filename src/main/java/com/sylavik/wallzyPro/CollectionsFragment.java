/*
 * Loads the collections from the web API and keeps the parsed list so it can be re-sorted in place
 * whenever the user picks another order.
 */
package com.sylavik.wallzyPro;

import com.sylavik.wallzyPro.model.ListItem;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The collections, in the sort order chosen (most popular first until one is).
 */
public class CollectionsFragment extends PageFragment {
    /**
     * Applied each time the list is parsed, so an order chosen before loading still takes effect.
     */
    private int sortOrder = SortOrder.POPULARITY;
    private List<ListItem> collections;

    public static CollectionsFragment newInstance() {
        return new CollectionsFragment();
    }

    @Override
    void load() {
        loadFromApi("/getCollections.php");
    }

    /**
     * Each object is turned back into text for Collection.fromJson. The list is kept in the field
     * so setSortOrder can re-sort it, and it is sorted before being returned so the first display
     * already follows sortOrder.
     */
    @Override
    List<ListItem> parse(JSONArray array) throws JSONException {
        collections = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            collections.add(Collection.fromJson(array.getJSONObject(i).toString()));
        }
        sort();
        return collections;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        // Before the list is shown there is nothing to re-sort; the stored order is used when
        // parse runs. After that, the list parse returned is sorted in place and the adapter is
        // told to redraw.
        if (adapter != null) {
            sort();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Popularity and wall count from the highest, names from A to Z.
     */
    private void sort() {
        Collections.sort(collections, (a, b) -> {
            Collection x = (Collection) a, y = (Collection) b;
            // Descending order comes from subtracting the first value from the second. For
            // popularity 9 and 5, (9, 5) gives 5 - 9 = -4, so 9 goes first. Any order value other
            // than the two checked here falls back to popularity.
            if (sortOrder == SortOrder.WALL_COUNT) {
                return y.wallCount - x.wallCount;
            } else if (sortOrder == SortOrder.ALPHABETICAL) {
                // Case is ignored, so "beach" and "Beach" compare equal.
                return x.name.compareToIgnoreCase(y.name);
            }
            return y.popularity - x.popularity;
        });
    }
}

package com.sylavik.wallzyPro;

import com.sylavik.wallzyPro.model.ListItem;

import java.util.ArrayList;

/**
 * The favorite wallpapers, read again each time the page comes back.
 */
public class FavoritesFragment extends PageFragment {

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    void load() {
        showItems(new ArrayList<ListItem>(DataStore.getInstance(getContext()).getAll()));
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }
}

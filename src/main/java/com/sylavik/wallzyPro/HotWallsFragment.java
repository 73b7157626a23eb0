/*
 * Shows the most downloaded wallpapers: it loads the hot-walls API path and parses its items as
 * wallpapers through PageFragment's default parse.
 */
package com.sylavik.wallzyPro;

/**
 * The most downloaded wallpapers.
 */
public class HotWallsFragment extends PageFragment {

    public static HotWallsFragment newInstance() {
        return new HotWallsFragment();
    }

    @Override
    void load() {
        loadFromApi("/getHotWalls.php");
    }
}

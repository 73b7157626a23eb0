/*
 * A page fragment that loads its list by passing the exclusive-walls endpoint path to loadFromApi.
 */
package com.sylavik.wallzyPro;

/**
 * The wallpapers Wallzy uploaded.
 */
public class WallzyExclusiveFragment extends PageFragment {

    public static WallzyExclusiveFragment newInstance() {
        return new WallzyExclusiveFragment();
    }

    @Override
    void load() {
        loadFromApi("/getExclusiveWalls.php");
    }
}

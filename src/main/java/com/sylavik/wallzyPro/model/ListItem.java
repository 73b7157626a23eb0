package com.sylavik.wallzyPro.model;

/**
 * An entry of a list shown by WallpaperAdapter: a wallpaper, collection, category, header or ad.
 */
public interface ListItem {
}

package com.sylavik.wallzyPro;

/**
 * The orders the Collections page can be sorted in.
 */
public class SortOrder {
    public static final int POPULARITY = 0;
    public static final int WALL_COUNT = 1;
    public static final int ALPHABETICAL = 2;
}

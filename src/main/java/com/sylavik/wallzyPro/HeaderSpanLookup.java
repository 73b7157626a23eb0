package com.sylavik.wallzyPro;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Gives a header, and a wallpaper in the stream style, the whole row of a grid; every other item
 * one column.
 */
public class HeaderSpanLookup extends GridLayoutManager.SpanSizeLookup {
    private final RecyclerView recyclerView;
    private final int numColumns;

    public HeaderSpanLookup(RecyclerView recyclerView, Activity activity, int numColumns) {
        this.recyclerView = recyclerView;
        this.numColumns = numColumns;
    }

    @Override
    public int getSpanSize(int position) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            return 1;
        }
        int type = adapter.getItemViewType(position);
        return type == WallpaperAdapter.TYPE_HEADER || type == WallpaperAdapter.STYLE_STREAM ? numColumns : 1;
    }
}

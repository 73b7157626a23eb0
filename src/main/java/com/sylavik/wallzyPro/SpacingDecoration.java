/*
 * Item decoration that puts the same inset on all four sides of every RecyclerView item.
 */
package com.sylavik.wallzyPro;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class SpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    SpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Half the spacing per side, so two neighbours add up to the full gap. Spacing 16 gives 8
        // on each side, 16 between items and 8 at the outer edges. Integer division makes an odd
        // 15 give 7 per side.
        outRect.left = spacing / 2;
        outRect.right = spacing / 2;
        outRect.bottom = spacing / 2;
        outRect.top = spacing / 2;
    }
}

/*
 * Image view whose height is forced to equal its width, giving a square cell as wide as the parent
 * allows.
 */
package com.sylavik.wallzyPro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Square-shaped {@link android.widget.ImageView} whose height follows its measured width.
 */
public class SquareImageView extends ImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // super.onMeasure must run first so the width is known. The height it measured is then
        // replaced by that width.
        setMeasuredDimension(width, width);
    }
}

/*
 * Wraps Fresco's SimpleDraweeView with helpers that set placeholders, a color filter and an image
 * URL. clearImage detaches the controller after clearing the image, and setImageUrl reattaches it
 * before loading, so the two are meant to alternate. The color filter scales the three color
 * channels down while keeping alpha.
 */
package com.sylavik.wallzyPro;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

public class MyDrawee extends SimpleDraweeView {


    public MyDrawee(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public MyDrawee(Context context) {
        super(context);
    }

    public MyDrawee(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyDrawee(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyDrawee(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Exposes the protected onDetach so callers in this package can release the controller.
     */
    void detachController() {
        super.onDetach();
    }
    void attachController(){
        super.onAttach();
    }
    /**
     * Removes the placeholder and the image request before detaching, so the view stays blank
     * until setImageUrl is called again.
     */
    void clearImage(){
        getHierarchy().setPlaceholderImage(null);
        setImageURI((String)null);
        detachController();
    }

    void setBlackPlaceholder(){
        getHierarchy().setPlaceholderImage(new ColorDrawable(Color.BLACK));
    }

    void setLoadingPlaceholder(){
        getHierarchy().setPlaceholderImage(R.drawable.loading);
    }

    void applyGrayscale(){

        // Multiplies red, green and blue each by 0.615 with no offset, for example a channel value
        // of 200 becomes 123; alpha passes through unchanged.
        ColorMatrix cm = new ColorMatrix(new float[]
                {
                        .615f, 0, 0, 0, 0,
                        0, .615f, 0, 0, 0,
                        0, 0, .615f, 0, 0,
                        0, 0, 0, 1f, 0
                });
        getHierarchy().setActualImageColorFilter(new ColorMatrixColorFilter(cm));
    }

 void setImageUrl(String url){
     // Attaching first restores a controller that clearImage may have detached; without it the new
     // URI would not display.
     attachController();
     setImageURI(url);
 }

    void setImageUrlWithLoading(String url,boolean applyGrayscale){
        // The loading placeholder is set before the request so it shows while the image downloads;
        // the filter affects only the actual image.
        getHierarchy().setPlaceholderImage(R.drawable.loading);
        if (applyGrayscale) applyGrayscale();
        setImageUrl(url);
    }
}

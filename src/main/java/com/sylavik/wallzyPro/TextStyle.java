package com.sylavik.wallzyPro;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import org.json.JSONObject;

/**
 * How a wallpaper's own text is drawn over it: effect, colour, text, font and blur.
 */
public class TextStyle {
    public int effect, color, blurRadius;
    public String text, fontName;

    static TextStyle parse(JSONObject json) {
        TextStyle style = new TextStyle();
        style.effect = json.optInt("effect");
        style.color = Wallpaper.parseColor(json.optString("color"));
        style.text = json.optString("text", null);
        style.fontName = json.optString("fontName", null);
        style.blurRadius = json.optInt("blurRadius");
        return style;
    }

    /**
     * Draws textView in the colour with the effect: 1 a glow of shadowDp around the letters, 2 an
     * outline of strokeDp, any other value plain. Glow and outline are black on light colours and
     * white on dark ones. The text is sized to an eighth of the image's width once the image is
     * laid out; with fadeIn the holder fades in.
     */
    public static void apply(int effect, final View image, final MyTextView textView, View holder, int color,
                             int shadowDp, int strokeDp, Context context, boolean fadeIn) {
        float density = context.getResources().getDisplayMetrics().density;
        int effectColor = Color.red(color) + Color.green(color) + Color.blue(color) > 384 ? Color.BLACK : Color.WHITE;
        textView.setTextColor(color);
        textView.setShadowLayer(effect == 1 ? shadowDp * density : 0, 0, 0, effectColor);
        textView.setStroke(effect == 2 ? strokeDp * density : 0, effectColor);
        image.post(new Runnable() {
            @Override
            public void run() {
                if (image.getWidth() > 0)
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, image.getWidth() / 8f);
            }
        });
        if (fadeIn) {
            holder.setAlpha(0f);
            holder.animate().alpha(1f).setDuration(500);
        }
    }
}

package com.sylavik.wallzyPro;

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
}

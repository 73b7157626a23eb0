/*
 * Reads one wallpaper category from the JSON text of a web API object.
 */
package com.sylavik.wallzyPro;

import com.sylavik.wallzyPro.model.ListItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category of wallpapers.
 */
public class Category implements ListItem {
    public String name, imageUrl;
    public int wallCount;

    /**
     * Throws JSONException when the text is not an object or has no "name". A missing "imageUrl"
     * gives null and a missing "wallCount" gives 0.
     */
    public static Category fromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        Category c = new Category();
        c.name = o.getString("name");
        c.imageUrl = o.optString("imageUrl", null);
        c.wallCount = o.optInt("wallCount");
        return c;
    }
}

/*
 * Reads one collection from the JSON text of a web API object; its wall count and popularity are
 * what the Collections page sorts by.
 */
package com.sylavik.wallzyPro;

import com.sylavik.wallzyPro.model.ListItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named set of wallpapers.
 */
public class Collection implements ListItem {
    public String name, imageUrl;
    public int wallCount, popularity;

    /**
     * Throws JSONException when the text is not an object or lacks "name". An absent "imageUrl"
     * gives null, and absent counts give 0.
     */
    public static Collection fromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        Collection c = new Collection();
        c.name = o.getString("name");
        c.imageUrl = o.optString("imageUrl", null);
        c.wallCount = o.optInt("wallCount");
        c.popularity = o.optInt("popularity");
        return c;
    }
}

/*
 * Reads one wallpaper from a web API object into public fields and keeps that object, which toJson
 * hands back for saving. DataStore therefore stores exactly what was parsed, plus any flags later
 * written into the object. Identity is the id alone: equals and hashCode use it, and that is how
 * the favorites list and the published set find a wallpaper. The file helpers place a saved copy
 * in the app's external "wallpapers" folder.
 */
package com.sylavik.wallzyPro;

import android.content.Context;
import android.graphics.Color;

import com.sylavik.wallzyPro.model.ListItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.List;

/**
 * A wallpaper as the web API sends it. Two wallpapers are equal when their ids are.
 */
public class Wallpaper implements ListItem {
    public String id, title, uploader, imageUrl, downloadUrl, fileName, collection, category;
    public String link, credits, iso, exposure, camera, date, unsplashProfileUrl, unsplashLicenseUrl;
    public boolean premium;
    public int width, height, downloads;
    public long size;
    public double latitude, longitude;
    public TextStyle textStyle;
    /**
     * Shared with every caller of toJson, so writes to it show up in the next save.
     */
    private JSONObject json;

    /**
     * Returns null when the text is not a wallpaper object.
     */
    public static Wallpaper parse(String json) {
        try {
            // A null text gives null. A JSON parse failure prints the stack trace and also gives
            // null.
            return json == null ? null : parse(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Wallpaper parse(JSONObject json) {
        Wallpaper w = new Wallpaper();
        w.json = json;
        w.id = json.optString("id", null);
        w.title = json.optString("title", "Not Available");
        w.uploader = json.optString("uploader", null);
        w.imageUrl = json.optString("imageUrl", null);
        // With no "downloadUrl", the image URL is used for downloads too.
        w.downloadUrl = json.optString("downloadUrl", w.imageUrl);
        // Built from the id when absent: id "42" gives "wallzy_42.jpg".
        w.fileName = json.optString("fileName", "wallzy_" + w.id + ".jpg");
        w.collection = json.optString("collection", null);
        w.category = json.optString("category", null);
        w.link = json.optString("link", null);
        w.credits = json.optString("credits", null);
        w.iso = json.optString("iso", null);
        w.exposure = json.optString("exposure", null);
        w.camera = json.optString("camera", null);
        w.date = json.optString("date", null);
        w.unsplashProfileUrl = json.optString("unsplashProfileUrl", null);
        w.unsplashLicenseUrl = json.optString("unsplashLicenseUrl", null);
        w.premium = json.optBoolean("premium");
        w.width = json.optInt("width");
        w.height = json.optInt("height");
        w.downloads = json.optInt("downloads");
        w.size = json.optLong("size");
        w.latitude = json.optDouble("latitude", 0);
        w.longitude = json.optDouble("longitude", 0);
        JSONObject style = json.optJSONObject("textStyle");
        // A wallpaper without "textStyle" has a null textStyle, so callers must check for null.
        w.textStyle = style == null ? null : TextStyle.parse(style);
        return w;
    }

    /**
     * The object this wallpaper was parsed from, so every field survives a round trip.
     */
    public JSONObject toJson() {
        return json;
    }

    public int getColor() {
        // Read from the stored object rather than from a field; a missing or unreadable colour
        // gives dark grey.
        return parseColor(json.optString("color"));
    }

    static int parseColor(String color) {
        try {
            // Any exception from parsing, not only an unknown colour name, falls back to
            // Color.DKGRAY.
            return Color.parseColor(color);
        } catch (Exception e) {
            return Color.DKGRAY;
        }
    }

    /**
     * Where a saved copy of this wallpaper lives: the app's external "wallpapers" folder.
     */
    public String getFilePath(Context context) {
        return context.getExternalFilesDir("wallpapers") + "/" + fileName;
    }

    public boolean isSaved(Context context) {
        // Checks only that the file exists, not its contents.
        return new File(getFilePath(context)).exists();
    }

    /**
     * The favorites, in the order they were added.
     */
    public static List<Wallpaper> getAll(Context context) {
        // Reads a new store on every call.
        return DataStore.getInstance(context).getAll();
    }

    @Override
    public boolean equals(Object o) {
        // A wallpaper without an id equals no wallpaper, so contains, indexOf and remove cannot
        // find it.
        return o instanceof Wallpaper && id != null && id.equals(((Wallpaper) o).id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal ids give equal hashes, so a hash set holds one wallpaper
        // per id.
        return id == null ? 0 : id.hashCode();
    }
}

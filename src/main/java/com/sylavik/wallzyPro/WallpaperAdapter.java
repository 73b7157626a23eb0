/*
 * Backs a RecyclerView list of ListItem entries. getItemViewType maps each entry to a layout, with
 * every wallpaper sharing the current style, so one style change restyles them all.
 * onCreateViewHolder inflates that layout, and onBindViewHolder fills whichever title, subtitle
 * and image views it has and wires a tap to open(). open() builds the next screen's intent and
 * sends wallpapers of an unbought paid collection to the buy screen. While attached, a receiver
 * pauses or resumes Fresco image loading on the WALLZY_ADAPTER_BACK broadcast, so attach and
 * detach must come in pairs.
 */
package com.sylavik.wallzyPro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sylavik.wallzyPro.model.HeaderItem;
import com.sylavik.wallzyPro.model.ListItem;

import java.util.List;

/**
 * Shows wallpapers, collections, categories and headers, the wallpapers in one of the STYLE_*
 * looks, and opens the screen of the item tapped. Other items (ads) show nothing.
 */
public class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.ViewHolder> {
    /**
     * The style values double as indexes into LAYOUTS, so a stored style must be one of 0 to 4 for
     * a wallpaper row to find its layout.
     */
    public static final int STYLE_DEFAULT = 0;
    public static final int STYLE_DEFAULT_BIG = 1;
    public static final int STYLE_NOTITLE = 2;
    public static final int STYLE_NOTITLE_BIG = 3;
    public static final int STYLE_STREAM = 4;
    static final int TYPE_HEADER = 5;
    static final int TYPE_GROUP = 6;
    /**
     * TYPE_OTHER has no LAYOUTS entry, so onCreateViewHolder checks for it before indexing the
     * array.
     */
    static final int TYPE_OTHER = 7;

    /**
     * The layout of each view type, in the order of the constants above.
     */
    private static final int[] LAYOUTS = {R.layout.item_wallpaper, R.layout.item_wallpaper_big,
            R.layout.item_wallpaper_notitle, R.layout.item_wallpaper_notitle_big,
            R.layout.item_wallpaper_stream, R.layout.item_header, R.layout.item_group};

    private final List<ListItem> items;
    private final Activity activity;
    /**
     * Read from the wallsExploreStyle preference on construction; setStyle changes only this field
     * and leaves the stored preference as it is.
     */
    private int style;

    /**
     * "pause" pauses image loading (a screen opened over the list); any other sends resume it.
     */
    private final BroadcastReceiver backReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("pause", false)) {
                pause();
            } else {
                resume();
            }
        }
    };

    public WallpaperAdapter(List<ListItem> items, Activity activity) {
        this.items = items;
        this.activity = activity;
        this.style = PreferenceStore.getInstance().getInt("wallsExploreStyle", STYLE_DEFAULT);
    }

    public void setStyle(int style) {
        this.style = style;
        // Every row is rebound, and because wallpapers report the style as their view type, their
        // rows are recreated with the new style's layout.
        notifyDataSetChanged();
    }

    public void pause() {
        Fresco.getImagePipeline().pause();
    }

    public void resume() {
        Fresco.getImagePipeline().resume();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        IntentFilter filter = new IntentFilter("WALLZY_ADAPTER_BACK");
        // Android 13 and later take an export flag, and RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps from reaching the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(backReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(backReceiver, filter);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Undoes the registration made on attach; unregistering a receiver that is not registered
        // throws IllegalArgumentException, so a detach needs an earlier attach.
        activity.unregisterReceiver(backReceiver);
    }

    @Override
    public int getItemViewType(int position) {
        ListItem item = items.get(position);
        if (item instanceof Wallpaper) {
            // Example: with style STYLE_NOTITLE_BIG every wallpaper row is type 3 and inflates
            // item_wallpaper_notitle_big.
            return style;
        } else if (item instanceof HeaderItem) {
            return TYPE_HEADER;
        } else if (item instanceof Collection || item instanceof Category) {
            return TYPE_GROUP;
        }
        // Anything else, such as an ad, gets TYPE_OTHER and so an empty view.
        return TYPE_OTHER;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_OTHER) {
            // A bare view has none of the ids ViewHolder looks up, so all its fields are null and
            // bind would change nothing.
            return new ViewHolder(new View(activity));
        }
        return new ViewHolder(LayoutInflater.from(activity).inflate(LAYOUTS[viewType], parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ListItem item = items.get(position);
        if (item instanceof Wallpaper) {
            holder.bind(((Wallpaper) item).title, null, ((Wallpaper) item).imageUrl);
        } else if (item instanceof HeaderItem) {
            holder.bind(((HeaderItem) item).title, null, null);
        } else if (item instanceof Collection) {
            Collection collection = (Collection) item;
            // Example: a collection with wallCount 12 shows the subtitle "12 wallpapers".
            holder.bind(collection.name, collection.wallCount + " wallpapers", collection.imageUrl);
        } else if (item instanceof Category) {
            Category category = (Category) item;
            holder.bind(category.name, category.wallCount + " wallpapers", category.imageUrl);
        }
        // The listener is set on every row, TYPE_OTHER ones included, but open() builds no intent
        // for those. It captures the item bound now, so a recycled row opens its latest item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(item);
            }
        });
    }

    /**
     * A wallpaper is handed over to the wallpaper screen; a collection or category opens its
     * screen by name.
     */
    void open(ListItem item) {
        Intent intent = null;
        if (item instanceof Wallpaper) {
            Wallpaper wallpaper = (Wallpaper) item;
            WallzyApplication.setCurrentWallpaper(wallpaper);
            intent = new Intent(activity, WallpaperActivity.class);
            intent.putExtra("wallpaperInApp", true);
            // The id string must hold a decimal int, or Integer.parseInt throws
            // NumberFormatException and no screen opens.
            intent.putExtra("wallpaperId", Integer.parseInt(wallpaper.id));
            // a wallpaper of a paid collection whose sku is not owned opens the buy screen
            CollectionActivity screen = activity instanceof CollectionActivity ? (CollectionActivity) activity : null;
            // This applies only on a CollectionActivity. The whole stored ownedSkus string is
            // compared with this collection's sku, so any other stored value counts as not owned.
            if (screen != null && screen.isPaid && !screen.sku.equals(PreferenceStore.getInstance().getString("ownedSkus", ""))) {
                intent = new Intent(activity, CollectionBuyActivity.class);
                // The buy screen gets the sku, the collection name and the wallpaper as JSON, so
                // it can open that wallpaper once it is bought.
                intent.putExtra("sku", screen.sku).putExtra("collection", screen.collectionName)
                        .putExtra("wallpaperJson", wallpaper.toJson().toString());
            }
        } else if (item instanceof Collection) {
            intent = new Intent(activity, CollectionActivity.class);
            intent.putExtra("collection", ((Collection) item).name);
        } else if (item instanceof Category) {
            intent = new Intent(activity, CategoryActivity.class);
            intent.putExtra("category", ((Category) item).name);
        }
        // Stays null for headers and other items, so tapping them starts nothing.
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * Each lookup returns null where the row's layout lacks that id, which is why bind checks
     * every field.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView image;
        final TextView title, subtitle;

        ViewHolder(View itemView) {
            super(itemView);
            image = (SimpleDraweeView) itemView.findViewById(R.id.image);
            title = (TextView) itemView.findViewById(R.id.title);
            subtitle = (TextView) itemView.findViewById(R.id.subtitle);
        }

        /**
         * Fills the views the item's layout has.
         */
        void bind(String text, String subtext, String imageUrl) {
            if (title != null) {
                title.setText(text);
            }
            if (subtitle != null) {
                // Wallpapers and headers pass null here, which clears the subtitle.
                subtitle.setText(subtext);
            }
            // A null URL leaves the image view as it was.
            if (image != null && imageUrl != null) {
                image.setImageURI(Uri.parse(imageUrl));
            }
        }
    }
}

/*
 * Base class for the home screen's pages. onCreateView builds the two-column grid and calls the
 * subclass's load. load either shows a list at once with showItems or calls loadFromApi.
 * loadFromApi shows the progress bar, fetches the path, passes its "items" array through the
 * overridable parse, and ends in showItems or showError. The view fields are set in onCreateView,
 * so load must not run before it; the retry button simply runs load again.
 */
package com.sylavik.wallzyPro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sylavik.wallzyPro.model.ListItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

/**
 * A page of the home screen: a list in a two-column grid, with a progress bar while it loads and
 * an error screen with retry when loading fails.
 */
public abstract class PageFragment extends Fragment {
    RecyclerView recyclerView;
    ProgressBar progressBar;
    ViewGroup errorScreen;
    WallpaperAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        errorScreen = (ViewGroup) view.findViewById(R.id.errorScreen);
        // Retry runs the same load as the first display.
        view.findViewById(R.id.retryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load();
            }
        });

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        // Headers and stream-style wallpapers span both columns; every other item takes one.
        layoutManager.setSpanSizeLookup(new HeaderSpanLookup(recyclerView, getActivity(), 2));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingDecoration((int) WallzyApplication.convertDpToPx(1, getContext())));
        // Runs after the view fields are set, because load and the show methods use them.
        load();
        return view;
    }

    /**
     * Null until the page has shown its list.
     */
    public WallpaperAdapter getAdapter() {
        // A new adapter replaces this one on every showItems, so callers should fetch it again
        // after a reload.
        return adapter;
    }

    /**
     * Scrolls the list back to its top.
     */
    public void onReselected() {
        // recyclerView is still null before onCreateView has run.
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Loads the page's list and shows it, or the error screen.
     */
    abstract void load();

    /**
     * Loads the "items" of a web API path.
     */
    void loadFromApi(String path) {
        // Only the progress bar stays visible while the request runs.
        progressBar.setVisibility(View.VISIBLE);
        errorScreen.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        new ApiRequest(path, new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // ApiRequest runs this callback on the main thread, so the views can be touched
                // here. A missing "items" array or an item that fails to parse shows the error
                // screen instead.
                try {
                    showItems(parse(json.getJSONArray("items")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError();
                }
            }

            @Override
            public void onError(Response response) {
                // Reached on a failed status, on a body that is not a JSON object, and when no
                // response arrived.
                showError();
            }
        }).execute();
    }

    /**
     * Reads the items as wallpapers.
     */
    List<ListItem> parse(JSONArray array) throws JSONException {
        // Each item goes through Wallpaper.parse(JSONObject). An element that is not an object
        // throws, which leads to the error screen.
        List<ListItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(Wallpaper.parse(array.getJSONObject(i)));
        }
        return items;
    }

    void showItems(List<ListItem> items) {
        // Builds a new adapter each time, so getAdapter returns the one for the latest list.
        adapter = new WallpaperAdapter(items, getActivity());
        recyclerView.setAdapter(adapter);
        progressBar.setVisibility(View.GONE);
        errorScreen.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    void showError() {
        errorScreen.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }
}

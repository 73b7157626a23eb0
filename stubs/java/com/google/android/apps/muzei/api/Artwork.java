// Stand-in for the Muzei API's Artwork (the Muzei host app is not here): what a source publishes.
package com.google.android.apps.muzei.api;

import android.content.Intent;
import android.net.Uri;

public class Artwork {
    private String title, byline, token;
    private Uri imageUri;
    private Intent viewIntent;

    public String getTitle() {
        return title;
    }

    public String getByline() {
        return byline;
    }

    public String getToken() {
        return token;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public Intent getViewIntent() {
        return viewIntent;
    }

    public static class Builder {
        private final Artwork artwork = new Artwork();

        public Builder title(String title) {
            artwork.title = title;
            return this;
        }

        public Builder byline(String byline) {
            artwork.byline = byline;
            return this;
        }

        public Builder imageUri(Uri imageUri) {
            artwork.imageUri = imageUri;
            return this;
        }

        public Builder token(String token) {
            artwork.token = token;
            return this;
        }

        public Builder viewIntent(Intent viewIntent) {
            artwork.viewIntent = viewIntent;
            return this;
        }

        public Artwork build() {
            return artwork;
        }
    }
}

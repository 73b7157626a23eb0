package com.sylavik.wallzyPro.model;

/**
 * A section title that spans a whole row of a list.
 */
public class HeaderItem implements ListItem {
    public String title;

    public HeaderItem(String title) {
        this.title = title;
    }
}

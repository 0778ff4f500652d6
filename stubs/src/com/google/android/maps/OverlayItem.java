/*
 * Stand-in for the old Google Maps add-on library (com.google.android.maps), which is outside
 * code that cannot be had here. It draws no real map: a plain coloured area with the overlays
 * placed by a simple linear projection around the centre.
 */
package com.google.android.maps;

public class OverlayItem {
    protected final GeoPoint mPoint;
    protected final String mTitle;
    protected final String mSnippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }
}

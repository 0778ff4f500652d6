/*
 * Stand-in for the old Google Maps add-on library (com.google.android.maps), which is outside
 * code that cannot be had here. It draws no real map: a plain coloured area with the overlays
 * placed by a simple linear projection around the centre.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable mDefaultMarker;
    private int mSize;

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    protected static Drawable boundCenterBottom(Drawable marker) {
        marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        mSize = size();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || mDefaultMarker == null) {
            return;
        }
        // Items are created anew on every draw, while the library's populate() creates and keeps
        // them.
        for (int i = 0; i < mSize; i++) {
            Point point = mapView.toPixels(createItem(i).getPoint());
            canvas.save();
            canvas.translate(point.x, point.y);
            mDefaultMarker.draw(canvas);
            canvas.restore();
        }
    }
}

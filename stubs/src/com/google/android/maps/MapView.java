/*
 * Stand-in for the old Google Maps add-on library (com.google.android.maps), which is outside
 * code that cannot be had here. It draws no real map: a plain coloured area with the overlays
 * placed by a simple linear projection around the centre.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    final MapController mController = new MapController(this);
    final List<Overlay> mOverlays = new ArrayList<Overlay>();
    GeoPoint mCenter = new GeoPoint(0, 0);
    int mZoom = 1;
    boolean mSatellite;
    boolean mBuiltInZoomControls;

    /**
     * The API key is ignored, while the library needs a valid key to load map tiles.
     */
    public MapView(Context context, String apiKey) {
        super(context);
        setWillNotDraw(false);
    }

    public MapController getController() {
        return mController;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public boolean isSatellite() {
        return mSatellite;
    }

    public void setSatellite(boolean on) {
        mSatellite = on;
        invalidate();
    }

    public void setBuiltInZoomControls(boolean on) {
        mBuiltInZoomControls = on;
    }

    /**
     * This shows nothing, unlike the library's zoom controls.
     */
    public void displayZoomControls(boolean takeFocus) {
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public int getZoomLevel() {
        return mZoom;
    }

    /** Linear projection: 256 * 2^zoom pixels span 360 degrees, around the view's centre. */
    public Point toPixels(GeoPoint point) {
        double pixelsPerE6 = 256.0 * (1 << mZoom) / 360e6;
        return new Point((int) (getWidth() / 2 + (point.getLongitudeE6() - mCenter.getLongitudeE6()) * pixelsPerE6),
                (int) (getHeight() / 2 - (point.getLatitudeE6() - mCenter.getLatitudeE6()) * pixelsPerE6));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mSatellite ? Color.rgb(46, 84, 52) : Color.rgb(232, 228, 214));
        for (Overlay overlay : mOverlays) {
            overlay.draw(canvas, this, false);
        }
    }
}

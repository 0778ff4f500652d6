/*
 * Stand-in for the old Google Maps add-on library (com.google.android.maps), which is outside
 * code that cannot be had here. It draws no real map: a plain coloured area with the overlays
 * placed by a simple linear projection around the centre.
 */
package com.google.android.maps;

public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        mMapView.mZoom = Math.max(1, Math.min(21, zoomLevel));
        mMapView.invalidate();
        return mMapView.mZoom;
    }

    public void setCenter(GeoPoint point) {
        mMapView.mCenter = point;
        mMapView.invalidate();
    }

    public void animateTo(GeoPoint point) {
        // This jumps at once, while the library animates the move.
        setCenter(point);
    }
}

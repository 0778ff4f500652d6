/*
 * Stand-in for the old Google Maps add-on library (com.google.android.maps), which is outside
 * code that cannot be had here. It draws no real map: a plain coloured area with the overlays
 * placed by a simple linear projection around the centre.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}

/*
 * Map overlay that holds its markers in a list; each add calls populate so the overlay reads size
 * and createItem again.
 */
package com.welderel.selrino.android.reader.overlay;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The markers of the points of interest on the detail map.
 */
public class PoiOverlay extends ItemizedOverlay<OverlayItem> {

	private final ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

	public PoiOverlay(Drawable defaultMarker) {
		// boundCenterBottom puts the bottom centre of the marker on the point.
		super(boundCenterBottom(defaultMarker));
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		// Without populate the new item is not drawn.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
}

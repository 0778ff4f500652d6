package com.welderel.selrino.android.reader.view;

import android.content.Context;

import com.google.android.maps.MapView;

/**
 * The map of the POI detail screen, made in code with the branding's map API key.
 */
public class CustomMapView extends MapView {

	public CustomMapView(Context context, String apiKey) {
		// MapView takes its API key only at construction, so this view is built in code.
		super(context, apiKey);
	}
}

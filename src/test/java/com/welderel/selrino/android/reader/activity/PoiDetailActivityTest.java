/*
 * Checks the point-of-interest detail screen for two places from the same copied fixture database.
 * The first test checks the name, the rating stars and that only contact rows with values are
 * shown. The second checks the embedded map, which opens centred on the place with one marker and
 * whose buttons recentre it, start a route intent and switch between satellite and map view. The
 * place to show is chosen by the POI_DETAIL_ID extra.
 */
package com.welderel.selrino.android.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoiDetailActivityTest {

	@Before
	public void copyPoiDatabase() throws Exception {
		// This is the same fixture copy as in the list test; the detail activity reads the place
		// named by POI_DETAIL_ID from it.
		File dir = new File(FileHelper.getFullPath("content/poi/"));
		dir.mkdirs();
		Files.copy(new File("stubs/server/catalogue/poi/poi.sqlite3").toPath(), new File(dir, "poi.sqlite3").toPath());
	}

	@Test
	public void showsNameStarsAndOnlyRowsWithValues() throws Exception {
		// Blue Kettle: rating 2, address and phone but no email or web, one semantics row.
		Intent intent = new Intent().putExtra("POI_DETAIL_ID", 2);
		PoiDetailActivity activity = Robolectric.buildActivity(PoiDetailActivity.class, intent).setup().get();

		assertEquals("Blue Kettle", ((TextView) activity.findViewById(R.id.poi_detail_name)).getText().toString());
		ViewGroup stars = (ViewGroup) activity.findViewById(R.id.starsLayout);
		// With rating 2 the star at index 1 is on and the star at index 2 is off; the ids compared
		// are the ones the star drawables were created from.
		assertEquals(R.drawable.poi_ratingbig_on, shadowOf(((ImageView) stars.getChildAt(1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.poi_ratingbig_off, shadowOf(((ImageView) stars.getChildAt(2)).getDrawable()).getCreatedFromResId());

		ViewGroup details = (ViewGroup) activity.findViewById(R.id.poi_details);
		// Only the address and phone rows are added, in that order, and the address keeps its two
		// lines joined by a newline.
		assertEquals(2, details.getChildCount());
		assertEquals("Bridge Lane 3a\n80331 Sampletown", ((TextView) details.getChildAt(0).findViewById(R.id.poi_detail_text)).getText().toString());
		assertEquals("+49 89 5550102", ((TextView) details.getChildAt(1).findViewById(R.id.poi_detail_text)).getText().toString());
		// The schematics container holds one child, for the single row the comment above lists.
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.poi_schematics)).getChildCount());
	}

	@Test
	public void theMapIsCentredOnThePlaceWithItsMarkerAndCentresRoutesAndSwitchesToSatellite() {
		PoiDetailActivity activity = Robolectric.buildActivity(PoiDetailActivity.class, new Intent().putExtra("POI_DETAIL_ID", 6)).setup().get();
		// The map view is the first child of the space the layout reserves for it.
		MapView map = (MapView) ((ViewGroup) activity.findViewById(R.id.mapview_space)).getChildAt(0);
		GeoPoint place = map.getMapCenter();
		// Clock Tower at 48.135 N 11.582 E, to a metre (the database's float coordinates)
		assertEquals(48135000, place.getLatitudeE6(), 10);
		assertEquals(11582000, place.getLongitudeE6(), 10);
		// the map draws its one marker at the place, which is its centre
		final List<Point> markers = new ArrayList<Point>();
		// A Canvas subclass records every translate made during draw; truncating the offsets to
		// int matches the integer Point that toPixels returns.
		map.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void translate(float dx, float dy) {
				markers.add(new Point((int) dx, (int) dy));
				super.translate(dx, dy);
			}
		});
		// Equality with a one-element list means draw made exactly one translate, and it was to
		// the place's pixel.
		assertEquals(Arrays.asList(map.toPixels(place)), markers);

		// The map is moved away first so that the centre button has something to undo.
		map.getController().setCenter(new GeoPoint(48140000, 11570000));
		activity.findViewById(R.id.button_center).performClick();
		// Recentring restores the exact stored coordinates, not just a point near them.
		assertEquals(place.getLatitudeE6(), map.getMapCenter().getLatitudeE6());
		assertEquals(place.getLongitudeE6(), map.getMapCenter().getLongitudeE6());

		activity.findViewById(R.id.button_route).performClick();
		Intent route = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		// The route intent views a maps URI whose destination is the place's coordinates in short
		// decimal form.
		assertEquals("http://maps.google.com/maps?daddr=48.135,11.582", route.getDataString());

		activity.findViewById(R.id.button_sat_maptype).performClick();
		// The two map type buttons switch satellite view on and back off.
		assertTrue(map.isSatellite());
		activity.findViewById(R.id.button_map_maptype).performClick();
		assertFalse(map.isSatellite());
	}
}

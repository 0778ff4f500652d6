/*
 * Checks the points-of-interest list against a fixture SQLite database that is copied into the
 * app's content folder before each test. It covers the default name order, sorting by rating and
 * by distance, filtering by a category, and opening the detail screen from a row. The distance
 * test grants the location permission and feeds last known GPS fixes through Robolectric's
 * location manager shadow, and the relocate button makes the activity read the fix again. Rows are
 * read back through the list adapter rather than from the drawn list.
 */
package com.welderel.selrino.android.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class PoiActivityTest {

	@Before
	public void copyPoiDatabase() throws Exception {
		// The database goes into content/poi/ under FileHelper's full path; mkdirs runs first
		// because Files.copy does not create parent folders.
		File dir = new File(FileHelper.getFullPath("content/poi/"));
		dir.mkdirs();
		Files.copy(new File("stubs/server/catalogue/poi/poi.sqlite3").toPath(), new File(dir, "poi.sqlite3").toPath());
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// getView with a null convert view inflates a fresh row for each position, so rows
			// outside the visible part of the list are read too.
			names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.poi_list_entry_name)).getText().toString());
		}
		return names;
	}

	@Test
	public void listsSortsFiltersAndOpensDetail() {
		PoiActivity activity = Robolectric.buildActivity(PoiActivity.class, new Intent()).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// With no sort chosen, the six places come in name order.
		assertEquals(Arrays.asList("Amber Cup", "Blue Kettle", "City Gallery", "Clock Tower", "Corner Roastery", "Toy Museum"), names(list));

		activity.findViewById(R.id.poi_radio_button_rating).performClick();
		List<String> byRating = names(list);
		// Sorting by rating puts Amber Cup first and City Gallery last.
		assertEquals("Amber Cup", byRating.get(0));
		assertEquals("City Gallery", byRating.get(5));

		activity.findViewById(R.id.poi_category_grip).performClick();
		ListView categories = (ListView) activity.findViewById(R.id.poi_category_content);
		// The category list opens from its grip, and position 2 with id 2 is clicked directly
		// through performItemClick.
		categories.performItemClick(null, 2, 2);
		// Three places remain, and City Gallery is still last, as under the rating sort, so the
		// filter keeps the chosen sort instead of restoring name order.
		assertEquals(Arrays.asList("Clock Tower", "Toy Museum", "City Gallery"), names(list));

		// The second filtered row, Toy Museum, opens PoiDetailActivity with database id 4 in
		// POI_DETAIL_ID.
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PoiDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(4, started.getIntExtra("POI_DETAIL_ID", -1));
	}

	@Test
	public void sortsByDistanceFromTheCurrentLocationAndRelocateTakesItAgain() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		// The first fix lies where Amber Cup is, which the 0 m distance on the first row confirms.
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(48.1405, 11.5602));
		PoiActivity activity = Robolectric.buildActivity(PoiActivity.class, new Intent()).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);

		activity.findViewById(R.id.poi_radio_button_distance).performClick();
		assertEquals(Arrays.asList("Amber Cup", "City Gallery", "Corner Roastery", "Toy Museum", "Blue Kettle", "Clock Tower"), names(list));
		// The nearest row shows 0 m and the farthest shows 1.7 km, so short and long distances are
		// printed in different units.
		assertEquals("0 m", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.poi_list_entry_text_distance)).getText().toString());
		assertEquals("1.7 km", ((TextView) list.getAdapter().getView(5, null, list).findViewById(R.id.poi_list_entry_text_distance)).getText().toString());

		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(48.1350, 11.5820));
		activity.findViewById(R.id.activity_relocate_button).performClick();
		// After relocate the order follows the new fix, which puts Clock Tower first.
		assertEquals(Arrays.asList("Clock Tower", "Toy Museum", "Blue Kettle", "Corner Roastery", "City Gallery", "Amber Cup"), names(list));
	}

	private static Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}
}

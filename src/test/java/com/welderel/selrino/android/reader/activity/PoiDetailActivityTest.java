package com.welderel.selrino.android.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoiDetailActivityTest {

	@Test
	public void showsNameStarsAndOnlyRowsWithValues() throws Exception {
		File dir = new File(FileHelper.getFullPath("content/poi/"));
		dir.mkdirs();
		Files.copy(new File("stubs/server/catalogue/poi/poi.sqlite3").toPath(), new File(dir, "poi.sqlite3").toPath());

		// Blue Kettle: rating 2, address and phone but no email or web, one semantics row.
		Intent intent = new Intent().putExtra("POI_DETAIL_ID", 2);
		PoiDetailActivity activity = Robolectric.buildActivity(PoiDetailActivity.class, intent).setup().get();

		assertEquals("Blue Kettle", ((TextView) activity.findViewById(R.id.poi_detail_name)).getText().toString());
		ViewGroup stars = (ViewGroup) activity.findViewById(R.id.starsLayout);
		assertEquals(R.drawable.poi_ratingbig_on, shadowOf(((ImageView) stars.getChildAt(1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.poi_ratingbig_off, shadowOf(((ImageView) stars.getChildAt(2)).getDrawable()).getCreatedFromResId());

		ViewGroup details = (ViewGroup) activity.findViewById(R.id.poi_details);
		assertEquals(2, details.getChildCount());
		assertEquals("Bridge Lane 3a\n80331 Sampletown", ((TextView) details.getChildAt(0).findViewById(R.id.poi_detail_text)).getText().toString());
		assertEquals("+49 89 5550102", ((TextView) details.getChildAt(1).findViewById(R.id.poi_detail_text)).getText().toString());
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.poi_schematics)).getChildCount());
	}
}

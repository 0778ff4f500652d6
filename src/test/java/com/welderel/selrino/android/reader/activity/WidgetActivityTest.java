/*
 * Robolectric test of the widget viewer for resource 20 of edition 101, and of
 * PrepareMagTask.decryptWidgets. The first part launches the widget from a reader on page 4 and
 * checks the WebView loaded the widget's index.html from the extracted folder in readable form. It
 * then toggles the bookmark on and off and closes the viewer with RESULT_OK. The second part
 * copies the edition database to a temp folder, adds a second resource row naming the same widget
 * file, writes that file in its stored form, and checks one decryptWidgets run leaves it readable.
 */
package com.welderel.selrino.android.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.WebView;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.TestEditions;
import com.welderel.selrino.android.database.entity.ViewHotzone;
import com.welderel.selrino.android.task.PrepareMagTask;
import com.welderel.selrino.android.util.io.EncryptionHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetActivityTest {

	@Test
	public void widgetHotzoneLoadsTheWidgetsEntryFileBookmarksAndCloses() throws Exception {
		String root = TestEditions.extract("101");
		ReaderActivity reader = TestEditions.openReader("101").get();
		// Page 4 is the page the bookmark later records, as the page_number check confirms.
		reader.navigateToPage(4, false);
		// what CustomGestureListener does for the widget hotzone of resource 20
		ViewHotzone zone = SelriNoApplication.getDatabaseAdapter().getResourceDetailsForContextMenu(20);
		reader.launchWidgetActivity(zone.mContent, zone.mResourceId);
		Intent intent = shadowOf(reader).getNextStartedActivity();

		WidgetActivity widget = Robolectric.buildActivity(WidgetActivity.class, intent).setup().get();
		// The URL recorded by the WebView shadow must point into the extracted root folder.
		String url = shadowOf((WebView) widget.findViewById(R.id.activity_widget_web_view)).getLastLoadedUrl();
		assertEquals("file://" + root + "widget_counter/index.html", url);
		// the web view reads the widget's files as they are: plain, not inverted
		String page = new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), "UTF-8");
		assertTrue(page, page.contains("<h1>Counter 101</h1>"));

		widget.findViewById(R.id.activity_widget_bookmark_button).performClick();
		TestEditions.await(() -> SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(101, 20));
		// The first entry of the first group is the only bookmark made in this test, and it
		// carries page 4.
		assertEquals(4, SelriNoApplication.getDatabaseAdapter().getBookmarks(101).get(0).get(0).page_number);
		widget.findViewById(R.id.activity_widget_bookmark_button).performClick();
		// The second tap removes the bookmark, and the check expects the removal to be visible at
		// once, without waiting.
		assertFalse(SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(101, 20));

		widget.findViewById(R.id.activity_widget_close_button).performClick();
		assertTrue(widget.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(widget).getResultCode());

		// the same widget named by a second resource (on page 1): its folder is made plain once, not turned back
		File twice = Files.createTempDirectory("twice").toFile();
		File edition = new File("stubs/server/catalogue/editions/101");
		// Only emag.db and the widget file are placed in the temp folder, which is handed to
		// decryptWidgets with a trailing slash.
		Files.copy(new File(edition, "emag.db").toPath(), new File(twice, "emag.db").toPath());
		assertTrue(new File(twice, "widget_counter").mkdir());
		// inverted, as the unzipping leaves it
		Files.write(new File(twice, "widget_counter/index.html").toPath(),
				EncryptionHelper.decryptByteArray(Files.readAllBytes(new File(edition, "widget_counter/index.html").toPath())));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(twice + "/emag.db", null, SQLiteDatabase.OPEN_READWRITE);
		// The added row of type 5 on page index 1 names the same file as resource 20, so the
		// widget file is listed twice.
		db.execSQL("INSERT INTO resource (type_id, source_id, page_index, content) VALUES (5, 1, 1, ?)", new Object[] { "widget_counter/index.html" });
		db.close();
		// decryptWidgets runs once on a folder where the file is listed twice. The check after it
		// shows the file ends readable and is not turned back to its stored form.
		PrepareMagTask.decryptWidgets(twice + "/");
		page = new String(Files.readAllBytes(new File(twice, "widget_counter/index.html").toPath()), "UTF-8");
		assertTrue(page, page.contains("<h1>Counter 101</h1>"));
	}
}

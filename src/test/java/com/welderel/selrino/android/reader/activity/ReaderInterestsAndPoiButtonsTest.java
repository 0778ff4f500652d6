/*
 * Robolectric tests of the reader toolbar's interests and POI buttons, reached through the kiosk's
 * help menu item after a sync against the stub publisher server. Each test builds a synced
 * TitleActivity and takes the Intent its help item starts. It then builds fresh ReaderActivity
 * instances from that Intent, so a visibility check sees the state as it was when that reader was
 * created. The one exception is the second interests check, which watches a later sync change a
 * reader that is already open.
 */
package com.welderel.selrino.android.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.TestEditions;
import com.welderel.selrino.android.shop.activity.SpecialInterestsActivity;
import com.welderel.selrino.android.shop.activity.TitleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.publisher.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class ReaderInterestsAndPoiButtonsTest {

	@Before
	public void install() throws Exception {
		TestEditions.install();
	}

	@Test
	public void afterASyncWithInterestsTheReadersInterestsButtonShowsAndOpensTheOverlay() throws Exception {
		// The sync has to finish before the help item is used, because the first reader is
		// expected to show the interests button straight away.
		TitleActivity kiosk = kioskAfterSync();
		Intent help = help(kiosk);
		// setup() drives the activity through create, start and resume, so the toolbar is laid out
		// by the time the button is looked up.
		ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, help).setup().get();
		View interests = toolbarButton(reader, R.id.activity_reader_toolbar_interests_button);
		assertEquals(View.VISIBLE, interests.getVisibility());
		interests.performClick();
		// getNextStartedActivity consumes the Intent, so only what this click started is checked
		// here.
		assertEquals(SpecialInterestsActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());

		// a reader open while the title's first interests come in
		TestEditions.prefs().remove("special_interests_timestamp");
		// With the stored interests timestamp removed, the new reader starts with its interests
		// button GONE, as the assertion below shows.
		reader = Robolectric.buildActivity(ReaderActivity.class, help).setup().get();
		interests = toolbarButton(reader, R.id.activity_reader_toolbar_interests_button);
		assertEquals(View.GONE, interests.getVisibility());
		// The interest published here reaches the reader only through TestEditions.sync. The next
		// assertion reads the same View object, so the open reader must update its toolbar without
		// being rebuilt.
		PublisherServer.publishSpecialInterest(1704067200L + 60, 203, "Events", "interest_2.png", 1, "static/about.html");
		TestEditions.sync();
		assertEquals(View.VISIBLE, interests.getVisibility());
		interests.performClick();
		assertEquals(SpecialInterestsActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void thePoiButtonShowsOnlyWithFineLocationTheMapsLibraryAndFinishedPoiDataAndOpensTheList() throws Exception {
		TitleActivity kiosk = kioskAfterSync();
		// Status 3 is the POI state this test expects once the kiosk sync ends. The last step sets
		// it to -1 to hide the button.
		assertEquals(3, SelriNoApplication.getDatabaseAdapter().getPoi().mStatus);
		Intent help = help(kiosk);
		// This manager's shadow is changed below to fake device traits. Each poiButton call builds
		// a new reader, so it reads the changed state at creation.
		PackageManager device = kiosk.getPackageManager();

		View poi = poiButton(help);
		assertEquals(View.VISIBLE, poi.getVisibility());
		poi.performClick();
		// The reader built inside poiButton is not kept, so the started Intent is read from the
		// application's shadow instead.
		assertEquals(PoiActivity.class.getName(), shadowOf(kiosk.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// a device without the Maps add-on
		shadowOf(device).clearSystemSharedLibraryNames();
		// With the shared library list cleared the reader hides the button. The library name is
		// added back right after, so the next check isolates the permission.
		assertEquals(View.GONE, poiButton(help).getVisibility());
		shadowOf(device).addSystemSharedLibraryName("com.google.android.maps");
		// without fine location (Robolectric grants its own app every permission the manifest names)
		PackageInfo installed = shadowOf(device).getInternalMutablePackageInfo(kiosk.getPackageName());
		String[] requested = installed.requestedPermissions;
		// Only INTERNET stays requested, so fine location is no longer granted. The saved array is
		// put back afterwards.
		installed.requestedPermissions = new String[] { Manifest.permission.INTERNET };
		assertEquals(View.GONE, poiButton(help).getVisibility());
		installed.requestedPermissions = requested;
		SelriNoApplication.getDatabaseAdapter().updatePoiStatus(-1);
		// With the library and the permission both restored, updatePoiStatus(-1) is the only
		// change, so this check shows the status alone hides the button.
		assertEquals(View.GONE, poiButton(help).getVisibility());
	}

	/**
	 * Builds the kiosk without the splash and with selectedCategory stored as 0, then waits until
	 * TestEditions reports the sync done. Callers therefore get a kiosk whose data is loaded.
	 */
	private static TitleActivity kioskAfterSync() throws Exception {
		SelriNoApplication.setShowSplash(false);
		TestEditions.prefs().putLong("selectedCategory", 0);
		// a phone with a menu key, used by touch: the opened menu itself takes the focus
		new Instrumentation().setInTouchMode(true);
		TitleActivity kiosk = Robolectric.buildActivity(TitleActivity.class).setup().get();
		TestEditions.await(TestEditions::synced);
		return kiosk;
	}

	/** The kiosk menu's help item, which opens the help edition in the reader. */
	private static Intent help(TitleActivity kiosk) throws Exception {
		kiosk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		TestEditions.pass(1000);
		TestEditions.clickMenuItem(kiosk.findViewById(R.id.title_activity_custom_menu), kiosk.getString(R.string.button_text_help));
		// The Intent can arrive after asynchronous work, so the wait uses peek, which leaves it
		// queued, and only then takes it with getNextStartedActivity.
		TestEditions.await(() -> shadowOf(kiosk).peekNextStartedActivity() != null);
		Intent help = shadowOf(kiosk).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), help.getComponent().getClassName());
		return help;
	}

	/**
	 * Builds a fresh reader from the help Intent on every call, so each check sees the device and
	 * database state as it is at that moment.
	 */
	private static View poiButton(Intent reader) {
		return toolbarButton(Robolectric.buildActivity(ReaderActivity.class, reader).setup().get(), R.id.activity_reader_toolbar_poi_button);
	}

	/** The button in the toolbar the reader shows: the switcher where the buttons don't fit in one row. */
	private static View toolbarButton(ReaderActivity reader, int id) {
		View switcher = reader.findViewById(R.id.activity_reader_toolbar_switcher_buttons);
		// Only the container that is visible is searched, so the returned view is the one a user
		// could tap.
		return (switcher.getVisibility() == View.VISIBLE ? switcher : reader.findViewById(R.id.activity_reader_toolbar_buttons_area)).findViewById(id);
	}
}

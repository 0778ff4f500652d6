/*
 * Robolectric tests of the special-interests overlay. They cover how the overlay is reached from
 * the kiosk menu once a sync has delivered interests, how a touch outside its panel or the menu
 * key closes it, and how a tap on an interest chooses between an in-app page and the browser. They
 * also check that a newer published document replaces the list while an equal or older one leaves
 * it alone. The helpers names and menuTexts read the displayed rows back as strings, so whole
 * lists can be compared with Arrays.asList.
 */
package com.welderel.selrino.android.shop.activity;

import static com.welderel.selrino.android.TestEditions.await;
import static com.welderel.selrino.android.TestEditions.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.TestEditions;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.LoginHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.publisher.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class SpecialInterestsActivityTest {

	/**
	 * Runs TestEditions.install() before every test, so each test begins from the same installed
	 * setup instead of what an earlier test changed.
	 */
	@Before
	public void install() throws Exception {
		TestEditions.install();
	}

	@Test
	public void afterASyncTheKioskMenuOpensTheOverlayOfIconsAndNamesThatATouchOutsideOrTheMenuKeyCloses() throws Exception {
		// The splash flag and the selected category are set before the activity is built, so both
		// are in place when it starts.
		SelriNoApplication.setShowSplash(false);
		TestEditions.prefs().putLong("selectedCategory", 0);
		// a phone with a menu key, used by touch: the opened menu itself takes the focus
		new Instrumentation().setInTouchMode(true);
		TitleActivity kiosk = Robolectric.buildActivity(TitleActivity.class).setup().get();
		ViewGroup menu = (ViewGroup) kiosk.findViewById(R.id.title_activity_custom_menu);
		String item = kiosk.getString(R.string.button_text_special);
		// Before the sync the special-interests entry is not among the menu labels; once
		// TestEditions::synced holds it is the third item, which is also the position
		// TitleActivityTest expects to open SpecialInterestsActivity.
		assertFalse(menuTexts(menu).contains(item));
		await(TestEditions::synced);
		assertEquals(item, menuTexts(menu).get(2));

		// The menu is opened with the hardware menu key, and pass(1000) lets time go by before
		// clickMenuItem looks up the entry by its label.
		kiosk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		TestEditions.pass(1000);
		TestEditions.clickMenuItem(menu, item);
		// getNextStartedActivity takes the intent off Robolectric's queue of started activities;
		// the same intent later builds the overlay a second time.
		Intent started = shadowOf(kiosk).getNextStartedActivity();
		assertEquals(SpecialInterestsActivity.class.getName(), started.getComponent().getClassName());
		SpecialInterestsActivity overlay = Robolectric.buildActivity(SpecialInterestsActivity.class, started).setup().get();
		// Row 1's icon is compared pixel by pixel with the decrypted special/202.png, so the row
		// order checked here and the icon file belong together.
		assertEquals(Arrays.asList("About this title", "Publisher's website"), names(overlay));
		ListView list = (ListView) overlay.findViewById(R.id.activity_specialinterests_list);
		Bitmap icon = ((BitmapDrawable) ((ImageView) list.getChildAt(1).findViewById(R.id.activity_specialinterests_list_item_icon)).getDrawable()).getBitmap();
		assertTrue(icon.sameAs(BitmapLoader.getDecryptedBitmap(FileHelper.getFullPath("special/202.png"))));
		// a touch on the panel keeps the overlay, one beside it closes it
		View panel = overlay.findViewById(R.id.special_interests_layout);
		overlay.getWindow().getDecorView().dispatchTouchEvent(touch(panel.getLeft() + 5, panel.getTop() + 5));
		assertFalse(overlay.isFinishing());
		overlay.getWindow().getDecorView().dispatchTouchEvent(touch(5, 5));
		assertTrue(overlay.isFinishing());

		// The first overlay is already finishing, so a second one is built from the same intent to
		// show that the menu key alone also closes it.
		SpecialInterestsActivity again = Robolectric.buildActivity(SpecialInterestsActivity.class, started).setup().get();
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(again.isFinishing());
	}

	@Test
	public void anInterestOpensTheInAppPageWithBitZeroClearOrTheBrowserWithItSet() throws Exception {
		sync();
		// Built without an intent: the rows come from the data stored by sync().
		SpecialInterestsActivity overlay = Robolectric.buildActivity(SpecialInterestsActivity.class).setup().get();
		ListView list = (ListView) overlay.findViewById(R.id.activity_specialinterests_list);

		// Both rows point at the same static/about.html, so only the kind of row decides the
		// target: row 1 opens the browser with ACTION_VIEW and leaves the overlay open, row 0
		// opens WebViewActivity with the URL in WEBVIEW_URL and finishes the overlay.
		list.getChildAt(1).performClick();
		Intent browser = shadowOf(overlay).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(PublisherServer.start() + "static/about.html", browser.getDataString());
		assertFalse(overlay.isFinishing());

		list.getChildAt(0).performClick();
		Intent page = shadowOf(overlay).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(PublisherServer.start() + "static/about.html", page.getStringExtra("WEBVIEW_URL"));
		assertTrue(overlay.isFinishing());
	}

	@Test
	public void aNewerDocumentUpdatesTheListOnTheNextSyncAnOlderOrEqualOneIsLeftAlone() throws Exception {
		sync();
		// The returned value is kept and given to the third document, so that document is not
		// newer than the one already in the list.
		long first = PublisherServer.publishSpecialInterest(1704067200L + 60, 201, "About us", "interest_1.png", 0, "static/about.html");
		sync();
		List<String> updated = Arrays.asList("About us", "Publisher's website");
		assertEquals(updated, names(Robolectric.buildActivity(SpecialInterestsActivity.class).setup().get()));

		// Same timestamp as the document now shown, so this one counts as equal and must not
		// replace the list.
		PublisherServer.publishSpecialInterest(1704067200L + 60, 203, "Same time", "interest_2.png", 1, "static/about.html");
		// a purchase changes the profile, which would otherwise be answered with 304
		PublisherServer.markPurchased(LoginHelper.getInstance().getLoginName(), "102");
		sync();
		// The purchase reaching the database shows that this sync really parsed a new profile, so
		// the unchanged list is due to the timestamp rule and not to a 304 answer.
		assertEquals("Yes", SelriNoApplication.getDatabaseAdapter().getEmag(102).purchased);
		assertEquals(updated, names(Robolectric.buildActivity(SpecialInterestsActivity.class).setup().get()));

		PublisherServer.publishSpecialInterest(first, 204, "Old news", "interest_2.png", 1, "static/about.html");
		sync();
		assertEquals(updated, names(Robolectric.buildActivity(SpecialInterestsActivity.class).setup().get()));
	}

	/**
	 * getChildCount counts the rows laid out as children of the ListView, not the adapter's items,
	 * so the names are those on screen in display order.
	 */
	private static List<String> names(SpecialInterestsActivity overlay) {
		ListView list = (ListView) overlay.findViewById(R.id.activity_specialinterests_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.activity_specialinterests_list_item_name)).getText().toString());
		}
		return names;
	}

	/**
	 * The menu's first child holds one view per item, each with its label in
	 * custom_menu_item_text; the labels come back in display order.
	 */
	private static List<String> menuTexts(ViewGroup menu) {
		List<String> texts = new ArrayList<String>();
		ViewGroup items = (ViewGroup) menu.getChildAt(0);
		for (int i = 0; i < items.getChildCount(); i++) {
			texts.add(((TextView) items.getChildAt(i).findViewById(R.id.custom_menu_item_text)).getText().toString());
		}
		return texts;
	}

	/**
	 * A single ACTION_DOWN whose down time and event time are both now, with no meta state; the
	 * overlay finishes on this down event alone, without an ACTION_UP.
	 */
	private static MotionEvent touch(float x, float y) {
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
	}
}

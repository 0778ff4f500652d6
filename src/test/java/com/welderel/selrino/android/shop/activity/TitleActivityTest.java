/*
 * Robolectric tests of the kiosk screen, run with native graphics so cover pixels can be read.
 * They cover splash timing and the unpacking of the pages under content/1, the catalogue sync and
 * its ETag check, skipping ids that are not numbers, the cover grid and its filters, and the
 * edition details panel. They also check the custom menu items, the logo link, and two layout
 * cases of CustomMenu and EditionGridView built directly in a bare Activity. Most tests set
 * selectedCategory to 0, launch through TestEditions and wait for TestEditions::synced before
 * reading views; assertShown and text read button visibility and label text.
 */
package com.welderel.selrino.android.shop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.TestEditions;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.reader.activity.BookmarksActivity;
import com.welderel.selrino.android.reader.activity.ReaderActivity;
import com.welderel.selrino.android.shop.view.CustomMenu;
import com.welderel.selrino.android.shop.view.CustomMenuItem;
import com.welderel.selrino.android.shop.view.EditionGridView;
import com.welderel.selrino.android.util.LoginHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import stub.publisher.PublisherServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleActivityTest {

	/**
	 * Runs TestEditions.install() before every test, so each test begins from the same installed
	 * setup.
	 */
	@Before
	public void install() throws Exception {
		TestEditions.install();
	}

	@Test
	@Config(instrumentedPackages = "com.welderel.selrino.android.shop.activity") // its clock is the looper's
	public void startShowsTheSplashForFourSecondsUnpacksTheHelpEditionThenOpensThePicker() throws Exception {
		ActivityController<? extends Activity> title = TestEditions.launch();
		// Once the splash flag has cleared, pages p1 to p4 under content/1/generated must already
		// exist as non-empty PNGs.
		TestEditions.await(() -> !SelriNoApplication.showSplash());
		for (String page : new String[] { "p1", "p2", "p3", "p4" }) {
			assertTrue(page, new File(FileHelper.getFullPath("content/1/generated/" + page + ".png")).length() > 0);
		}
		// The two steps of 3900 and 200 ms bracket the four-second splash. At 3900 the splash
		// image is still visible and peekNextStartedActivity, which does not remove anything,
		// finds no start; at 4100 CategoryActivity has been started.
		TestEditions.pass(3900);
		assertEquals(View.VISIBLE, title.get().findViewById(R.id.splash_image).getVisibility());
		assertEquals(null, shadowOf(title.get()).peekNextStartedActivity());
		TestEditions.pass(200);
		assertEquals(CategoryActivity.class.getName(), shadowOf(title.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void syncRegistersTheTemporaryUserStoresTheCatalogueShowsTheCoversAndTheStoredETagGets304() throws Exception {
		TestEditions.prefs().putLong("selectedCategory", 0);
		ActivityController<? extends Activity> title = TestEditions.launch();
		TestEditions.await(TestEditions::synced);
		// The sync registers a temporary user, whose login type is "temp".
		assertEquals("temp", LoginHelper.getInstance().getLoginType());
		DatabaseAdapter db = SelriNoApplication.getDatabaseAdapter();
		// The counts and values come from the publisher stub's catalogue: three editions, a
		// price_value of 299 for edition 102 and a category 2 named "Spring".
		assertEquals(3, db.getAllEmags().getCount());
		assertEquals(299, db.getEmag(102).price_value);
		assertEquals("Spring", db.getCategory(2).name);
		GridView grid = (GridView) title.get().findViewById(R.id.title_grid_view);
		// edition 101's cover is green, the default cover red
		Bitmap cover = ((BitmapDrawable) ((ImageView) grid.getAdapter().getView(2, null, grid).findViewById(R.id.grid_item_cover)).getDrawable()).getBitmap();
		// The sample is taken from the middle column at a tenth of the height. Green must exceed
		// red by more than 0x30 (48), so the red default cover fails, and the pixel's hex value is
		// the failure message.
		int pixel = cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 10);
		assertTrue(Integer.toHexString(pixel), Color.green(pixel) > Color.red(pixel) + 0x30);

		// Pausing and resuming leads to another sync. The profile task's private mStatusCode, read
		// by reflection, must then be 304, and the grid keeps its three covers.
		title.pause().resume();
		TestEditions.await(TestEditions::synced);
		assertEquals(304, (int) ReflectionHelpers.getField(SelriNoApplication.getParseProfileTask(), "mStatusCode"));
		assertEquals(3, grid.getCount());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aCategoryAndAnEditionWhoseIdIsNotANumberAreLeftOutOfTheSync() throws Exception {
		TestEditions.sync();
		DatabaseAdapter db = SelriNoApplication.getDatabaseAdapter();
		int stored = db.getAllCategories().getCount();
		// the publisher adds a category and an edition, each with the id "news"
		Map<String, Object> catalogue = ReflectionHelpers.getStaticField(PublisherServer.class, "CATALOGUE");
		List<Map<String, Object>> categories = (List<Map<String, Object>>) ((Map<String, Object>) catalogue.get("categories")).get("data");
		List<Map<String, Object>> editions = (List<Map<String, Object>>) catalogue.get("editions");
		Map<String, Object> category = new HashMap<String, Object>(categories.get(0));
		category.put("id", "news");
		categories.add(category);
		Map<String, Object> edition = new HashMap<String, Object>(editions.get(0));
		edition.put("id", "news");
		editions.add(edition);

		TestEditions.sync();
		// Neither count grows: the three editions and the category count taken before the change
		// are unchanged.
		assertEquals(3, db.getAllEmags().getCount());
		assertEquals(stored, db.getAllCategories().getCount());
	}

	@Test
	public void gridShowsCoverDateAndTitleAndFiltersAllAndPurchased() throws Exception {
		// The purchase is recorded before the launch, for the login name held in
		// mDefaultEmailConstruction, so the first sync already returns edition 102 as bought.
		PublisherServer.markPurchased((String) ReflectionHelpers.getField(LoginHelper.getInstance(), "mDefaultEmailConstruction"), "102");
		TestEditions.prefs().putLong("selectedCategory", 0);
		ActivityController<? extends Activity> title = TestEditions.launch();
		TestEditions.await(TestEditions::synced);
		GridView grid = (GridView) title.get().findViewById(R.id.title_grid_view);
		assertEquals(3, grid.getCount());
		// The covers are ordered from Issue 3 down to Issue 1, and each publication date ends with
		// the catalogue's year.
		String[] titles = { "Issue 3", "Issue 2", "Issue 1" };
		for (int i = 0; i < 3; i++) {
			View item = grid.getAdapter().getView(i, null, grid);
			assertEquals(titles[i], text(item, R.id.grid_item_edition_title_text_view));
			assertTrue(text(item, R.id.grid_item_publication_date_text_view).endsWith("2024"));
			assertNotNull(((ImageView) item.findViewById(R.id.grid_item_cover)).getDrawable());
		}

		// The my-editions filter leaves only the purchased edition 102, shown as "Issue 2"; the
		// all-editions filter brings back all three.
		title.get().findViewById(R.id.title_grid_my_editions_image_view).performClick();
		assertEquals(1, grid.getCount());
		assertEquals("Issue 2", text(grid.getAdapter().getView(0, null, grid), R.id.grid_item_edition_title_text_view));
		title.get().findViewById(R.id.title_grid_all_editions_image_view).performClick();
		assertEquals(3, grid.getCount());
	}

	@Test
	public void tappingACoverOpensItsDetailsWithTheButtonsItsStateCallsForAndCloseAndBackReturn() throws Exception {
		TestEditions.prefs().putLong("selectedCategory", 0);
		ActivityController<? extends Activity> title = TestEditions.launch();
		TestEditions.await(TestEditions::synced);
		Activity kiosk = title.get();
		GridView grid = (GridView) kiosk.findViewById(R.id.title_grid_view);
		ViewAnimator animator = (ViewAnimator) kiosk.findViewById(R.id.title_view_animator);

		// An item click switches the ViewAnimator to child 1, the details panel; the close button
		// and the back key return it to child 0, the grid.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(1, animator.getDisplayedChild());
		assertEquals("Issue 3", text(kiosk, R.id.edition_details_edition_title_text_view));
		// The pattern accepts any two-digit day and any month word, with trailing whitespace.
		assertTrue(text(kiosk, R.id.edition_details_general_info_text_view).matches("Released on \\d\\d\\. \\w+ 2024\\s*"));
		assertEquals("The third issue. Preview the first pages for free.", text(kiosk, R.id.edition_details_edition_text_view).trim());
		assertNotNull(((ImageView) kiosk.findViewById(R.id.edition_details_edition_cover_image_view)).getDrawable());
		assertEquals("4.99 EUR", text(kiosk, R.id.edition_details_price_button));
		// Issue 3 shows its price and preview buttons without download, while Issue 1 further down
		// shows only the download button.
		assertShown(kiosk, true, false, true);
		kiosk.findViewById(R.id.edition_details_close_button).performClick();
		assertEquals(0, animator.getDisplayedChild());

		// performItemClick takes a null view here; position 2 selects Issue 1.
		grid.performItemClick(null, 2, 2);
		assertEquals("Issue 1", text(kiosk, R.id.edition_details_edition_title_text_view));
		assertShown(kiosk, false, true, false);
		kiosk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, animator.getDisplayedChild());
		// Back only closes the details panel; the activity must not finish.
		assertTrue(!kiosk.isFinishing());
	}

	@Test
	public void kioskMenuItemsOpenTheirScreensAndTheLogoOpensTheBrandedLink() throws Exception {
		TestEditions.prefs().putLong("selectedCategory", 0);
		ActivityController<? extends Activity> title = TestEditions.launch();
		TestEditions.await(TestEditions::synced);
		Activity kiosk = title.get();
		ViewGroup items = (ViewGroup) ((ViewGroup) kiosk.findViewById(R.id.title_activity_custom_menu)).getChildAt(0);
		// The expected classes follow the five menu items in order. Item 1's target is not
		// checked, so its entry is null and the if skips it, but its intent is still taken off the
		// queue so the next item reads its own.
		String[] opens = { BookmarksActivity.class.getName(), null, SpecialInterestsActivity.class.getName(),
				ReaderActivity.class.getName(), SettingsActivity.class.getName() };
		assertEquals(opens.length, items.getChildCount());
		for (int i = 0; i < opens.length; i++) {
			// The menu is opened again for every item, with pass(600) before and after the click.
			kiosk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			TestEditions.pass(600);
			items.getChildAt(i).performClick();
			TestEditions.pass(600);
			Intent started = shadowOf(kiosk).getNextStartedActivity();
			if (opens[i] != null) {
				assertEquals(opens[i], started.getComponent().getClassName());
			}
		}

		kiosk.findViewById(R.id.title_grid_logo).performClick();
		Intent browser = shadowOf(kiosk).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The logo opens the configured kiosk_logo_link in the browser.
		assertEquals(SelriNoApplication.getStringValue("kiosk_logo_link"), browser.getDataString());
	}

	@Test
	public void aMenuRowThatOnlyItsIconsWouldFitIsNotCenteredAndKeepsItsScrollbar() {
		// A bare Activity hosts the menu. Four items share one label and icon, and their onClick
		// is empty because only the layout is checked.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		CustomMenu menu = new CustomMenu(host, null);
		ArrayList<CustomMenuItem> items = new ArrayList<CustomMenuItem>();
		for (int i = 0; i < 4; i++) {
			items.add(new CustomMenuItem("Special interests", host.getResources(), R.drawable.title_activity_menu_item_help_levellist) {
				@Override
				public void onClick() {
				}
			});
		}
		menu.setLayoutItems(items);
		// With four items the row is not centred: its gravity stays UNSPECIFIED_GRAVITY and
		// scrollbar fading is off, so the scrollbar stays shown.
		assertEquals(FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY, ((FrameLayout.LayoutParams) menu.getChildAt(0).getLayoutParams()).gravity);
		assertFalse(menu.isScrollbarFadingEnabled());
	}

	@Test
	public void aHeaderAlreadyLaidOutShrinksByTheDragNotToNothing() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout header = new RelativeLayout(host);
		// The header is laid out at 320 by 100 before setHeader, so its current height is known.
		// The down event at y = 100 and the move to y = 70 drag it by 30, giving 100 - 30 = 70
		// rather than zero.
		header.layout(0, 0, 320, 100);
		EditionGridView grid = new EditionGridView(host, null);
		grid.setHeader(header);
		grid.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
		grid.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 70, 0));
		assertEquals(70, header.getLayoutParams().height);
	}

	/**
	 * Compares the price, download and preview buttons' visibility in that order against the
	 * expected flags.
	 */
	private static void assertShown(Activity kiosk, boolean price, boolean download, boolean preview) {
		assertEquals(price, kiosk.findViewById(R.id.edition_details_price_button).getVisibility() == View.VISIBLE);
		assertEquals(download, kiosk.findViewById(R.id.edition_details_download_button).getVisibility() == View.VISIBLE);
		assertEquals(preview, kiosk.findViewById(R.id.edition_details_preview_button).getVisibility() == View.VISIBLE);
	}

	/**
	 * Accepts an Activity or a View as the parent to search; any other type fails the cast to
	 * View.
	 */
	private static String text(Object parent, int id) {
		View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}
}

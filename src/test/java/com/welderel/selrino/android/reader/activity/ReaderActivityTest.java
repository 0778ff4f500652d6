/*
 * Drives the reader activity under Robolectric against test edition 101 and checks what the user
 * sees and what gets started. Most tests open the reader through the statically imported
 * TestReader helpers and feed it key and touch events, advancing frames between steps. They then
 * assert on the static page slots and zoom matrix in AbstractBaseState, the geometry in
 * ReaderStateHelper, the database adapter, the started intents, and screenshots compared pixel by
 * pixel with the decrypted page images. The static helpers at the bottom build the shared gestures
 * and readouts, and most of them advance frames after acting so the next assertion sees a settled
 * screen.
 */
package com.welderel.selrino.android.reader.activity;

import static com.welderel.selrino.android.TestReader.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.TestEditions;
import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.database.entity.internal.Poi;
import com.welderel.selrino.android.dom.Page;
import com.welderel.selrino.android.reader.adapter.HorizontalBookmarkAdapter;
import com.welderel.selrino.android.reader.state.AbstractBaseState;
import com.welderel.selrino.android.reader.state.ReaderStateHelper;
import com.welderel.selrino.android.reader.state.flip.FlipStatePortraitFollowTouch;
import com.welderel.selrino.android.reader.state.flip.FlipStatePortraitInitial;
import com.welderel.selrino.android.reader.state.shift.ShiftStateLandscapeDrag;
import com.welderel.selrino.android.reader.state.shift.ShiftStateLandscapeFollowTouch;
import com.welderel.selrino.android.reader.state.shift.ShiftStateLandscapeInitial;
import com.welderel.selrino.android.reader.state.shift.ShiftStateLandscapeRollback;
import com.welderel.selrino.android.reader.state.shift.ShiftStatePortraitDrag;
import com.welderel.selrino.android.reader.state.shift.ShiftStatePortraitFollowTouch;
import com.welderel.selrino.android.reader.state.shift.ShiftStatePortraitInitial;
import com.welderel.selrino.android.reader.view.HorizontalListView;
import com.welderel.selrino.android.shop.activity.SpecialInterestsActivity;
import com.welderel.selrino.android.shop.activity.TitleActivity;
import com.welderel.selrino.android.shop.view.EditionDetailsView;
import com.welderel.selrino.android.task.SplashAsyncTask;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode makes the screenshots hold real pixels, which assertShows and the
 * pulsing-button checks compare against page images and drawables.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderActivityTest {

	/**
	 * Edition folder relative to the app's storage; FileHelper.getFullPath turns it into the
	 * absolute root that page images and the paths expected in hotzone intents are built from.
	 */
	private static final String ROOT_PATH = "content/101";

	/**
	 * Runs before every test, so each one starts from edition 101 installed and the settings
	 * reset. The first setting argument selects the turning mode (the flip test passes "flip"),
	 * and the second selects the media button mode that the pulsing-button test varies between
	 * none, single and all.
	 */
	@Before
	public void edition() throws Exception {
		install("101");
		settings("slide", "all");
	}

	@Test
	public void opensAtTheLastPageReadOnePageInPortraitASpreadInLandscapeAndComesBackToIt() throws Exception {
		// Recording page 3 as last read makes the reader open there instead of on page 1.
		SelriNoApplication.getDatabaseAdapter().setLastOpenedPage(101, 3);
		ActivityController<ReaderActivity> reader = open("101");
		ReaderStateHelper screen = ReaderStateHelper.getInstance();
		assertEquals("3", shown(reader.get()));
		// In portrait page 3 is expected with its top-left corner at the free-space offsets kept
		// by ReaderStateHelper.
		assertShows(screenshot(reader.get(), "1_portrait_page3"), 3, screen.mHorizontalSpace, screen.getVerticalSpace());
		back(reader); // home and back
		assertEquals("3", shown(reader.get()));
		leave(reader);

		// The qualifier applies to the next activity opened; page 3 now appears in its spread 2|3,
		// the left page at the horizontal space and the right page starting at half the screen
		// width.
		RuntimeEnvironment.setQualifiers("land");
		reader = open("101");
		assertEquals("2|3", shown(reader.get()));
		Bitmap shot = screenshot(reader.get(), "1_landscape_spread2_3");
		assertShows(shot, 2, screen.mHorizontalSpace, screen.getVerticalSpace());
		assertShows(shot, 3, screen.mWidth / 2, screen.getVerticalSpace());
		// The fling moves on to the spread 4|, so page 4 becomes the last read page, which is why
		// the portrait reader opened at the end of this test shows "4".
		fling(reader.get(), -150, 0);
		menuKey(reader.get());
		click(reader.get(), R.id.activity_reader_toolbar_kiosk_button); // the kiosk button leaves as well
		assertTrue(reader.get().isFinishing());
		// The kiosk button finishes with RESULT_OK; the help button in the toolbar test finishes
		// with a different code.
		assertEquals(Activity.RESULT_OK, shadowOf(reader.get()).getResultCode());
		reader.pause().stop().destroy();

		RuntimeEnvironment.setQualifiers("port");
		reader = open("101");
		assertEquals("4", shown(reader.get()));
	}

	@Test
	public void slideTurnsByFlingDragAndBorderTapStopsAtBothEndsAndRollsBackAShortDrag() throws Exception {
		ActivityController<ReaderActivity> reader = open("101");
		ReaderActivity r = reader.get();
		fling(r, 150, 0); // nothing before the first page
		assertEquals("1", shown(r));
		fling(r, -150, 0);
		assertEquals("2", shown(r));
		hold(r, 300, -100); // short of half the width: rolls back
		// The finger is still down, so the state follows the touch and the page sits 100 px to the
		// left, within 1 px.
		assertTrue(r.mReaderView.mReaderState instanceof ShiftStatePortraitFollowTouch);
		assertEquals(-100, ReaderStateHelper.getInstance().mCurrentOffsetX, 1);
		screenshot(r, "2_slide_drag_held");
		// Lifting at x 200 after a 100 px drag on the 320 px wide screen is short of half the
		// width, so page 2 stays.
		release(r, 200);
		assertEquals("2", shown(r));
		// A 200 px drag passes half of the 320 px width, so the page turns to 3.
		drag(r, 300, -200);
		assertEquals("3", shown(r));
		tap(r, 310, 200); // the right border strip
		assertEquals("4", shown(r));
		fling(r, -150, 0); // nothing after the last page
		assertEquals("4", shown(r));
		// A tap in the left border strip turns back one page.
		tap(r, 10, 200);
		assertEquals("3", shown(r));

		rotate(reader, "+land"); // spreads turn by two
		// Rotation keeps the activity; page 3 lands in spread 2|3, since landscape pairs pages
		// with page 1 alone on the right ("|1") and page 4 alone on the left ("4|").
		assertEquals("2|3", shown(r));
		fling(r, -150, 0);
		assertEquals("4|", shown(r));
		fling(r, -150, 0);
		assertEquals("4|", shown(r));
		hold(r, 100, 100); // released before the middle: rolls back, a finger put down again catches the spread
		screenshot(r, "2_slide_land_drag_held");
		touch(r, MotionEvent.ACTION_UP, 200, 160);
		// Lifting before the middle starts the rollback animation; the next line checks that a new
		// finger put down during it switches straight back to following the touch.
		assertTrue(r.mReaderView.mReaderState instanceof ShiftStateLandscapeRollback);
		touch(r, MotionEvent.ACTION_DOWN, 200, 160);
		assertTrue(r.mReaderView.mReaderState instanceof ShiftStateLandscapeFollowTouch);
		release(r, 200);
		assertEquals("4|", shown(r));
		// Once released the state machine is back in its initial landscape state.
		assertTrue(r.mReaderView.mReaderState instanceof ShiftStateLandscapeInitial);
		// caught again past a quarter of the width: the spread before becomes the current one, still where it was
		touch(r, MotionEvent.ACTION_DOWN, 10, 160);
		frames(r, 300);
		touch(r, MotionEvent.ACTION_MOVE, 30, 160);
		touch(r, MotionEvent.ACTION_MOVE, 180, 160);
		touch(r, MotionEvent.ACTION_UP, 180, 160);
		touch(r, MotionEvent.ACTION_DOWN, 180, 160);
		assertEquals("2|3", shown(r));
		// The spread before is now current, so its offset is the 150 px it shows on screen less
		// one full screen width.
		assertEquals(150 - ReaderStateHelper.getInstance().mWidth, ReaderStateHelper.getInstance().mCurrentOffsetX, 1);
		release(r, 180); // left of the middle: on to the spread it came from
		assertEquals("4|", shown(r));
		assertTrue(r.mReaderView.mReaderState instanceof ShiftStateLandscapeInitial);
		// A 300 px drag to the right from x 50 passes the middle, so the spread before (2|3)
		// becomes current.
		drag(r, 50, 300);
		assertEquals("2|3", shown(r));
		// The left border tap goes back to the first spread; the second tap checks it stays there.
		tap(r, 10, 160);
		assertEquals("|1", shown(r));
		tap(r, 10, 160);
		assertEquals("|1", shown(r));
		assertJumpsKeepNoSpreadBeyondTheEnds(r);
	}

	@Test
	public void flipTurnsByFlingDragAndBorderTapStopsAtBothEndsAndRollsBackAShortDrag() throws Exception {
		// flip draws the page images at their own size: a screen they fit (600 x 800 pages)
		settings("flip", "all");
		RuntimeEnvironment.setQualifiers("w600dp-h860dp");
		ActivityController<ReaderActivity> reader = open("101");
		ReaderActivity r = reader.get();
		// The flip setting selects the flip state classes instead of the shift ones.
		assertTrue(r.mReaderView.mReaderState instanceof FlipStatePortraitInitial);
		fling(r, 150, 0); // nothing before the first page
		assertEquals("1", shown(r));
		fling(r, -150, 0);
		assertEquals("2", shown(r));
		hold(r, 500, -100); // released right of the middle: rolls back
		assertTrue(r.mReaderView.mReaderState instanceof FlipStatePortraitFollowTouch);
		screenshot(r, "2_flip_drag_held");
		// The finger lifts at x 400, right of the 300 px middle of the 600 px screen, so page 2
		// stays.
		release(r, 400);
		assertEquals("2", shown(r));
		// Dragging from 500 by -300 ends at x 200, left of the middle, so the page turns to 3.
		drag(r, 500, -300);
		assertEquals("3", shown(r));
		tap(r, 590, 400);
		assertEquals("4", shown(r));
		fling(r, -150, 0); // nothing after the last page
		assertEquals("4", shown(r));
		tap(r, 10, 400);
		assertEquals("3", shown(r));
		// Flip draws pages unscaled, hence scale 1 and the page's left edge at x 0.
		assertShows(screenshot(r, "2_flip_3"), 3, 0, ReaderStateHelper.getInstance().getVerticalSpace(), 1);
		r.navigateToPage(4, false); // two search hits one after the other
		r.navigateToPage(3, false);
		assertEquals("3", shown(r));
		reader.pause().stop().destroy();

		// 1200 px of width fits two 600 px pages side by side.
		RuntimeEnvironment.setQualifiers("w1200dp-h860dp-land");
		reader = open("101");
		r = reader.get();
		assertEquals("2|3", shown(r));
		fling(r, -150, 0);
		assertEquals("4|", shown(r));
		fling(r, -150, 0);
		assertEquals("4|", shown(r));
		hold(r, 100, 100);
		screenshot(r, "2_flip_land_drag_held");
		release(r, 200);
		assertEquals("4|", shown(r));
		// Dragging from 50 by 650 ends at 700, right of the 600 px middle, so the spread before
		// comes in.
		drag(r, 50, 650);
		assertEquals("2|3", shown(r));
		// With scale 1 the right page of 2|3 starts exactly at x 600.
		assertShows(screenshot(r, "2_flip_land_2_3"), 3, 600, ReaderStateHelper.getInstance().getVerticalSpace(), 1);
		tap(r, 10, 400);
		assertEquals("|1", shown(r));
		tap(r, 10, 400);
		assertEquals("|1", shown(r));
		assertJumpsKeepNoSpreadBeyondTheEnds(r);
	}

	/** From the first spread a jump (a search hit) to the last one and back: no page of another spread is left beyond either end. */
	static void assertJumpsKeepNoSpreadBeyondTheEnds(ReaderActivity r) {
		r.navigateToPage(4, false);
		frames(r, 100);
		assertEquals("4|", shown(r));
		// Slots 2 and 3 hold the shown spread, as shown() reads them; at the last spread the two
		// slots after it must stay empty.
		assertNull(AbstractBaseState.mPages[4]);
		assertNull(AbstractBaseState.mPages[5]);
		r.navigateToPage(1, false);
		frames(r, 100);
		assertEquals("|1", shown(r));
		// At the first spread the two slots before it must stay empty.
		assertNull(AbstractBaseState.mPages[0]);
		assertNull(AbstractBaseState.mPages[1]);
	}

	@Test
	public void zoomsByPinchAndDoubleTapPansTapsTheHotzoneUnderTheFingerAndResetsByDoubleTap() throws Exception {
		ActivityController<ReaderActivity> reader = open("101");
		ReaderActivity r = reader.get();
		// Fingers at 160 ± 50 spread to 160 ± 65, a gap growing from 100 to 130 px; zooming
		// switches to the drag state used for panning.
		pinch(r, 160, 200, 50, 65);
		assertTrue(r.mReaderView.mReaderState instanceof ShiftStatePortraitDrag);
		assertTrue(AbstractBaseState.isZoomed());
		assertAStillPinchKeepsTheZoom(r, 160, 200);
		// Matrix.getValues layout: index 0 scale x, 2 translate x, 4 scale y, 5 translate y.
		float[] m = new float[9];
		AbstractBaseState.mZoomMatrix.getValues(m);
		// Dragging 30 px left while zoomed pans, so only the x translation changes by -30 and the
		// scale stays.
		hold(r, 200, -30);
		release(r, 170);
		float[] panned = new float[9];
		AbstractBaseState.mZoomMatrix.getValues(panned);
		assertEquals(m[0], panned[0], 0.001);
		assertEquals(m[2] - 30, panned[2], 1);
		screenshot(r, "3_zoomed_panned");
		// the left edge of page link 13 (page 1, x 310-540, y 430-650), where it lies on the zoomed page
		tap(r, 325 * panned[0] + panned[2], 450 * panned[4] + panned[5]);
		// The frames let the turn run; link 13 leads to page 4.
		frames(r, 600);
		assertEquals(4, r.getDocument().getCurrentPageNumber());

		// A double tap on the unzoomed page zooms in and the second one resets to the initial,
		// unzoomed state.
		doubleTap(r, 160, 200);
		assertTrue(r.mReaderView.mReaderState instanceof ShiftStatePortraitDrag);
		assertTrue(AbstractBaseState.isZoomed());
		doubleTap(r, 160, 200);
		assertTrue(r.mReaderView.mReaderState instanceof ShiftStatePortraitInitial);
		assertFalse(AbstractBaseState.isZoomed());
		// After the reset page 4 is drawn from x 0 at the reader's scale.
		assertShows(screenshot(r, "3_reset"), 4, 0, ReaderStateHelper.getInstance().getVerticalSpace());

		rotate(reader, "+land");
		doubleTap(r, 160, 160);
		assertTrue(r.mReaderView.mReaderState instanceof ShiftStateLandscapeDrag);
		screenshot(r, "3_land_doubletap");
		doubleTap(r, 160, 160);
		assertTrue(r.mReaderView.mReaderState instanceof ShiftStateLandscapeInitial);
		// Fingers at 235 ± 50 spread to 235 ± 100, doubling the gap from 100 to 200 px.
		pinch(r, 235, 160, 50, 100);
		assertTrue(r.mReaderView.mReaderState instanceof ShiftStateLandscapeDrag);
		assertTrue(AbstractBaseState.isZoomed());
		screenshot(r, "3_land_pinched");
		assertAStillPinchKeepsTheZoom(r, 235, 160);
		doubleTap(r, 160, 160);
		assertTrue(r.mReaderView.mReaderState instanceof ShiftStateLandscapeInitial);
		assertFalse(AbstractBaseState.isZoomed());
		reader.pause().stop().destroy();

		RuntimeEnvironment.setQualifiers("w360dp-h400dp"); // a screen wider than the page's ratio: the zoomed page keeps its ratio
		r = open("101").get();
		pinch(r, 180, 200, 50, 65);
		// Reuses m; equal x and y scales show the zoom kept the page's ratio.
		AbstractBaseState.mZoomMatrix.getValues(m);
		assertEquals(m[0], m[4], 0.001);
	}

	@Test
	public void pageStripOpensByMenuKeyFlingAndHandleShowsThumbnailsHighlightsTheCurrentPageAndGoesToATappedOne() throws Exception {
		// With page 2 last read, the strip highlights child 1, the index being zero-based.
		SelriNoApplication.getDatabaseAdapter().setLastOpenedPage(101, 2);
		ActivityController<ReaderActivity> reader = open("101");
		ReaderActivity r = reader.get();
		menuKey(r);
		assertEquals(View.VISIBLE, r.mMenuLayout.getVisibility());
		HorizontalListView list = r.mListView;
		// One thumbnail per page of the four-page edition.
		assertEquals(4, list.getChildCount());
		for (int i = 0; i < 4; i++) { // 15 % of the 600 x 800 pages, from generated/
			BitmapDrawable thumbnail = (BitmapDrawable) ((ImageView) list.getChildAt(i).findViewById(R.id.activity_gallery_item_image)).getDrawable();
			// 15 % of the 800 px page height gives 120 px.
			assertEquals(120, thumbnail.getBitmap().getHeight());
		}
		assertEquals(1, highlighted(list));
		screenshot(r, "4_page_strip");
		// Tapping the third thumbnail turns to page 3 and moves the highlight to child 2.
		tapView(r, list.getChildAt(2));
		assertEquals("3", shown(r));
		assertEquals(2, highlighted(list));
		menuKey(r);
		assertEquals(View.GONE, r.mMenuLayout.getVisibility());
		fling(r, 0, -150); // upwards
		assertEquals(View.VISIBLE, r.mMenuLayout.getVisibility());
		// A downward fling closes the strip that the upward one opened.
		fling(r, 0, 150);
		assertEquals(View.GONE, r.mMenuLayout.getVisibility());
		View handle = r.findViewById(R.id.reader_activity_gallery_switch);
		// The handle toggles the strip open and closed on successive taps.
		tapView(r, handle);
		assertEquals(View.VISIBLE, r.mMenuLayout.getVisibility());
		tapView(r, handle);
		assertEquals(View.GONE, r.mMenuLayout.getVisibility());

		rotate(reader, "+land"); // the spread's two pages are highlighted as its halves
		menuKey(r);
		// In landscape the tags name the left and right half-highlight drawables for children 1
		// and 2, pages 2 and 3.
		assertEquals(R.drawable.reader_navigation_selectedpage_left, list.getChildAt(1).findViewById(R.id.activity_gallery_item_overlay).getTag());
		assertEquals(R.drawable.reader_navigation_selectedpage_right, list.getChildAt(2).findViewById(R.id.activity_gallery_item_overlay).getTag());
		screenshot(r, "4_page_strip_land");
	}

	@Test
	public void bookmarkStripShowsTheBookmarksWithTheirPageReopensOneAndDeletesOneAfterAsking() throws Exception {
		ActivityController<ReaderActivity> reader = open("101");
		ReaderActivity r = reader.get();
		longPress(r, 160, 166); // article 11
		tapContextIcon(r);
		// Polled until the database reports the bookmark, with frames advancing meanwhile, instead
		// of being checked once.
		await(r, () -> SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(101, 11));
		// Moves on to page 2 for the page bookmark.
		fling(r, -150, 0);
		longPress(r, 160, 240); // between page 2's boxes: the page
		tapContextIcon(r);
		await(r, () -> SelriNoApplication.getDatabaseAdapter().isPageBookmarked(101, 2));

		menuKey(r);
		// On the 320 px screen the toolbar shows one half at a time, so the other half must be
		// switched in before its bookmark button can be clicked.
		click(r, R.id.activity_reader_toolbar_button_switch_left);
		click(r, R.id.activity_reader_toolbar_bookmark_button);
		HorizontalListView list = r.mListView;
		// texts collects every TextView's text in the strip; each bookmark shows its page label.
		assertEquals(Arrays.asList("Page 1", "Page 2"), texts(list));
		screenshot(r, "5_bookmark_strip");
		// Tapping the page 1 bookmark turns to page 1 and starts the article activity for the
		// bookmarked article.
		tapView(r, itemWithText(list, "Page 1"));
		assertEquals("1", shown(r));
		assertEquals(ArticleActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
		back(reader);
		// A long press asks for confirmation; the positive button deletes the page bookmark and
		// the frames let the strip refresh.
		longPressView(r, itemWithText(list, "Page 2"));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		frames(r, 400);
		assertFalse(SelriNoApplication.getDatabaseAdapter().isPageBookmarked(101, 2));
		assertEquals(Arrays.asList("Page 1"), texts(list));
	}

	@Test
	public void aBookmarkItemReusedBeforeItsSnapshotKeepsTheNewBookmarksImage() throws Exception {
		// Page 1 gets a bookmark on resource 11 and page 2 a null one, which the adapter shows as
		// the page itself.
		TestEditions.bookmark(101, 1, new Bookmark(11, "articles/story.html", 2, 1));
		TestEditions.bookmark(101, 2, null);
		ReaderActivity r = open("101").get();
		// The adapter is built directly so getView can be given a chosen convertView, mimicking a
		// recycled list item.
		HorizontalBookmarkAdapter adapter = new HorizontalBookmarkAdapter(r, r.getDocument());
		View item = adapter.getView(0, null, r.mListView); // the article, drawn by its web view
		WebView web = item.findViewById(R.id.activity_bookmarks_grid_item_bookmark_web_view);
		// Reports the web view's load as finished the way the framework would.
		shadowOf(web).getWebViewClient().onPageFinished(web, null);
		adapter.getView(1, item, r.mListView); // scrolled away: the item now shows the page
		ImageView frame = item.findViewById(R.id.activity_bookmarks_grid_item_bookmark_overlay);
		// The drawable set by the second binding is captured, and after 600 ms of frames it must
		// still be the one shown.
		Drawable shown = frame.getDrawable();
		frames(r, 600);
		assertSame(shown, frame.getDrawable());
	}

	@Test
	public void imageStripListsTheLocalImagesOpensTheTappedOneAndIsHiddenWhenTheGalleryIsDisabled() throws Exception {
		ActivityController<ReaderActivity> reader = open("101");
		ReaderActivity r = reader.get();
		menuKey(r);
		click(r, R.id.activity_reader_toolbar_button_switch_left);
		click(r, R.id.activity_reader_toolbar_gallery_button);
		// The frames give the image strip time to fill.
		frames(r, 1000);
		HorizontalListView list = r.mListView;
		assertEquals(2, list.getChildCount()); // images 12 (page 1) and 19 (page 3)
		screenshot(r, "6_image_strip");
		// Child 1 is image 19 on page 3: the reader turns there and opens the slidable image
		// viewer with that resource id.
		tapView(r, list.getChildAt(1));
		frames(r, 600);
		assertEquals("3", shown(r));
		Intent started = shadowOf(r).getNextStartedActivity();
		assertEquals(ImageActivitySlidable.class.getName(), started.getComponent().getClassName());
		assertEquals(19L, started.getLongExtra(ReaderActivity.INTENT_KEY_RESOURCE_ID, 0));
		leave(reader);

		// The branding properties are a static field reached by reflection; the finally block sets
		// the flag back to "false" so later tests see the gallery enabled.
		Properties branding = ReflectionHelpers.getStaticField(SelriNoApplication.class, "mProperties");
		branding.setProperty("settings_disable_gallery", "true");
		try {
			r = open("101").get();
			assertEquals(View.GONE, toolbar(r).findViewById(R.id.activity_reader_toolbar_gallery_button).getVisibility());
		} finally {
			branding.setProperty("settings_disable_gallery", "false");
		}
	}

	@Test
	public void searchListsTheHitsWithThumbnailSnippetAndPageOpensTheTappedArticleAndShowsNoResults() throws Exception {
		// Starting on page 3 makes the later turn to the hit on page 1 visible.
		SelriNoApplication.getDatabaseAdapter().setLastOpenedPage(101, 3);
		ActivityController<ReaderActivity> reader = open("101");
		ReaderActivity r = reader.get();
		menuKey(r);
		click(r, R.id.activity_reader_toolbar_search_button); // the framework's search dialog asks for the query
		// Reflection confirms the SearchManager created its search dialog.
		assertNotNull(ReflectionHelpers.getField(r.getSystemService(Context.SEARCH_SERVICE), "mSearchDialog"));
		// Delivers the query to the running reader as a new intent, as the search dialog would.
		reader.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Lighthouse"));
		// Polled until the adapter holds the one expected hit.
		await(r, () -> r.mAdapter.getCount() == 1); // the article on page 1
		frames(r, 400);
		HorizontalListView list = r.mListView;
		TextView snippet = (TextView) list.getChildAt(0).findViewById(R.id.view_horizontal_search_item_text);
		Spanned text = (Spanned) snippet.getText();
		int hit = text.toString().indexOf("lighthouse");
		// The hit's 10 letters, from hit to hit + 10, must carry a bold style span.
		assertEquals(Typeface.BOLD, text.getSpans(hit, hit + 10, StyleSpan.class)[0].getStyle());
		assertEquals("Page 1", ((TextView) list.getChildAt(0).findViewById(R.id.view_horizontal_search_item_page)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.view_horizontal_search_item_image)).getDrawable()).getBitmap());
		screenshot(r, "7_search_strip");
		tapView(r, list.getChildAt(0));
		assertEquals("1", shown(r));
		Intent started = shadowOf(r).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(11L, started.getLongExtra(ReaderActivity.INTENT_KEY_RESOURCE_ID, 0));
		back(reader);
		// A query with no hits shows the no-results view after the frames.
		reader.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zebra"));
		frames(r, 1000);
		assertTrue(r.findViewById(R.id.no_results_view_search).isShown());
		screenshot(r, "7_no_results");
	}

	@Test
	public void tappedHotzonesOpenWhatTheirTypeSays() throws Exception {
		ActivityController<ReaderActivity> reader = open("101");
		ReaderActivity r = reader.get();
		// Absolute edition root, the base for the content URIs and file paths expected in the
		// intents below.
		String root = FileHelper.getFullPath(ROOT_PATH);
		// page 1: article 11 (its [12] a local image, its [15] a remote one), local image 12, link 13 to page 4
		Intent article = tapHotzone(reader, 160, 166);
		assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
		String html = article.getStringExtra(ReaderActivity.INTENT_KEY_PARSED_HTML_DATA);
		// The local image inside the article is rewritten to a content URI under the edition root,
		// while the remote one keeps its URL.
		assertTrue(html, html.contains("src=\"content://com.welderel.selrino.android.localfile" + root + "images/photo_a.png\""));
		assertTrue(html, html.contains("src=\"https://localhost:8443/images/remote_101.png\""));
		Intent image = tapHotzone(reader, 93, 310);
		assertEquals(ImageActivitySlidable.class.getName(), image.getComponent().getClassName());
		assertEquals(12L, image.getLongExtra(ReaderActivity.INTENT_KEY_RESOURCE_ID, 0));
		// Link 13 turns the page instead of starting an activity, so a plain tap is used rather
		// than tapHotzone.
		tap(r, 227, 310);
		frames(r, 400);
		assertEquals("4", shown(r));
		// page 4: widget 20, web link 21, link 22 to page 1
		Intent widget = tapHotzone(reader, 160, 171);
		assertEquals(WidgetActivity.class.getName(), widget.getComponent().getClassName());
		// The widget intent carries the widget's path relative to the edition.
		assertEquals("widget_counter/index.html", widget.getStringExtra(ReaderActivity.INTENT_KEY_RESOURCE_PATH));
		Intent web = tapHotzone(reader, 93, 333);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://localhost:8443/", web.getDataString());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // a device without a browser
		// With no browser installed the view intent cannot start; the reader must stay on page 4
		// afterwards.
		tap(r, 93, 333);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		assertEquals("4", shown(r));
		// Link 22 leads back to page 1.
		tap(r, 227, 333);
		frames(r, 400);
		assertEquals("1", shown(r));
		fling(r, -150, 0);
		// page 2: image 14 cut from the page, remote image 15, text 16 (its [14] the cut image)
		Intent cut = tapHotzone(reader, 93, 163);
		assertEquals(ImageActivity.class.getName(), cut.getComponent().getClassName());
		// An image cut from the page is passed as a source type and a page zone instead of a file
		// path.
		assertEquals(3, cut.getIntExtra(ReaderActivity.INTENT_KEY_SOURCE_TYPE, 0));
		assertArrayEquals(new int[] { 60, 150, 230, 230 }, cut.getIntArrayExtra(ReaderActivity.INTENT_KEY_PAGE_ZONE));
		Intent remote = tapHotzone(reader, 227, 163);
		assertEquals(ImageActivity.class.getName(), remote.getComponent().getClassName());
		assertEquals("https://localhost:8443/images/remote_101.png", remote.getStringExtra(ReaderActivity.INTENT_KEY_RESOURCE_PATH));
		Intent text = tapHotzone(reader, 160, 310);
		assertEquals(ArticleActivity.class.getName(), text.getComponent().getClassName());
		// The text's embedded cut image points at its generated PNG under the edition root.
		assertTrue(text.getStringExtra(ReaderActivity.INTENT_KEY_PARSED_HTML_DATA).contains(root + "/generated/14.png"));
		fling(r, -150, 0);
		// page 3: video 17 and audio 18 to any player
		Intent video = tapHotzone(reader, 93, 163);
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		// Media open through a view intent with a file URI and MIME type, for any player.
		assertEquals("file://" + root + "media/clip.mp4", video.getDataString());
		assertEquals("video/mp4", video.getType());
		Intent audio = tapHotzone(reader, 227, 163);
		assertEquals("file://" + root + "media/tone.mp3", audio.getDataString());
		assertEquals("audio/mp3", audio.getType());

		rotate(reader, "+land"); // the spread 2|3: the audio on its right page
		ReaderStateHelper screen = ReaderStateHelper.getInstance();
		// The reader's scale, index 0 of the draw matrix values.
		float scale = AbstractBaseState.mDrawMatrixValues[0];
		// The audio hotzone sits at page point (425, 265); on the right page of the spread it maps
		// to half the screen width plus 425 × scale, and the vertical space plus 265 × scale.
		audio = tapHotzone(reader, screen.mWidth / 2 + 425 * scale, screen.getVerticalSpace() + 265 * scale);
		assertEquals("file://" + root + "media/tone.mp3", audio.getDataString());
	}

	@Test
	public void anIntentWithoutAnEditionFinishesTheReader() throws Exception {
		// a search sent to a reader that is not open carries only the query
		ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "tide")).create();
		assertTrue(reader.get().isFinishing());
		reader.destroy();
	}

	@Test
	public void aPreviewOpensNoHotzoneNoContextMenuAndNoStrip() throws Exception {
		installPreview("103");
		TitleActivity kiosk = kiosk().get();
		((EditionDetailsView) kiosk.findViewById(R.id.title_edition_details_view)).launchReaderActivityWithPreviewEmag("103");
		try {
			ActivityController<ReaderActivity> reader = open(shadowOf(kiosk).getNextStartedActivity());
			ReaderActivity r = reader.get();
			// A preview hides the strip handle, opens nothing on a tap, shows no context menu or
			// strip, yet still turns pages.
			assertEquals(View.GONE, r.findViewById(R.id.reader_activity_gallery_switch).getVisibility());
			tap(r, 160, 166); // the article
			assertNull(shadowOf(r).getNextStartedActivity());
			longPress(r, 160, 166);
			assertEquals(View.GONE, r.mContextMenuOverlay.getVisibility());
			menuKey(r);
			assertEquals(View.GONE, r.mMenuLayout.getVisibility());
			fling(r, -150, 0);
			assertEquals("2", shown(r));
		} finally {
			// The preview flag is static, so it is reset in finally to keep it from carrying into
			// later tests.
			AbstractBaseState.mIsPreview = false;
		}
	}

	@Test
	public void pulsingButtonsOverTheMediaHotzonesFollowTheProfilesHotzonesIcon() throws Exception {
		settings("slide", "none");
		SelriNoApplication.getDatabaseAdapter().setLastOpenedPage(101, 3); // a video and an audio
		ActivityController<ReaderActivity> reader = open("101");
		ReaderActivity r = reader.get();
		// Reference colour: the play drawable's pixel at (24, 24), compared with the screenshot at
		// the video hotzone point (93, 163).
		int play = BitmapFactory.decodeResource(r.getResources(), R.drawable.widget_button_play).getPixel(24, 24);
		// With the none mode no overlay array exists and no play button is drawn.
		assertNull(r.mResourceButtonOverlays);
		assertNotEquals(play, screenshot(r, "9_none").getPixel(93, 163));

		settings("slide", "all"); // read as the next page shows
		// Turning forward and back makes page 3 show again, which is when the new setting is read.
		fling(r, -150, 0);
		fling(r, 150, 0);
		// One overlay per media hotzone on page 3: the video and the audio.
		assertEquals(2, r.mResourceButtonOverlays.length);
		assertEquals(play, screenshot(r, "9_all").getPixel(93, 163));
		frames(r, 1500);
		screenshot(r, "9_all_pulsing");
		assertTrue(r.mResourceButtonOverlays[0].mAnimationSteps < 2); // a ring has grown and faded

		settings("slide", "single");
		rotate(reader, "+land"); // the spread 2|3: one button of each type per page
		// Six slots for the spread with two filled: single mode keeps one button of each type per
		// page.
		assertEquals(6, r.mResourceButtonOverlays.length);
		assertEquals(2, Arrays.stream(r.mResourceButtonOverlays).filter(o -> o != null).count());
		float scale = AbstractBaseState.mDrawMatrixValues[0];
		// The audio button on the right page sits at half the view width plus 175 × scale across
		// and 265 × scale down.
		assertEquals(play, screenshot(r, "9_single_land").getPixel((int) (r.mReaderView.getWidth() / 2 + 175 * scale), (int) (265 * scale)));
	}

	@Test
	public void contextMenuIconBookmarksTheResourceOrThePageAndASecondUseRemovesIt() throws Exception {
		ActivityController<ReaderActivity> reader = open("101");
		ReaderActivity r = reader.get();
		longPress(r, 93, 310); // image 12
		assertEquals(View.VISIBLE, r.mContextMenuOverlay.getVisibility());
		screenshot(r, "10_context_menu");
		// Removing the add-bookmark icon leaves the spot tapContextIcon hits empty.
		r.mContextMenuOverlay.removeItemByType(R.drawable.context_menu_bookmark_add);
		tapContextIcon(r); // where the removed icon was: nothing happens, the menu stays
		assertFalse(SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(101, 12));
		assertEquals(View.VISIBLE, r.mContextMenuOverlay.getVisibility());
		tap(r, 300, 450); // away from the menu: closes it
		longPress(r, 93, 310);
		tapContextIcon(r);
		await(r, () -> SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(101, 12));
		assertEquals(View.GONE, r.mContextMenuOverlay.getVisibility());
		// A second use on the same image removes the bookmark, read back immediately without
		// polling.
		longPress(r, 93, 310);
		tapContextIcon(r);
		assertFalse(SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(101, 12));
		// A long press between boxes targets the page, so page 1 is bookmarked.
		longPress(r, 160, 240); // between the boxes: the page
		tapContextIcon(r);
		await(r, () -> SelriNoApplication.getDatabaseAdapter().isPageBookmarked(101, 1));

		rotate(reader, "+land"); // the spread |1
		// In the spread |1 page 1 is the right page, so x 350 lies on it.
		longPress(r, 350, 200); // between page 1's boxes again
		assertEquals(View.VISIBLE, r.mContextMenuOverlay.getVisibility());
		screenshot(r, "10_context_menu_land");
		tapContextIcon(r);
		assertFalse(SelriNoApplication.getDatabaseAdapter().isPageBookmarked(101, 1));
	}

	@Test
	public void toolbarReturnsToTheKioskAsksForHelpShowsInterestsAndPoiAndSwitchesItsHalves() throws Exception {
		// a device with Maps, the POI data still downloading
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemSharedLibraryName("com.google.android.maps");
		Poi poi = new Poi();
		poi.mUri = "https://localhost:8443/poi.zip";
		poi.mTimestamp = 1704067200L;
		SelriNoApplication.getDatabaseAdapter().upsertPoi(poi);
		SelriNoApplication.getDatabaseAdapter().updatePoiStatus(1);
		ActivityController<TitleActivity> kiosk = kiosk();
		// Opening through the kiosk's intent lets the kiosk receive the reader's result later.
		ActivityController<ReaderActivity> reader = open(openEmagIntent(kiosk.get(), "101", false));
		ReaderActivity r = reader.get();
		menuKey(r);
		// 320 px: the buttons do not fit in a row, one half shows at a time
		assertEquals(View.VISIBLE, r.findViewById(R.id.activity_reader_toolbar_switcher_buttons).getVisibility());
		assertTrue(toolbar(r).findViewById(R.id.activity_reader_toolbar_help_button).isShown());
		assertFalse(toolbar(r).findViewById(R.id.activity_reader_toolbar_bookmark_button).isShown());
		// Interests and POI buttons start hidden; each appears below once its data exists.
		assertEquals(View.GONE, toolbar(r).findViewById(R.id.activity_reader_toolbar_interests_button).getVisibility());
		assertEquals(View.GONE, toolbar(r).findViewById(R.id.activity_reader_toolbar_poi_button).getVisibility());
		// the sync stores the special interests meanwhile
		new SharedPreferencesHelper(r, SharedPreferencesHelper.SHARED_PREFERENCES).putLong(SharedPreferencesHelper.SPECIAL_INTERESTS_TIMESTAMP, 1704067200L);
		// click asserts the button is shown, now that the interests timestamp is stored.
		click(r, R.id.activity_reader_toolbar_interests_button);
		assertEquals(SpecialInterestsActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
		menuKey(r);
		click(r, R.id.activity_reader_toolbar_button_switch_left);
		assertTrue(toolbar(r).findViewById(R.id.activity_reader_toolbar_bookmark_button).isShown());
		assertFalse(toolbar(r).findViewById(R.id.activity_reader_toolbar_help_button).isShown());
		screenshot(r, "11_toolbar_second_half");

		// the POI data is ready; 470 px in landscape: all buttons in a row
		SelriNoApplication.getDatabaseAdapter().updatePoiStatus(3);
		rotate(reader, "+land"); // the menu stays open
		// In landscape the switcher and its switch button are INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, r.findViewById(R.id.activity_reader_toolbar_switcher_buttons).getVisibility());
		assertEquals(View.INVISIBLE, r.findViewById(R.id.activity_reader_toolbar_button_switch_left).getVisibility());
		screenshot(r, "11_toolbar_land");
		click(r, R.id.activity_reader_toolbar_poi_button);
		assertEquals(PoiActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
		click(r, R.id.activity_reader_toolbar_close_button); // closes the menu
		assertEquals(View.GONE, r.mMenuLayout.getVisibility());
		assertFalse(r.isFinishing());

		menuKey(r);
		click(r, R.id.activity_reader_toolbar_help_button);
		assertTrue(r.isFinishing());
		// The help button finishes the reader with result code 3, which is then handed to the
		// kiosk by hand.
		assertEquals(3, shadowOf(r).getResultCode());
		shadowOf(kiosk.get()).receiveResult(new Intent(kiosk.get(), ReaderActivity.class), 3, null);
		// The kiosk reacts by starting the help edition with document id "1" and the reopen flag.
		Intent help = shadowOf(kiosk.get()).getNextStartedActivityForResult().intent;
		assertEquals("1", help.getStringExtra("com.welderel.android.selrino.DOCUMENT_ID"));
		assertTrue(help.getBooleanExtra(ReaderActivity.INTENT_KEY_REOPEN, false));

		// the help edition, as the splash unpacked it: no help button, the kiosk button goes back
		new SplashAsyncTask(kiosk.get()).execute(false);
		// Waits until the splash task has unpacked the help edition: its generated folder exists
		// and FileHelper.exists reports 1 for its emag.db.
		await(r, () -> new File(FileHelper.getFullPath("content/1") + "generated").isDirectory() && FileHelper.exists(FileHelper.getFullPath("content/1") + "emag.db") == 1);
		reader.pause().stop().destroy();
		r = open(help).get();
		assertEquals("|1", shown(r)); // still in landscape
		menuKey(r);
		assertEquals(View.GONE, toolbar(r).findViewById(R.id.activity_reader_toolbar_help_button).getVisibility());
		click(r, R.id.activity_reader_toolbar_kiosk_button);
		assertTrue(r.isFinishing());
		// Inside the help edition the kiosk button finishes with result code 4.
		assertEquals(4, shadowOf(r).getResultCode());
	}

	/** The back key: the reader finishes with its result and is gone. */
	static void leave(ActivityController<ReaderActivity> reader) {
		// A full key press, down then up, through the decor view as a real key would arrive.
		reader.get().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		reader.get().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(reader.get().isFinishing());
		// Drives the finished activity through to destroy so the next open starts a fresh one.
		reader.pause().stop().destroy();
	}

	/** A tap on a hotzone: the activity it starts, the reader back in front afterwards. */
	static Intent tapHotzone(ActivityController<ReaderActivity> reader, float x, float y) {
		tap(reader.get(), x, y);
		// getNextStartedActivity removes the intent it returns, so later calls see only newer
		// ones.
		Intent started = shadowOf(reader.get()).getNextStartedActivity();
		assertNotNull("nothing opened at " + x + "," + y, started);
		back(reader);
		return started;
	}

	/**
	 * A full menu key press; the 700 ms of frames let the menu settle before the next check.
	 */
	static void menuKey(ReaderActivity r) {
		r.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		r.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		frames(r, 700);
	}

	/** The toolbar's buttons where the reader looks them up: the half switcher when they do not fit in a row. */
	static View toolbar(ReaderActivity r) {
		View switcher = r.findViewById(R.id.activity_reader_toolbar_switcher_buttons);
		return switcher.getVisibility() == View.VISIBLE ? switcher : r.findViewById(R.id.activity_reader_toolbar_buttons_area);
	}

	/** A click on a toolbar button the user can see. */
	static void click(ReaderActivity r, int id) {
		// These four buttons sit outside the button areas that toolbar() returns, so they are
		// looked up in the whole activity.
		View button = id == R.id.activity_reader_toolbar_kiosk_button || id == R.id.activity_reader_toolbar_close_button
				|| id == R.id.activity_reader_toolbar_button_switch_left || id == R.id.activity_reader_toolbar_button_switch_right
				? r.findViewById(id) : toolbar(r).findViewById(id);
		// Fails with the button's resource name when it is not on screen, so a hidden button
		// cannot be clicked by accident.
		assertTrue("visible " + r.getResources().getResourceEntryName(id), button.isShown());
		button.performClick();
		frames(r, 700);
	}

	/**
	 * Taps the view's centre in window coordinates, where the touch helpers deliver events.
	 */
	static void tapView(ReaderActivity r, View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		tap(r, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
	}

	/**
	 * Long-presses the view's centre in window coordinates.
	 */
	static void longPressView(ReaderActivity r, View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		longPress(r, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
	}

	/** A tap on the context menu's one icon, drawn at the top of its circle. */
	static void tapContextIcon(ReaderActivity r) {
		PointF c = r.mContextMenuOverlay.getCenter();
		// The radius is half the overlay drawable's width; the tap lands 0.65 of it above the
		// centre, for example 65 px above for a 200 px wide overlay.
		float radius = BitmapFactory.decodeResource(r.getResources(), R.drawable.context_menu_overlay).getWidth() / 2f;
		tap(r, c.x, c.y - radius * 0.65f);
	}

	/**
	 * Returns the index of the first child whose overlay tag is not the Integer 0 (a null tag
	 * counts too), or -1 when there is none.
	 */
	static int highlighted(HorizontalListView list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (!Integer.valueOf(0).equals(list.getChildAt(i).findViewById(R.id.activity_gallery_item_overlay).getTag())) return i;
		}
		return -1;
	}

	/**
	 * Collects the text of every TextView in the tree, depth first, in child order.
	 */
	static List<String> texts(View v) {
		List<String> texts = new ArrayList<String>();
		if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return texts;
	}

	/**
	 * Throws an AssertionError listing every text in the strip when no item contains the text.
	 */
	static View itemWithText(HorizontalListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
		}
		throw new AssertionError("no item " + text + " in " + texts(list));
	}

	/**
	 * Polls for up to 20 s of real time, advancing 100 ms of frames after each failed check; an
	 * exception from the check ends the wait.
	 */
	static void await(ReaderActivity r, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			frames(r, 100);
		}
	}

	/**
	 * Fingers sit at x - d and x + d, so the gap is 2d; for from 50 and to 65 the five moves give
	 * d = 53, 56, 59, 62, 65.
	 */
	static void pinch(ReaderActivity r, float x, float y, float from, float to) {
		touch(r, MotionEvent.ACTION_DOWN, x - from, y);
		// Shifting 1 by ACTION_POINTER_INDEX_SHIFT marks pointer index 1 as the second finger
		// going down.
		touch(r, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - from, y, x + from, y);
		for (int i = 1; i <= 5; i++) {
			frames(r, 20);
			float d = from + (to - from) * i / 5;
			touch(r, MotionEvent.ACTION_MOVE, x - d, y, x + d, y);
		}
		// The second finger lifts first, then the first; the frames let any zoom animation finish.
		touch(r, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - to, y, x + to, y);
		touch(r, MotionEvent.ACTION_UP, x - to, y);
		frames(r, 400);
	}

	/** Two fingers put down and moved without changing their gap leave the zoom as it is. */
	static void assertAStillPinchKeepsTheZoom(ReaderActivity r, float x, float y) {
		float[] before = new float[9], after = new float[9];
		AbstractBaseState.mZoomMatrix.getValues(before);
		pinch(r, x, y, 50, 50);
		AbstractBaseState.mZoomMatrix.getValues(after);
		// Only the x scale is compared, within 0.001.
		assertEquals(before[0], after[0], 0.001);
	}

	/**
	 * The 60 ms gap between taps stays inside the framework's double-tap timeout; the 400 ms
	 * afterwards let the zoom change settle.
	 */
	static void doubleTap(ReaderActivity r, float x, float y) {
		touch(r, MotionEvent.ACTION_DOWN, x, y);
		touch(r, MotionEvent.ACTION_UP, x, y);
		frames(r, 60);
		touch(r, MotionEvent.ACTION_DOWN, x, y);
		touch(r, MotionEvent.ACTION_UP, x, y);
		frames(r, 400);
	}

	/** The page number shown in portrait, the spread's two (left|right) in landscape. */
	static String shown(ReaderActivity r) {
		Page[] p = AbstractBaseState.mPages;
		// Portrait reads slot 2 alone; landscape joins slots 2 and 3, an empty slot giving an
		// empty side, as in "|1" for the first spread.
		return r.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
				? String.valueOf(p[2].getPageNumber())
				: (p[2] == null ? "" : p[2].getPageNumber()) + "|" + (p[3] == null ? "" : p[3].getPageNumber());
	}

	/** The screen shows page n (away from its box edges) with its top left corner at left, top, at the reader's scale. */
	static void assertShows(Bitmap screen, int n, float left, float top) {
		// Uses the reader's current scale from index 0 of the draw matrix values.
		assertShows(screen, n, left, top, AbstractBaseState.mDrawMatrixValues[0]);
	}

	static void assertShows(Bitmap screen, int n, float left, float top, float scale) {
		// The reference image is page n decrypted from the edition's pages folder.
		Bitmap page = BitmapLoader.getDecryptedBitmap(FileHelper.getFullPath(ROOT_PATH) + "pages/p" + n + ".png");
		int differ = 0;
		// A 6 × 6 grid of 36 page points, kept away from the page box edges.
		for (int px : new int[] { 30, 120, 200, 400, 480, 570 }) {
			for (int py : new int[] { 110, 200, 330, 500, 600, 690 }) {
				int a = screen.getPixel((int) (left + px * scale), (int) (top + py * scale)), b = page.getPixel(px, py);
				// Sums the absolute differences of the blue, green and red bytes; for example
				// (200, 100, 50) against (190, 100, 40) gives 10 + 0 + 10 = 20, within the limit
				// of 60.
				if (Math.abs((a & 0xff) - (b & 0xff)) + Math.abs((a >> 8 & 0xff) - (b >> 8 & 0xff)) + Math.abs((a >> 16 & 0xff) - (b >> 16 & 0xff)) > 60) {
					differ++;
				}
			}
		}
		// Up to 5 of the 36 points may differ, which leaves room for scaling and antialiasing.
		assertTrue("page " + n + " differs at " + differ + " points", differ < 6);
	}
}

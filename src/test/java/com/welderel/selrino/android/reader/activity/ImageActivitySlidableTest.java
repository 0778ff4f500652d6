/*
 * Drives the slidable image gallery end to end: the reader launches it for a local image, and the
 * test swipes the pager between its two pages, zooms with the buttons, toggles bookmarks on both
 * images and then reopens it with the same intent. The swipe helper feeds synthetic touch events
 * and then advances the main looper so the pager finishes settling. The shown helper waits for the
 * background bitmap decode before the image is measured. Bookmark state is read through
 * SelriNoApplication's database adapter, and the test polls with TestEditions.await where a
 * bookmark is added.
 */
package com.welderel.selrino.android.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.TestEditions;
import com.welderel.selrino.android.reader.view.ImageViewPager;
import com.welderel.selrino.android.task.BitmapWorkerTask;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageActivitySlidableTest {

	@Test
	public void galleryShowsTheEditionsLocalImagesSwipesZoomsAndBookmarksEachImage() throws Exception {
		String root = TestEditions.extract("101");
		ReaderActivity reader = TestEditions.openReader("101").get();
		// what CustomGestureListener does for the local image hotzone of resource 12
		reader.launchImageActivity(root + "images/photo_a.png", 12, 1);
		// launchImageActivity only records the start request in the reader's shadow; the gallery
		// is then built from that same intent, so it gets whatever extras the reader put in.
		Intent intent = shadowOf(reader).getNextStartedActivity();
		ImageActivitySlidable gallery = Robolectric.buildActivity(ImageActivitySlidable.class, intent).setup().get();
		ImageViewPager pager = (ImageViewPager) gallery.findViewById(R.id.pager);
		// The gallery for this start holds two pages and opens on the first, index 0.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());

		swipeLeft(pager);
		assertEquals(1, pager.getCurrentItem());
		ImageView image = shown(pager);
		// The second image is decoded at its full 320 px width.
		assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		gallery.findViewById(R.id.activity_image_increase_button).performClick();
		// One increase from the starting scale of 1 gives 1.1, and one decrease returns to 1; the
		// 0.001 tolerance absorbs float rounding in the matrix.
		assertEquals(1.1f, scale(image), 0.001f);
		gallery.findViewById(R.id.activity_image_decrease_button).performClick();
		assertEquals(1f, scale(image), 0.001f);
		gallery.findViewById(R.id.activity_image_bookmark_button).performClick();
		// Bookmarking on the second page marks resource 19, not the launching resource 12, so the
		// button acts on the image currently shown.
		TestEditions.await(() -> SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(101, 19));
		assertFalse(SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(101, 12));
		// The first element of the first list that getBookmarks returns for edition 101 is
		// expected to carry page 3.
		assertEquals(3, SelriNoApplication.getDatabaseAdapter().getBookmarks(101).get(0).get(0).page_number);

		swipeRight(pager);
		assertEquals(0, pager.getCurrentItem());
		// Back on the first image the button shows the unset selector, since only resource 19 is
		// bookmarked so far.
		assertBookmarkButton(gallery, R.drawable.reader_button_setbookmark_selector);
		gallery.findViewById(R.id.activity_image_bookmark_button).performClick();
		TestEditions.await(() -> SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(101, 12));
		gallery.findViewById(R.id.activity_image_close_button).performClick();
		assertTrue(gallery.isFinishing());

		// opened again on its first image, which is bookmarked now
		ImageActivitySlidable again = Robolectric.buildActivity(ImageActivitySlidable.class, intent).setup().get();
		assertBookmarkButton(again, R.drawable.reader_button_setbookmark_setted_selector);
		// The removal is asserted straight after the click with no wait, so it is expected to be
		// finished when performClick returns.
		again.findViewById(R.id.activity_image_bookmark_button).performClick();
		assertFalse(SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(101, 12));
		assertBookmarkButton(again, R.drawable.reader_button_setbookmark_selector);
	}

	private static void assertBookmarkButton(ImageActivitySlidable gallery, int drawable) {
		// Compares the resource id that the button's background drawable was created from, as
		// recorded by Robolectric's drawable shadow, which tells which selector is set without
		// looking at pixels.
		assertEquals(drawable, shadowOf(gallery.findViewById(R.id.activity_image_bookmark_button).getBackground()).getCreatedFromResId());
	}

	/** The pager's current image, once its bitmap is loaded. */
	private static ImageView shown(ViewPager pager) throws Exception {
		// A one-element array carries the result out of the lambda, which can only capture
		// effectively final locals.
		ImageView[] shown = new ImageView[1];
		TestEditions.await(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				View page = pager.getChildAt(i);
				// The page whose left edge equals the pager's scroll offset is the one filling the
				// viewport; the neighbours kept beside it sit a page width away.
				if (page.getLeft() == pager.getScrollX()) {
					shown[0] = (ImageView) page.findViewById(R.id.pager_image);
				}
			}
			// While the decode runs the view holds a BitmapWorkerTask.AsyncDrawable placeholder,
			// so any other drawable means the bitmap has arrived.
			return shown[0] != null && !(shown[0].getDrawable() instanceof BitmapWorkerTask.AsyncDrawable);
		});
		return shown[0];
	}

	private static float scale(ImageView image) {
		float[] v = new float[9];
		image.getImageMatrix().getValues(v);
		// MSCALE_X of the 3x3 image matrix is the horizontal zoom factor.
		return v[Matrix.MSCALE_X];
	}

	private static void swipeLeft(ViewPager pager) {
		// Moving the finger from near the right edge to near the left advances to the next page;
		// the 10 px margins keep both points inside the pager.
		swipe(pager, pager.getWidth() - 10, 10);
	}

	private static void swipeRight(ViewPager pager) {
		swipe(pager, 10, pager.getWidth() - 10);
	}

	private static void swipe(ViewPager pager, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f;
		// All events share the down time t; ten moves 10 ms apart step the finger in equal tenths
		// of the distance, and the release comes at t + 110, so the pager sees one steady drag.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
		// the frames drawn while the pager settles
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The first call applies the scroller's final offset now that its time has run out; the
		// second finds the scroller finished and lets the pager complete the settle.
		pager.computeScroll();
		pager.computeScroll();
	}
}

/*
 * Exercises the single-image activity twice. The first test uses a remote image served by the
 * fixtures and checks the download, the fitted scale, button zoom, panning bounds, the title and a
 * bookmark toggle. The second uses an image hotzone with no file and checks that the shown bitmap
 * is cut out of the decrypted page bitmap at the hotzone's rectangle. Each test opens the reader,
 * has it launch the activity, takes the recorded intent from the reader's shadow and builds the
 * activity from it. The screen qualifiers fix the pixel sizes that the scale and pan assertions
 * rely on.
 */
package com.welderel.selrino.android.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.TestEditions;
import com.welderel.selrino.android.database.entity.ViewHotzone;
import com.welderel.selrino.android.util.BitmapLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w240dp-h320dp")
public class ImageActivityTest {

	@Test
	public void remoteImageIsDownloadedFittedZoomedWithinLimitsPannedTitledAndBookmarked() throws Exception {
		TestEditions.serveRemoteImages(TestEditions.extract("101"));
		ReaderActivity reader = TestEditions.openReader("101").get();
		reader.navigateToPage(2, false);
		// The hotzone's stored details supply the content, resource id and source id that
		// launchImageActivity takes.
		ViewHotzone zone = SelriNoApplication.getDatabaseAdapter().getResourceDetailsForContextMenu(15);
		reader.launchImageActivity(zone.mContent, zone.mResourceId, zone.mSourceId);
		Intent intent = shadowOf(reader).getNextStartedActivity();
		// A remote image starts ImageActivity, not the slidable gallery.
		assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());

		final ImageActivity image = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
		final ImageView view = (ImageView) image.findViewById(R.id.activity_image_image_view);
		// The wait needs both the decoded bitmap and a visible increase button before any zoom is
		// clicked.
		TestEditions.await(() -> view.getDrawable() instanceof BitmapDrawable
				&& image.findViewById(R.id.activity_image_increase_button).getVisibility() == View.VISIBLE);
		assertEquals(240, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		assertEquals("A remote image", ((TextView) image.findViewById(R.id.activity_image_title)).getText().toString());
		// 240 px wide on a 240 px screen: fitted into 90 % of its width
		assertEquals(0.9f, scale(view), 0.001f);

		click(image, R.id.activity_image_increase_button);
		click(image, R.id.activity_image_increase_button);
		// Two increases from 0.9 are expected to end at exactly 1.0.
		assertEquals(1f, scale(view), 0.001f);
		drag(view, 100, 100);
		float[] v = new float[9];
		view.getImageMatrix().getValues(v);
		// At scale 1 a 100 px drag shifts the image only 12 px, so panning is bounded rather than
		// following the finger; the reverse drag of 200 px stops at the mirrored bound of -12,
		// within 0.5 px.
		assertEquals(12f, v[Matrix.MTRANS_X], 0.5f);
		drag(view, -200, -200);
		view.getImageMatrix().getValues(v);
		assertEquals(-12f, v[Matrix.MTRANS_X], 0.5f);
		click(image, R.id.activity_image_decrease_button);
		click(image, R.id.activity_image_decrease_button);
		// Two decreases land exactly on the fitted 0.9 again.
		assertEquals(0.9f, scale(view), 0.001f);

		click(image, R.id.activity_image_bookmark_button);
		// Adding the bookmark is awaited; its removal by the second click is checked at once, so
		// it is expected to be done when performClick returns.
		TestEditions.await(() -> SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(101, 15));
		click(image, R.id.activity_image_bookmark_button);
		assertFalse(SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(101, 15));

		click(image, R.id.activity_image_close_button);
		assertTrue(image.isFinishing());
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp")
	public void imageHotzoneWithoutAFileIsCutFromThePageAndShownAsItIsWhenItFits() throws Exception {
		TestEditions.extract("101");
		ReaderActivity reader = TestEditions.openReader("101").get();
		reader.navigateToPage(2, false);
		// what CustomGestureListener does for an image hotzone of source 3
		ViewHotzone zone = SelriNoApplication.getDatabaseAdapter().getResourceDetailsForContextMenu(14);
		// This overload takes the hotzone itself; the intent it records carries the page bitmap's
		// location under INTENT_KEY_PAGE_BITMAP_URI.
		reader.launchImageActivity(zone);
		Intent intent = shadowOf(reader).getNextStartedActivity();

		ImageActivity image = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
		Bitmap cut = ((BitmapDrawable) ((ImageView) image.findViewById(R.id.activity_image_image_view)).getDrawable()).getBitmap();
		// The shown bitmap has the hotzone's own width and height, so it is neither scaled nor
		// padded.
		assertEquals(zone.mWidth, cut.getWidth());
		assertEquals(zone.mHeight, cut.getHeight());
		Bitmap page = BitmapLoader.getDecryptedBitmap(intent.getStringExtra(ReaderActivity.INTENT_KEY_PAGE_BITMAP_URI));
		// The cut's centre pixel equals the page pixel at the hotzone origin plus half its size,
		// which ties the cut to the right place on the page and not only to the right size.
		assertTrue(page.getPixel(zone.mX + zone.mWidth / 2, zone.mY + zone.mHeight / 2) == cut.getPixel(zone.mWidth / 2, zone.mHeight / 2));
		assertEquals("An image cut from the page", ((TextView) image.findViewById(R.id.activity_image_title)).getText().toString());
		// 230 px fit the 320 px screen: no zoom
		assertEquals(View.GONE, image.findViewById(R.id.activity_image_increase_button).getVisibility());
	}

	private static float scale(ImageView view) {
		float[] v = new float[9];
		view.getImageMatrix().getValues(v);
		return v[Matrix.MSCALE_X];
	}

	private static void click(ImageActivity image, int id) {
		image.findViewById(id).performClick();
	}

	private static void drag(View view, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		// Press at (120, 120), one move by (dx, dy) 10 ms later and a release 10 ms after that,
		// all sent straight to the image view, so the whole offset arrives as a single move.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 120, 120, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120 + dx, 120 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120 + dx, 120 + dy, 0));
	}
}

/*
 * Covers the image board. The reader's gallery button switches the reader's strip to the image
 * board, and a long press starts the board for a result. The board lays its thumbnails out in
 * rows, three cells per screen width in portrait and five in landscape, opens an overlay gallery
 * on a tapped cell, and on a double tap finishes with a result that moves the reader to a page.
 * Cell tags carry each thumbnail's load state, which the helpers poll: the cell's index once
 * loaded, -2 while a decode is pending and -3 when the file was not found. Further tests rotate a
 * board that handles its own configuration changes and check missing, small and uncacheable
 * images.
 */
package com.welderel.selrino.android.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.TestEditions;
import com.welderel.selrino.android.reader.view.HorizontalListView;
import com.welderel.selrino.android.util.io.EncryptionHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageBoardActivityTest {

	@Test
	public void longPressOnTheGalleryButtonOpensTheBoardWhoseImageTakesTheReaderToItsPage() throws Exception {
		TestEditions.extract("101");
		ReaderActivity reader = TestEditions.openReader("101").get();
		View galleryButton = TestEditions.toolbarButton(reader, R.id.activity_reader_toolbar_gallery_button);
		galleryButton.performClick();
		// A short click only switches the reader's strip adapter to IMAGEBOARD; the board activity
		// itself is started by the long press.
		assertEquals(HorizontalListView.AdapterType.IMAGEBOARD, reader.mAdapter.mAdapterType);
		// performLongClick returns true only when the listener consumed the press.
		assertTrue(galleryButton.performLongClick());
		ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		assertEquals(101L, started.intent.getLongExtra("com.welderel.android.selrino.DOCUMENT_ID", 0));

		ImageBoardActivity board = Robolectric.buildActivity(ImageBoardActivity.class, started.intent).setup().get();
		// both local images in one portrait row of three cells a screen
		ViewGroup cells = cells(board);
		assertEquals(2, cells.getChildCount());
		// Both images fit in one row, and each cell is a third of the screen width in pixels,
		// using integer division.
		assertEquals(board.getResources().getDisplayMetrics().widthPixels / 3, cells.getChildAt(0).getLayoutParams().width);

		// Tapping the first cell shows the overlay with the gallery on that image.
		cells.getChildAt(0).performClick();
		View overlay = board.findViewById(R.id.image_board_overlay);
		Gallery gallery = (Gallery) board.findViewById(R.id.image_board_image_gallery);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals(0, gallery.getSelectedItemPosition());
		board.findViewById(R.id.image_board_close_button).performClick();
		// Idling the main looper for a second lets whatever the close button posted run before the
		// overlay is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, overlay.getVisibility());

		cells.getChildAt(1).performClick();
		// The main looper is drained so that work posted by the click has run before the gallery
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, gallery.getSelectedItemPosition());
		// The selected gallery view is tagged with its position and holds the second image at its
		// full 320 px width.
		assertEquals(1, gallery.getSelectedView().getTag());
		assertEquals(320, ((BitmapDrawable) ((ImageView) gallery.getSelectedView()).getDrawable()).getBitmap().getWidth());
		// A double tap on the selected image finishes the board with RESULT_OK.
		doubleTap(gallery);
		assertTrue(board.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(board).getResultCode());

		// The board's result is handed back to the reader by hand, since Robolectric does not
		// deliver it; the reader then moves to page 3.
		shadowOf(reader).receiveResult(started.intent, shadowOf(board).getResultCode(), shadowOf(board).getResultIntent());
		assertEquals(3, reader.getDocument().getCurrentPageNumber());

		// opened again, the board shows its rows and no image of the last visit
		board = Robolectric.buildActivity(ImageBoardActivity.class, started.intent).setup().get();
		// A fresh board starts with its overlay hidden, so the overlay left open by the earlier
		// instance is not restored.
		assertEquals(View.GONE, board.findViewById(R.id.image_board_overlay).getVisibility());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeBoardHasFiveCellsAScreen() throws Exception {
		TestEditions.extract("101");
		ReaderActivity reader = TestEditions.openReader("101").get();
		TestEditions.toolbarButton(reader, R.id.activity_reader_toolbar_gallery_button).performLongClick();
		ImageBoardActivity board = Robolectric.buildActivity(ImageBoardActivity.class,
				shadowOf(reader).getNextStartedActivityForResult().intent).setup().get();
		// Under the land qualifier each cell is a fifth of the screen width.
		assertEquals(board.getResources().getDisplayMetrics().widthPixels / 5, cells(board).getChildAt(0).getLayoutParams().width);
	}

	@Test
	public void aRotationTheBoardHandlesItselfRebuildsItsRowsForTheNewOrientation() throws Exception {
		TestEditions.extract("101");
		ReaderActivity reader = TestEditions.openReader("101").get();
		TestEditions.toolbarButton(reader, R.id.activity_reader_toolbar_gallery_button).performLongClick();
		Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
		PackageManager pm = reader.getPackageManager();
		ActivityInfo info = pm.getActivityInfo(intent.getComponent(), 0);
		// Declaring these config changes for the board in the package manager makes Robolectric
		// treat the rotation as handled by the activity, so it calls onConfigurationChanged
		// instead of recreating the activity.
		info.configChanges = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE
				| ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE | ActivityInfo.CONFIG_SCREEN_LAYOUT;
		shadowOf(pm).addOrUpdateActivity(info);
		ActivityController<ImageBoardActivity> controller = Robolectric.buildActivity(ImageBoardActivity.class, intent).setup();
		ImageBoardActivity board = controller.get();

		RuntimeEnvironment.setQualifiers("land");
		controller.configurationChange();
		// The same instance survives and rebuilds its rows: its cells are now a fifth of the
		// landscape width.
		assertSame(board, controller.get());
		assertEquals(board.getResources().getDisplayMetrics().widthPixels / 5, cells(board).getChildAt(0).getLayoutParams().width);
	}

	@Test
	public void aMissingImageLeavesItsOwnCellBlankASmallOneShowsWholeAndThumbnailsShowWhenTheirCacheCannotBeWritten() throws Exception {
		String root = TestEditions.extract("101");
		TestEditions.openReader("101");
		// The reader is opened but not used further; the board is started directly with only the
		// document id extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageBoardActivity.class).putExtra("com.welderel.android.selrino.DOCUMENT_ID", 101L);
		// Element 2 of the second entry that getImagesForImageBoardByEmagId returns is used as
		// that image's file path; deleting the file leaves the second cell without a source.
		File second = new File((String) SelriNoApplication.getDatabaseAdapter().getImagesForImageBoardByEmagId(101).get(1)[2]);
		assertTrue(second.delete());
		ViewGroup cells = settled(Robolectric.buildActivity(ImageBoardActivity.class, intent).setup().get());
		assertEquals(2, cells.getChildCount());
		// The first cell still loads and is tagged with its index, so one missing file leaves the
		// other cells working.
		assertEquals(0, cells.getChildAt(0).getTag());
		assertEquals(-3, cells.getChildAt(1).getTag()); // not found: not tried again

		// a source smaller than its cell is shown as it is
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40 x 30 PNG is written in place of the deleted file after passing through
		// EncryptionHelper.decryptByteArray.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Files.write(second.toPath(), EncryptionHelper.decryptByteArray(png.toByteArray()));
		cells = settled(Robolectric.buildActivity(ImageBoardActivity.class, intent).setup().get());
		assertEquals(0, cells.getChildAt(0).getTag());
		assertEquals(1, cells.getChildAt(1).getTag());
		// The cell holds the 40 px bitmap as decoded, not enlarged to the cell width.
		assertEquals(40, ((BitmapDrawable) ((ImageView) cells.getChildAt(1)).getDrawable()).getBitmap().getWidth());

		// the thumbnail folder cannot be written (a file stands in its place): the thumbnails show all the same
		File cache = new File(root + "generated/image_bord_portrait");
		// File.delete fails on a non-empty directory, so the folder is emptied first; a plain file
		// created at the same path then keeps the folder from being made again.
		for (File f : cache.listFiles()) {
			assertTrue(f.delete());
		}
		assertTrue(cache.delete() && cache.createNewFile());
		cells = settled(Robolectric.buildActivity(ImageBoardActivity.class, intent).setup().get());
		// Both cells still reach their loaded tags, although no thumbnail can be stored.
		assertEquals(0, cells.getChildAt(0).getTag());
		assertEquals(1, cells.getChildAt(1).getTag());
	}

	/** The cells of the board's first row once no decode is pending (loaded, not found, or freed again). */
	private static ViewGroup settled(ImageBoardActivity board) throws Exception {
		// Walks from the container to the first row and then to the row's first child; unlike
		// cells, it does not insist on a single row.
		ViewGroup cells = (ViewGroup) ((ViewGroup) ((ViewGroup) board.findViewById(R.id.image_board_container)).getChildAt(0)).getChildAt(0);
		TestEditions.await(() -> {
			for (int i = 0; i < cells.getChildCount(); i++) {
				// Tags are boxed Integers, so equals compares values; -2 marks a cell whose decode
				// is still pending.
				if (cells.getChildAt(i).getTag().equals(-2)) return false;
			}
			return true;
		});
		return cells;
	}

	/** The cells of the board's first row, once their thumbnails are loaded. */
	private static ViewGroup cells(ImageBoardActivity board) throws Exception {
		ViewGroup rows = (ViewGroup) board.findViewById(R.id.image_board_container);
		// Exactly one row is expected, which is enough for this edition's two images.
		assertEquals(1, rows.getChildCount());
		ViewGroup cells = (ViewGroup) ((ViewGroup) rows.getChildAt(0)).getChildAt(0);
		// Only the last cell's tag is polled, and it counts as loaded when the tag equals its
		// index.
		TestEditions.await(() -> cells.getChildAt(cells.getChildCount() - 1).getTag().equals(cells.getChildCount() - 1));
		return cells;
	}

	private static void doubleTap(View view) {
		long t = SystemClock.uptimeMillis();
		// Two taps 100 ms apart at the same point, each released 10 ms after its press, fall
		// within the platform's double-tap timeout, so a gesture detector reports a double tap.
		for (long at : new long[] { t, t + 100 }) {
			view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 100, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 100, 100, 0));
		}
	}
}

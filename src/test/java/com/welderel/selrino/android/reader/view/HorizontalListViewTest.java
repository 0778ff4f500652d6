/*
 * Robolectric test of HorizontalListView fed by HorizontalPageAdapter over a made-up edition of 20
 * pages. It writes a page_view table and 20 identical 60x80 PNG thumbnails under generated/, and
 * registers that database as the edition database. It then inflates the reader layout and sets the
 * list's start position before the first layout. Touch events sent through dispatchTouchEvent
 * check four things: the current page is centred, a tap reports its position, a long drag reuses
 * children that were shown before, and highlighting brings the target page into the centre.
 */
package com.welderel.selrino.android.reader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.reader.adapter.HorizontalPageAdapter;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HorizontalListViewTest {

	@Test
	public void pageStripShowsTheCurrentPageRecyclesOnDragAndReportsTaps() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// an edition of 20 pages whose thumbnails lie inverted in generated/, as the kiosk stores them
		File root = new File(activity.getCacheDir(), "edition");
		new File(root, "generated").mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(root, "emag.db"), null);
		db.execSQL("CREATE TABLE page_view (path TEXT, page_index INTEGER)");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(60, 80, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, png);
		for (int i = 0; i < 20; i++) {
			// page_index is i + 1, so page 13 is the thirteenth row and list position 12.
			db.execSQL("INSERT INTO page_view VALUES (?, ?)", new Object[] { "pages/p" + i + ".png", i + 1 });
			FileHelper.copyAndClose(new ByteArrayInputStream(png.toByteArray()), new FileOutputStream(new File(root, "generated/p" + i + ".png")), true);
		}
		db.close();
		// Registers the new emag.db with the application's database adapter under DATABASE_EMAG
		// before any list view is built.
		SelriNoApplication.getDatabaseAdapter().open(DatabaseAdapter.DATABASE_EMAG, root + "/emag.db");

		// fed as ReaderActivity feeds it: current page 13 set before the first layout
		activity.setContentView(R.layout.activity_reader);
		HorizontalListView list = (HorizontalListView) activity.findViewById(R.id.list_view);
		list.setAdapter(new HorizontalPageAdapter(activity, root + "/"));
		// mScrollToPosition and setItemHighlighted both receive 12, the zero-based position of
		// page 13, before the looper idles, so the first layout already starts at that page.
		list.mScrollToPosition = 12;
		list.setItemHighlighted(12, false);
		final List<Integer> clicked = new ArrayList<Integer>();
		list.setOnItemClickListener((parent, view, position, id) -> clicked.add(position));
		// Idling the main looper for 100 ms runs the pending layout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		// Between 3 and 9 children shows the list creates views only for the visible part, not for
		// all 20 pages.
		assertTrue(list.getChildCount() > 2 && list.getChildCount() < 10);
		assertCentred(list, highlighted(list));
		touch(list, MotionEvent.ACTION_DOWN, centre(highlighted(list)), 0);
		// A down and an up at the same x, 50 ms apart, count as a tap on the highlighted child,
		// which is reported as position 12.
		touch(list, MotionEvent.ACTION_UP, centre(highlighted(list)), 50);
		assertEquals(List.of(12), clicked);

		// a drag by most of the width: the items scrolled out on the left come back on the right
		List<View> shown = children(list);
		touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - 10, 1000);
		// The drag goes down 10 px from the right edge, then moves left in 20 px steps every 16 ms
		// down to 10. For a list 400 wide, the moves fall at 370, 350 and so on to 10.
		for (int x = list.getWidth() - 30, t = 1016; x >= 10; x -= 20, t += 16) touch(list, MotionEvent.ACTION_MOVE, x, t);
		touch(list, MotionEvent.ACTION_UP, 10, 3000);
		// The highlighted child, if still attached, must have moved into the left half; it may
		// also have scrolled off and been recycled.
		assertTrue(highlighted(list) == null || highlighted(list).getRight() < list.getWidth() / 2);
		// The rightmost child must be one of the views shown before the drag, which proves reuse.
		assertTrue(shown.contains(list.getChildAt(list.getChildCount() - 1)));

		// scrolling to a page off screen, then gliding to one on screen
		list.setItemHighlighted(2, true);
		// Position 2 is off screen after the drag and must be centred without any idling. Position
		// 3, next to it, is only checked after a second of idling.
		assertCentred(list, highlighted(list));
		list.setItemHighlighted(3, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertCentred(list, highlighted(list));
		// None of the drags or highlight calls may report a click; only the earlier tap counts.
		assertEquals(1, clicked.size());
	}

	/** The child whose overlay the page adapter marked as the highlighted page. */
	private static View highlighted(HorizontalListView list) {
		for (View child : children(list)) {
			// Any overlay tag other than Integer 0, null included, counts as highlighted. The
			// first such child is returned, or null if there is none.
			if (!Integer.valueOf(0).equals(child.findViewById(R.id.activity_gallery_item_overlay).getTag())) return child;
		}
		return null;
	}

	private static List<View> children(HorizontalListView list) {
		List<View> children = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) children.add(list.getChildAt(i));
		return children;
	}

	private static float centre(View child) {
		return (child.getLeft() + child.getRight()) / 2f;
	}

	private static void assertCentred(HorizontalListView list, View child) {
		// Allows 1 px of difference between the child's centre and the list's middle.
		assertEquals(list.getWidth() / 2f, centre(child), 1f);
	}

	private static void touch(View view, int action, float x, long time) {
		// Each event has down time 0 and the given event time, so the gaps between the times
		// passed in are the timing the list sees.
		MotionEvent event = MotionEvent.obtain(0, time, action, x, view.getHeight() / 2f, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}

/*
 * Robolectric test, with native graphics, that bookmarks one resource in each reader viewer of
 * edition 101 and then checks both places the bookmarks show up. It extracts the edition, serves
 * its remote images and opens a ReaderActivity held in mReader. For each resource it launches the
 * matching viewer from the reader's started Intent, taps that viewer's bookmark button, waits for
 * the database to record the bookmark and resumes the reader. The reader's bookmark strip and the
 * kiosk's bookmarks screen are then both expected to list the resources in RESOURCES order and
 * reopen each in its viewer.
 */
package com.welderel.selrino.android.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.TestEditions;
import com.welderel.selrino.android.database.entity.ViewHotzone;
import com.welderel.selrino.android.task.BitmapWorkerTask.AsyncDrawable;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerBookmarksTest {

	/** The viewers' bookmarks, in the order they are made, and the viewer each reopens. */
	private static final long[] RESOURCES = { 11, 15, 14, 19, 20 };
	/**
	 * VIEWERS[i] is the viewer class expected for RESOURCES[i]. Both arrays must keep the same
	 * length and order, since assertReopens indexes them with one i.
	 */
	private static final Class<?>[] VIEWERS = { ArticleActivity.class, ImageActivity.class, ImageActivity.class,
			ImageActivitySlidable.class, WidgetActivity.class };

	/**
	 * Held as a controller rather than as the bare activity, so backToTheReader can pause and
	 * resume the reader after each viewer closes.
	 */
	private ActivityController<ReaderActivity> mReader;

	@Test
	public void bookmarksMadeInTheViewersShowInTheStripAndTheBookmarksScreenAndReopenTheirResource() throws Exception {
		String root = TestEditions.extract("101");
		TestEditions.serveRemoteImages(root);
		mReader = TestEditions.openReader("101");
		ReaderActivity reader = mReader.get();
		ViewHotzone article = zone(11);
		// The article viewer is launched with the zone's content and source id. The page changes
		// before the later launches put the remaining resources on pages 2, 3 and 4.
		reader.launchArticleActivity(article.mContent, 11, article.mSourceId);
		bookmark(open(ArticleActivity.class, reader), R.id.activity_article_bookmark_button, 11);
		reader.navigateToPage(2, false);
		reader.launchImageActivity(zone(15).mContent, 15, 2);
		// Resource 15 goes through the overload taking content, id and a number, and resource 14
		// through the one taking the whole zone, so both paths must store a bookmark. downloaded
		// holds the bookmark tap until 15's image has loaded.
		bookmark(downloaded(open(ImageActivity.class, reader)), R.id.activity_image_bookmark_button, 15);
		reader.launchImageActivity(zone(14));
		bookmark(open(ImageActivity.class, reader), R.id.activity_image_bookmark_button, 14);
		reader.navigateToPage(3, false);
		// The slidable viewer gets root plus the zone's content as a full path, while the other
		// launches pass the stored content unchanged.
		reader.launchImageActivity(root + zone(19).mContent, 19, 1);
		ImageActivitySlidable gallery = open(ImageActivitySlidable.class, reader);
		// The gallery page holds an AsyncDrawable while its bitmap loads, and the bookmark tap
		// waits until it is replaced.
		TestEditions.await(() -> !(((ImageView) gallery.findViewById(R.id.pager_image)).getDrawable() instanceof AsyncDrawable));
		bookmark(gallery, R.id.activity_image_bookmark_button, 19);
		reader.navigateToPage(4, false);
		reader.launchWidgetActivity(zone(20).mContent, 20);
		bookmark(open(WidgetActivity.class, reader), R.id.activity_widget_bookmark_button, 20);

		// the reader's bookmark strip: one tile each, a tap reopens the resource
		TestEditions.toolbarButton(reader, R.id.activity_reader_toolbar_bookmark_button).performClick();
		// A second of main looper idling after showOverlayGallery lets the strip's adapter fill
		// before its count is checked.
		reader.showOverlayGallery();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(RESOURCES.length, reader.mAdapter.getCount());
		for (int i = 0; i < RESOURCES.length; i++) {
			reader.mListView.scrollToPosition(i, false);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// Each position is scrolled into view first. getChildAt takes an index among the
			// visible children, so the first visible position is subtracted: for example, position
			// 4 with first visible position 2 is child 2.
			reader.mListView.performItemClick(reader.mListView.getChildAt(i - reader.mListView.getFirstVisiblePosition()), i, 0);
			assertReopens(shadowOf(reader).getNextStartedActivity(), i);
			backToTheReader();
		}

		// the kiosk's bookmarks screen: a tile each with its preview, a tap opens the reader on the resource
		BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class, new Intent()).setup().get();
		ExpandableListView editions = (ExpandableListView) bookmarks.findViewById(R.id.activity_bookmarks_editions);
		GridView grid = (GridView) ((ViewGroup) editions.getExpandableListAdapter().getChildView(0, 0, true, null, editions))
				.findViewById(R.id.activity_bookmarks_edition_item_grid);
		assertEquals(RESOURCES.length, grid.getAdapter().getCount());
		for (int i = 0; i < RESOURCES.length; i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			// Article and widget tiles are skipped. For the image viewers, the preview must differ
			// from the plain bookmark_item_overlay drawable, which shows a real preview was set.
			if (VIEWERS[i] != ArticleActivity.class && VIEWERS[i] != WidgetActivity.class) {
				ImageView preview = (ImageView) tile.findViewById(R.id.activity_bookmarks_grid_item_bookmark_overlay);
				assertTrue(shadowOf(preview.getDrawable()).getCreatedFromResId() != R.drawable.bookmark_item_overlay);
			}
			assertTrue(tile.performClick());
			Intent opened = shadowOf(bookmarks).getNextStartedActivity();
			assertEquals(ReaderActivity.class.getName(), opened.getComponent().getClassName());
			ReaderActivity again = Robolectric.buildActivity(ReaderActivity.class, opened).setup().get();
			// The tile's Intent opens the reader, and building that reader must make it start the
			// viewer for the bookmarked resource on its own.
			assertReopens(shadowOf(again).getNextStartedActivity(), i);
		}
	}

	/**
	 * Reads the zone record for a resource id; its content, source id and resource id feed the
	 * viewer launches.
	 */
	private static ViewHotzone zone(long resourceId) {
		return SelriNoApplication.getDatabaseAdapter().getResourceDetailsForContextMenu(resourceId);
	}

	/**
	 * Consumes the Intent the reader started last and builds that viewer from it, so each launch
	 * must be followed by one open before the next launch.
	 */
	private static <T extends Activity> T open(Class<T> viewer, ReaderActivity reader) {
		return Robolectric.buildActivity(viewer, shadowOf(reader).getNextStartedActivity()).setup().get();
	}

	private static ImageActivity downloaded(ImageActivity image) throws Exception {
		ImageView view = (ImageView) image.findViewById(R.id.activity_image_image_view);
		TestEditions.await(() -> view.getDrawable() instanceof BitmapDrawable);
		return image;
	}

	/**
	 * Taps the viewer's bookmark button and waits until the database reports the resource
	 * bookmarked in edition 101. It then finishes the viewer and resumes the reader, in the order
	 * a user closing the viewer would cause.
	 */
	private void bookmark(Activity viewer, int button, long resourceId) throws Exception {
		viewer.findViewById(button).performClick();
		TestEditions.await(() -> SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(101, resourceId));
		viewer.finish();
		backToTheReader();
	}

	/** The viewer is closed: the reader, paused under it, resumes. */
	private void backToTheReader() {
		mReader.pause().resume();
	}

	/** The viewer opened on the bookmarked resource; the remote image is fetched from its URL again. */
	private static void assertReopens(Intent intent, int i) throws Exception {
		assertEquals(VIEWERS[i].getName(), intent.getComponent().getClassName());
		// A missing extra reads as 0, which no entry of RESOURCES equals, so a lost resource id
		// fails here.
		assertEquals(RESOURCES[i], intent.getLongExtra(ReaderActivity.INTENT_KEY_RESOURCE_ID, 0));
		if (VIEWERS[i] == ImageActivity.class) {
			ImageView view = (ImageView) downloaded(Robolectric.buildActivity(ImageActivity.class, intent).setup().get())
					.findViewById(R.id.activity_image_image_view);
			// Only ImageActivity is rebuilt here, to show its image is fetched again: resource
			// 15's bitmap must be 240 wide and resource 14's 230.
			assertEquals(RESOURCES[i] == 15 ? 240 : 230, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		}
	}
}

package com.welderel.selrino.android.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.TestEditions;
import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.shop.activity.SettingsActivity;
import com.welderel.selrino.android.shop.activity.TitleActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class BookmarksActivityTest {

	@Test
	public void kioskMenuShowsAGroupPerEditionWithTilesOfEachType() throws Exception {
		// download begins with TestEditions.install, so each test starts from a fresh login,
		// download manager and sync task.
		TestEditions.download("101", "102");
		// A null bookmark marks the whole page; the other calls pass resource id, path and
		// resource type, and the type is what the screen later hands back.
		TestEditions.bookmark(101, 2, null);
		TestEditions.bookmark(101, 1, new Bookmark(11, "articles/story.html", 2, 1));
		TestEditions.bookmark(101, 1, new Bookmark(12, "images/photo_a.png", 1, 1));
		TestEditions.bookmark(101, 3, new Bookmark(17, "media/clip.mp4", 4, 1));
		TestEditions.bookmark(101, 3, new Bookmark(18, "media/tone.mp3", 8, 1));
		TestEditions.bookmark(101, 4, new Bookmark(20, "widget_counter/index.html", 5, 1));
		TestEditions.bookmark(102, 2, new Bookmark(16, "articles/note.html", 3, 1));
		TitleActivity kiosk = Robolectric.buildActivity(TitleActivity.class).setup().get();
		TestEditions.clickMenuItem(kiosk.findViewById(R.id.title_activity_custom_menu), "Bookmarks");
		BookmarksActivity screen = Robolectric.buildActivity(BookmarksActivity.class,
				shadowOf(kiosk).getNextStartedActivity()).setup().get();
		ExpandableListView list = screen.findViewById(R.id.activity_bookmarks_editions);
		list.expandGroup(0);
		list.expandGroup(1);
		// Expanding both groups posts layout work, which has to run before children are read.
		idle(100);

		// Edition 101 has six bookmarks and 102 has one; 102's header is child 2 because 101's
		// grid sits at child 1.
		assertEquals("6 results", ((TextView) list.getChildAt(0).findViewById(R.id.activity_search_result_count)).getText());
		assertEquals("1 results", ((TextView) list.getChildAt(2).findViewById(R.id.activity_search_result_count)).getText());
		GridView grid = list.getChildAt(1).findViewById(R.id.activity_bookmarks_edition_item_grid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			// the web views of the tiles finish loading (Robolectric's never do by themselves)
			WebView web = grid.getChildAt(i).findViewById(R.id.activity_bookmarks_grid_item_bookmark_web_view);
			if (shadowOf(web).getWebViewClient() != null) {
				shadowOf(web).getWebViewClient().onPageFinished(web, null);
			}
		}
		// Lets the work posted by the finished page loads run so that every tile has drawn its
		// preview.
		idle(600);
		TestEditions.screenshot(screen, "bookmarks");
		// The icons follow the order in which the bookmarks were added, not page order: the page-2
		// bookmark comes first, then page 1's text and photo.
		int[] icons = { R.drawable.bookmark_item_type_page, R.drawable.bookmark_item_type_text, R.drawable.bookmark_item_type_photo,
				R.drawable.bookmark_item_type_movie, R.drawable.bookmark_item_type_audio, R.drawable.bookmark_item_type_widget };
		for (int i = 0; i < icons.length; i++) {
			ImageView tile = grid.getChildAt(i).findViewById(R.id.activity_bookmarks_grid_item_bookmark_overlay);
			Bitmap preview = ((BitmapDrawable) tile.getDrawable()).getBitmap();
			// Compares one pixel, 12,12 inside the type icon, with the preview at 11% of its width
			// and 62% of its height plus the same offset; for a 200-pixel preview, x is 22 + 12 =
			// 34.
			assertEquals("tile " + i, BitmapFactory.decodeResource(screen.getResources(), icons[i]).getPixel(12, 12),
					preview.getPixel((int) (preview.getWidth() * 0.11f) + 12, (int) (preview.getHeight() * 0.62f) + 12));
		}
	}

	@Test
	public void withoutBookmarksTheScreenShowsTheEmptyState() {
		// Nothing is installed or bookmarked here, so the edition list is gone and the empty
		// container shows.
		BookmarksActivity screen = Robolectric.buildActivity(BookmarksActivity.class).setup().get();

		assertEquals(View.VISIBLE, screen.findViewById(R.id.bookmarks_empty_container).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.activity_bookmarks_editions).getVisibility());
	}

	@Test
	public void tappingABookmarkOpensTheReaderOnItsPageAndReopensTheArticle() throws Exception {
		TestEditions.download("101");
		TestEditions.bookmark(101, 2, new Bookmark(16, "articles/note.html", 3, 1));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The settings screen's menu starts the Bookmarks screen the same way the kiosk's menu
		// does.
		TestEditions.clickMenuItem(settings.findViewById(R.id.settings_activity_custom_menu), "Bookmarks");
		BookmarksActivity screen = Robolectric.buildActivity(BookmarksActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		ExpandableListView list = screen.findViewById(R.id.activity_bookmarks_editions);

		// A 50 ms touch is a tap, well short of the long press that the delete test holds for 1000
		// ms.
		TestEditions.touch(((GridView) list.getChildAt(1).findViewById(R.id.activity_bookmarks_edition_item_grid)).getChildAt(0), 50);

		// Not started for a result, the screen finishes and starts the reader itself; the reader
		// opens on page 2 and at once starts ArticleActivity with the bookmarked article's HTML.
		assertTrue(screen.isFinishing());
		ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, shadowOf(screen).getNextStartedActivity())
				.setup().get();
		assertEquals(2, reader.getDocument().getCurrentPageNumber());
		Intent article = shadowOf(reader).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
		assertTrue(article.getStringExtra(ReaderActivity.INTENT_KEY_PARSED_HTML_DATA).contains("High tide at seven"));
	}

	@Test
	public void startedForAResultTheTappedBookmarkIsReturned() throws Exception {
		TestEditions.download("101");
		TestEditions.bookmark(101, 3, new Bookmark(17, "media/clip.mp4", 4, 1));
		ActivityController<BookmarksActivity> controller = Robolectric.buildActivity(BookmarksActivity.class);
		// The calling activity has to be set before setup so that the screen sees it was started
		// for a result; a tap then returns page, resource id and type instead of starting the
		// reader.
		shadowOf(controller.get()).setCallingActivity(new ComponentName(RuntimeEnvironment.getApplication(), ReaderActivity.class));
		BookmarksActivity screen = controller.setup().get();
		ExpandableListView list = screen.findViewById(R.id.activity_bookmarks_editions);

		TestEditions.touch(((GridView) list.getChildAt(1).findViewById(R.id.activity_bookmarks_edition_item_grid)).getChildAt(0), 50);

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(3, result.getIntExtra(BookmarksActivity.INTENT_RESULT_KEY_PAGE_NUMBER, 0));
		assertEquals(17, result.getLongExtra(BookmarksActivity.INTENT_RESULT_KEY_RESOURCE_ID, 0));
		assertEquals(4, result.getIntExtra(BookmarksActivity.INTENT_RESULT_KEY_RESOURCE_TYPE, 0));
		// Returning a result must not also start the reader.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void longPressAsksAndYesDeletesOnlyThatPageBookmark() throws Exception {
		TestEditions.download("101");
		TestEditions.bookmark(101, 2, null);
		TestEditions.bookmark(101, 3, null);
		BookmarksActivity screen = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
		ExpandableListView list = screen.findViewById(R.id.activity_bookmarks_editions);
		GridView grid = list.getChildAt(1).findViewById(R.id.activity_bookmarks_edition_item_grid);

		// Held for 1000 ms the touch becomes a long press, which opens a confirm dialog; its
		// positive button deletes the tapped bookmark.
		TestEditions.touch(grid.getChildAt(0), 1000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);

		assertFalse(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
		List<Bookmark> left = SelriNoApplication.getDatabaseAdapter().getBookmarks(101).get(0);
		assertEquals(1, left.size());
		// The first tile was the page-2 bookmark, so only page 3's is left, and the grid adapter
		// shrinks to one item.
		assertEquals(3, left.get(0).page_number);
		assertEquals(1, grid.getAdapter().getCount());

		// Deleting the last bookmark turns the open screen into its empty state rather than
		// finishing it.
		TestEditions.touch(grid.getChildAt(0), 1000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.bookmarks_empty_container).getVisibility());
	}

	/**
	 * Advances the main looper's clock by ms and runs what falls due, so that posted layout,
	 * clicks and dialogs settle between steps.
	 */
	static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}

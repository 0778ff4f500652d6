/*
 * Exercises SearchActivity under Robolectric from three entry points: the kiosk's default
 * searchable, the reader's search key, and the screen's own search field. Most tests first
 * download editions through TestEditions and build the activity, then type a query with type.
 * Before reading rows, they wait with await until the expandable list holds the expected number of
 * groups. Results are checked by their visible rows and by the intent or result that a tapped row
 * produces. type, await and idle are static and package-visible, so other tests in this package
 * can call them.
 */
package com.welderel.selrino.android.shop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.TestEditions;
import com.welderel.selrino.android.contentprovider.SearchSuggestionProvider;
import com.welderel.selrino.android.reader.activity.ArticleActivity;
import com.welderel.selrino.android.reader.activity.ReaderActivity;
import com.welderel.selrino.android.util.io.FileHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs on a 480x800 dp screen with native graphics, so bitmaps such as the thumbnail decode at
 * real sizes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class SearchActivityTest {

	@Test
	public void kioskSearchGroupsTheHitsPerPurchasedEditionAndATapOpensTheReaderOnThatPage() throws Exception {
		// Two editions are downloaded so the hits can be grouped per edition.
		TestEditions.download("101", "102");
		// the search dialog the kiosk asks for (onSearchRequested) sends its query to its default searchable
		ActivityInfo kiosk = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
				new ComponentName(RuntimeEnvironment.getApplication(), TitleActivity.class), PackageManager.GET_META_DATA);
		// Addressed as the search dialog would address it: to the class named by the kiosk's
		// default_searchable meta-data.
		Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Placeholder")
				.setClassName(RuntimeEnvironment.getApplication(), kiosk.metaData.getString("android.app.default_searchable"));
		SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, query).setup().get();
		ExpandableListView list = screen.getExpandableListView();
		// Two groups: one for each downloaded edition with a hit.
		await(list, 2);
		// Expanding group 0 puts its hit rows under its header, so child 1 is the first hit and
		// child 2 is the next group's header.
		list.expandGroup(0);
		idle(200);
		TestEditions.screenshot(screen, "search");

		assertEquals("Issue 1", ((TextView) list.getChildAt(0).findViewById(R.id.activity_search_result_emag_title)).getText().toString());
		assertEquals("1 results", ((TextView) list.getChildAt(0).findViewById(R.id.activity_search_result_count)).getText().toString());
		assertEquals("Issue 2", ((TextView) list.getChildAt(2).findViewById(R.id.activity_search_result_emag_title)).getText().toString());
		View row = list.getChildAt(1);
		Spanned snippet = (Spanned) ((TextView) row.findViewById(R.id.activity_search_article_item_text_view)).getText();
		BackgroundColorSpan[] highlight = snippet.getSpans(0, snippet.length(), BackgroundColorSpan.class);
		// Exactly one highlight, and it covers the matched word as it is written in the text.
		assertEquals(1, highlight.length);
		assertEquals("placeholder", snippet.subSequence(snippet.getSpanStart(highlight[0]), snippet.getSpanEnd(highlight[0])).toString());
		ImageView thumbnail = row.findViewById(R.id.activity_search_article_item_image_view);
		// The hit's thumbnail is 90 px wide.
		assertEquals(90, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

		TestEditions.touch(row, 50);
		Intent reader = shadowOf(screen).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
		// The reader is asked for page 1, the page the hit is on.
		assertEquals(1, reader.getIntExtra(SearchActivity.INTENT_KEY_PAGE_NUMBER, 0));
		assertEquals(FileHelper.getFullPath("content/101"), reader.getStringExtra("com.welderel.android.selrino.DOCUMENT_URI"));
		ReaderActivity opened = Robolectric.buildActivity(ReaderActivity.class, reader).setup().get();
		// Opened from a search hit, the reader goes straight on to the article screen carrying the
		// article's HTML.
		Intent article = shadowOf(opened).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
		assertTrue(article.getStringExtra(ReaderActivity.INTENT_KEY_PARSED_HTML_DATA).contains("harbour mouth"));

		// a second query typed into the screen's field replaces the groups
		type(screen, "railway");
		// One group is left, and it shows already expanded.
		await(list, 1);
		assertTrue(list.isGroupExpanded(0));
		assertEquals("Issue 2", ((TextView) list.getChildAt(0).findViewById(R.id.activity_search_result_emag_title)).getText().toString());
	}

	@Test
	public void theReadersSearchKeySearchesItsEditionAndReturnsTheTappedPage() throws Exception {
		TestEditions.download("101", "102");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
				.putExtra("com.welderel.android.selrino.DOCUMENT_URI", FileHelper.getFullPath("content/102"))
				.putExtra("com.welderel.android.selrino.DOCUMENT_ID", "102");
		ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, open).setup().get();
		// The search key in the reader starts SearchActivity for a result, limited to the open
		// edition's id.
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		ShadowActivity.IntentForResult search = shadowOf(reader).getNextStartedActivityForResult();
		assertEquals(102, search.intent.getLongExtra(SearchActivity.INTENT_KEY_EMAG_ID, 0));
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, search.intent);
		// The calling activity is set before setup, as the framework would do for an activity
		// started for a result.
		shadowOf(controller.get()).setCallingActivity(reader.getComponentName());
		SearchActivity screen = controller.setup().get();
		ExpandableListView list = screen.getExpandableListView();

		type(screen, "placeholder");
		await(list, 1);
		assertTrue(list.isGroupExpanded(0));
		assertEquals("Issue 2", ((TextView) list.getChildAt(0).findViewById(R.id.activity_search_result_emag_title)).getText().toString());
		TestEditions.touch(list.getChildAt(1), 50);

		// A tapped hit finishes the screen with RESULT_OK and the page number, instead of starting
		// a new reader.
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra(SearchActivity.INTENT_KEY_PAGE_NUMBER, 0));
	}

	@Test
	public void aQueryWithoutHitsShowsTheNoResultLabel() throws Exception {
		TestEditions.download("101");
		// Built with no intent, as a plain start of the search screen.
		SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();

		type(screen, "zeppelin");
		TestEditions.await(() -> screen.findViewById(R.id.no_search_result_label).getVisibility() == View.VISIBLE);
		// With no hits, the list is hidden and the label shows instead.
		assertEquals(View.GONE, screen.getExpandableListView().getVisibility());
	}

	@Test
	public void aQueryIsOfferedAgainAsASuggestion() throws Exception {
		SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
		type(screen, "lighthouse");

		Context app = RuntimeEnvironment.getApplication();
		SearchableInfo searchable = SearchableInfo.getActivityMetaData(app, app.getPackageManager().getActivityInfo(
				screen.getComponentName(), PackageManager.GET_META_DATA), 0);
		// The screen's searchable meta-data names the app's suggestion provider.
		assertEquals(SearchSuggestionProvider.AUTHORITY, searchable.getSuggestAuthority());
		SearchManager manager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
		// Queries the provider for the prefix "light" on each poll, closing the cursor each time;
		// done when the first row's text is the earlier query.
		TestEditions.await(() -> {
			try (Cursor suggestions = manager.getSuggestions(searchable, "light")) {
				return suggestions.moveToFirst() && "lighthouse".equals(suggestions.getString(
						suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			}
		});
	}

	/**
	 * Focuses the field, sets the text, then sends Enter down and up to the activity, which
	 * submits the query.
	 */
	static void type(Activity screen, String text) {
		EditText field = screen.findViewById(R.id.search_activity_edit_text_search);
		field.requestFocus();
		field.setText(text);
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/**
	 * Waits for an adapter with that group count, then idles 200 ms so posted layout and expansion
	 * work runs before rows are read.
	 */
	static void await(ExpandableListView list, int groups) throws Exception {
		TestEditions.await(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == groups);
		idle(200);
	}

	/**
	 * idleFor moves the main looper's clock forward and runs the messages that fall due within
	 * that time.
	 */
	static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}

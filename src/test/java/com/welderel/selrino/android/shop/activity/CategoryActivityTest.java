/*
 * Robolectric tests of the category picker and of categories in the internal database. Two tests
 * launch the app through TestEditions against the stub publisher server and follow the title
 * screen into the picker. One checks the three tiles, stores the picked category and sees the
 * title grid filtered to it; the other starts with the server down, sees the retry panel and
 * recovers after a retry. Two more tests build their state directly: a single stored category
 * makes the picker choose it and finish, and a version-2 database opened at version 9 keeps its
 * edition and bookmark and accepts a category row.
 */
package com.welderel.selrino.android.shop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.TestEditions;
import com.welderel.selrino.android.database.InternalDatabaseManager;
import com.welderel.selrino.android.database.entity.internal.Category;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.publisher.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

	@Before
	public void install() throws Exception {
		TestEditions.install();
	}

	@Test
	public void tilesShowTheCategoriesWithCoversAndATapStoresOneAndTheGridShowsItsEditions() throws Exception {
		ActivityController<? extends Activity> title = TestEditions.launch();
		TestEditions.await(() -> TestEditions.synced() && !SelriNoApplication.showSplash());
		TestEditions.pass(4000);
		// The wait ends once the sync is done and the splash is over. follow then gives the
		// controller of the picker, the screen the title started.
		ActivityController<? extends Activity> picker = TestEditions.follow(title);
		GridView tiles = (GridView) picker.get().findViewById(R.id.title_grid_view);
		// The categories in grid order, with All editions at position 0.
		String[] names = { "All editions", "Spring", "Autumn" };
		assertEquals(names.length, tiles.getCount());
		for (int i = 0; i < names.length; i++) {
			View tile = tiles.getAdapter().getView(i, null, tiles);
			assertEquals(names[i], ((TextView) tile.findViewById(R.id.category_grid_item_name)).getText().toString());
			// Each tile's progress view is INVISIBLE, not GONE, so it still keeps its place in the
			// tile's layout.
			assertEquals(View.INVISIBLE, tile.findViewById(R.id.category_grid_item_progress).getVisibility());
		}

		// Tapping position 1, Spring, must store category id 2 rather than the position, and
		// finish the picker at once.
		tiles.performItemClick(tiles.getChildAt(1), 1, 1);
		assertTrue(picker.get().isFinishing());
		assertEquals(2, TestEditions.prefs().getLong("selectedCategory", -1));
		TestEditions.back(title, picker);
		GridView grid = (GridView) title.get().findViewById(R.id.title_grid_view);
		assertNull(title.get().findViewById(R.id.splash_image));
		// After going back, the splash view is gone and the grid holds only Spring's two editions,
		// 102 before 101.
		assertEquals(2, grid.getCount());
		assertEquals("102", ((com.welderel.selrino.android.jsonentity.Edition) grid.getAdapter().getItem(0)).mId);
		assertEquals("101", ((com.welderel.selrino.android.jsonentity.Edition) grid.getAdapter().getItem(1)).mId);
	}

	@Test
	public void withTheServerDownThePickerShowsRetryWhichWorksOnceTheServerIsUp() throws Exception {
		// The server is set down before launch so the silent login fails during the splash.
		PublisherServer.setDown(true);
		ActivityController<? extends Activity> title = TestEditions.launch();
		// the silent login has failed while the splash showed
		TestEditions.await(() -> !SelriNoApplication.showSplash() && shadowOf(RuntimeEnvironment.getApplication())
				.getBroadcastIntents().stream().anyMatch(i -> i.getBooleanExtra("SHOW_NO_CONNECTION", false)));
		// The wait accepts any broadcast the application sent that carries SHOW_NO_CONNECTION as
		// true.
		TestEditions.pass(4000);
		Activity picker = TestEditions.follow(title).get();
		TestEditions.pass(1000);
		// With no categories fetched, the picker shows the no-connection container.
		assertEquals(View.VISIBLE, picker.findViewById(R.id.connection_not_available_container).getVisibility());

		PublisherServer.setDown(false);
		picker.findViewById(R.id.connection_not_available_button_retry).performClick();
		// The server comes back up before the retry tap. The wait ends only once the sync is done
		// and the container is GONE, and the grid then holds the same three tiles as in the online
		// test.
		TestEditions.await(() -> TestEditions.synced()
				&& picker.findViewById(R.id.connection_not_available_container).getVisibility() == View.GONE);
		assertEquals(3, ((GridView) picker.findViewById(R.id.title_grid_view)).getCount());
	}

	@Test
	public void aSingleCategoryIsPickedByItself() {
		Category only = new Category();
		only.id = 3;
		only.name = "Autumn";
		only.cover_url = "";
		SelriNoApplication.getDatabaseAdapter().upsertCategory(only);
		// Building the picker with category 3 stored must finish it on creation with RESULT_OK and
		// store id 3, with no tap.
		Activity picker = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(3, TestEditions.prefs().getLong("selectedCategory", -1));
	}

	@Test
	public void anUpdateFromAVersion2DatabaseKeepsItsEditionsAndBookmarksAndStoresCategories() {
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("v2.db"), null);
		old.execSQL("CREATE TABLE emag (id INTEGER PRIMARY KEY AUTOINCREMENT, original_id INTEGER NOT NULL, title_name VARCHAR(255) NOT NULL, "
				+ "purchased VARCHAR(10), purchase_url VARCHAR(255))");
		old.execSQL("CREATE TABLE bookmark (id INTEGER PRIMARY KEY AUTOINCREMENT, emag_id INTEGER NOT NULL, page_number INTEGER NOT NULL, "
				+ "article_id INTEGER, resource_id INTEGER, resource_type INTEGER, source_type INTEGER, content_path VARCHAR(255), ref_html VARCHAR(255) NOT NULL)");
		old.execSQL("INSERT INTO emag (original_id, title_name, purchased) VALUES (101, 'Issue 101', 'Yes')");
		old.execSQL("INSERT INTO bookmark (emag_id, page_number, resource_id, ref_html) VALUES (101, 3, 0, 'page 3')");
		// The tables use the old column layout, with one purchased edition 101 and one bookmark on
		// its page 3. setVersion(2) marks the file so that opening it with version 9 starts from
		// version 2.
		old.setVersion(2);
		old.close();

		SQLiteDatabase db = new InternalDatabaseManager(RuntimeEnvironment.getApplication(), "v2.db", 9).getWritableDatabase();
		// Both old rows must survive the move to version 9: the purchased emag and the page 3
		// bookmark of emag 101.
		assertEquals(1, InternalDatabaseManager.getPurchasedEmags(db).getCount());
		assertEquals(1, db.query("bookmark", null, "emag_id=101 AND page_number=3", null, null, null, null).getCount());
		Category autumn = new Category();
		autumn.id = 3;
		autumn.name = "Autumn";
		autumn.cover_url = "";
		autumn.weight = 2;
		// insertCategory returning 3 for a category with id 3 shows the category table exists
		// after the upgrade and keeps the given id.
		assertEquals(3, InternalDatabaseManager.insertCategory(db, autumn));
		db.close();
	}
}

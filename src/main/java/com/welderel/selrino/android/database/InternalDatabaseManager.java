/*
 * Keeps the app's internal SQLite database of emag issues, their bookmarks, categories, one POI
 * download record and special-interest items, and offers static helpers that read and write those
 * tables through a SQLiteDatabase the caller passes in. The instance side serves SQLiteOpenHelper:
 * onCreate builds the five tables and seeds one emag row with original_id 1, and onUpgrade moves
 * an older schema forward one version at a time up to DATABASE_VERSION. The static helpers share
 * no state beyond the tables; many catch and log exceptions and answer -1, false or null, while
 * some let exceptions escape to the caller. Emags are addressed by original_id, not their primary
 * key, bookmarks point at them through emag_id, and deleting an emag also removes its files under
 * downloads/ and content/. Methods that return a Cursor leave closing it to the caller.
 */
package com.welderel.selrino.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.database.entity.internal.Category;
import com.welderel.selrino.android.database.entity.internal.Emag;
import com.welderel.selrino.android.database.entity.internal.Poi;
import com.welderel.selrino.android.database.entity.internal.SpecialInterests;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InternalDatabaseManager extends SQLiteOpenHelper {

	private static final String LOG_TAG = "InternalDatabaseManager";

	/**
	 * File name SQLiteOpenHelper opens or creates in the app's database directory.
	 */
	private static final String DATABASE_NAME = "selrino_internal.db";

	/**
	 * Raising this needs a matching "if (oldVersion < N)" block at the end of onUpgrade and the
	 * same schema change in the create methods, so fresh installs and upgraded ones end with
	 * identical tables.
	 */
	private static final int DATABASE_VERSION = 9;

	/**
	 * Opens the standard internal database at the current schema version; the file is only opened
	 * or built on the first getReadableDatabase or getWritableDatabase call.
	 */
	public InternalDatabaseManager(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Same helper for a file name and schema version the caller picks; onCreate and onUpgrade
	 * still decide the tables, so a version below the file's stored one makes SQLiteOpenHelper
	 * call onDowngrade instead.
	 */
	public InternalDatabaseManager(Context ctx, String name, int version) {
		super(ctx, name, null, version);
	}

	/**
	 * Builds the emag table and then inserts the default emag row, so it must run inside onCreate
	 * with the database handle it is given.
	 */
	private void createEmagTable(SQLiteDatabase db) {
		StringBuilder creationQuery = new StringBuilder(1000);
		creationQuery.append("CREATE TABLE IF NOT EXISTS ").append('"').append("emag").append('"')
				.append(" (");

		creationQuery.append("id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		creationQuery.append("original_id").append(" INTEGER NOT NULL, ");
		creationQuery.append("uri").append(" VARCHAR(255), ");
		creationQuery.append("preview_uri").append(" VARCHAR(255), ");
		creationQuery.append("emag_root").append(" VARCHAR(255), ");
		creationQuery.append("title_name").append(" VARCHAR(255) NOT NULL, ");
		creationQuery.append("issue_name").append(" VARCHAR(255) NOT NULL, ");
		creationQuery.append("publisher_name").append(" VARCHAR(255) NOT NULL, ");
		creationQuery.append("release_date").append(" DATE NOT NULL, ");
		creationQuery.append("cover_url").append(" VARCHAR(255) NOT NULL, ");
		creationQuery.append("content_html").append(" VARCHAR(255), ");
		creationQuery.append("preview_html").append(" VARCHAR(255), ");
		creationQuery.append("last_opened_page_number").append(" INTEGER, ");
		creationQuery.append("price_value").append(" VARCHAR(16), ");
		creationQuery.append("price_currency").append(" VARCHAR(5), ");
		// New rows default to 0 here, while the helpers write "Yes" or "No"; the purchase queries
		// match only those two strings, so a row left at its default appears in neither list.
		creationQuery.append("purchased").append(" VARCHAR(10) DEFAULT 0 NOT NULL,");
		creationQuery.append("purchase_url").append(" VARCHAR(255), ");
		creationQuery.append("category_id").append(" INTEGER, ");
		creationQuery.append("version").append(" VARCHAR(8) ");

		creationQuery.append(");");

		db.execSQL(creationQuery.toString());

		// Seed row for a built-in issue whose files live under content/1/; it is written once, at
		// creation.
		Emag defaultEmag = new Emag();
		// original_id 1 is the value the listing and purchase queries exclude, so this row never
		// shows up in them.
		defaultEmag.original_id = 1;
		defaultEmag.uri = "";
		defaultEmag.previewUri = "";
		defaultEmag.emagRoot = FileHelper.getFullPath("content/1/");
		defaultEmag.titleName = "";
		defaultEmag.issueName = "";
		defaultEmag.publisherName = "publisher";
		// Seconds since the epoch as text, the same form release_date sorting in getAllEmags
		// relies on.
		defaultEmag.releaseDate = String.valueOf(System.currentTimeMillis() / 1000);
		defaultEmag.coverUrl = "";
		defaultEmag.contentHtml = "";
		defaultEmag.previewHtml = "";
		defaultEmag.lastOpenedPageNumber = 1;
		defaultEmag.price_value = 0;
		defaultEmag.price_currency = "EUR";
		defaultEmag.purchased = "Yes";
		defaultEmag.purchase_url = "";
		defaultEmag.category_id = 0;
		defaultEmag.version = "1.0";

		// Uses the db handed to onCreate; calling getWritableDatabase from here would re-enter the
		// helper while it is opening.
		insertEmag(db, defaultEmag);
	}

	/**
	 * Column list must stay identical to the temporary table built in the version 9 upgrade step,
	 * since that step gives upgraded installs this same definition.
	 */
	private void createBookmarkTable(SQLiteDatabase db) {
		StringBuilder creationQuery = new StringBuilder(1000);

		creationQuery.append("CREATE TABLE IF NOT EXISTS ").append('"').append("bookmark").append('"')
				.append(" (");
		creationQuery.append("id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		creationQuery.append("emag_id").append(" INTEGER NOT NULL, ");
		creationQuery.append("page_number").append(" INTEGER NOT NULL, ");
		creationQuery.append("article_id").append(" INTEGER, ");
		creationQuery.append("resource_id").append(" INTEGER, ");
		creationQuery.append("resource_type").append(" INTEGER, ");
		creationQuery.append("source_type").append(" INTEGER, ");
		creationQuery.append("content_path").append(" VARCHAR(255), ");
		creationQuery.append("ref_html").append(" VARCHAR(255) NOT NULL, ");
		creationQuery.append("thumbnail").append(" VARCHAR(255)");

		creationQuery.append(");");

		db.execSQL(creationQuery.toString());
	}

	/**
	 * The poi helpers treat this table as holding a single row: they update without a where clause
	 * and read only the first row.
	 */
	private void createPoiTable(SQLiteDatabase db) {
		StringBuilder creationQuery = new StringBuilder(1000);
		creationQuery.append("CREATE TABLE IF NOT EXISTS ").append('"').append("poi").append('"')
				.append(" (");

		creationQuery.append("id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		creationQuery.append("uri").append(" VARCHAR(255), ");
		creationQuery.append("timestamp").append(" INTEGER, ");
		creationQuery.append("status").append(" INTEGER ");
		creationQuery.append(");");

		db.execSQL(creationQuery.toString());
	}

	/**
	 * id is AUTOINCREMENT, but insertCategory supplies it explicitly, so category ids come from
	 * the caller's data.
	 */
	private void createCategoryTable(SQLiteDatabase db) {
		StringBuilder creationQuery = new StringBuilder(1000);
		creationQuery.append("CREATE TABLE IF NOT EXISTS ").append('"').append("category").append('"')
				.append(" (");

		creationQuery.append("id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		creationQuery.append("name").append(" VARCHAR(255) NOT NULL, ");
		creationQuery.append("cover_url").append(" VARCHAR(255) NOT NULL, ");
		creationQuery.append("weight").append(" INTEGER ");
		creationQuery.append(");");

		db.execSQL(creationQuery.toString());
	}

	/**
	 * internal_id is the local key; id is the external item id that upsertSpecialInterests uses to
	 * decide between update and insert.
	 */
	private void createSpecialInterestsTable(SQLiteDatabase db) {
		StringBuilder creationQuery = new StringBuilder();
		creationQuery.append("CREATE TABLE IF NOT EXISTS ").append('"').append("specialinterests")
				.append('"').append(" (");

		creationQuery.append("internal_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		creationQuery.append("id").append(" INTEGER NOT NULL, ");
		creationQuery.append("name").append(" VARCHAR(255) NOT NULL, ");
		creationQuery.append("icon_uri").append(" VARCHAR(255) NOT NULL, ");
		creationQuery.append("action").append(" INTEGER NOT NULL, ");
		creationQuery.append("uri").append(" VARCHAR(255) NOT NULL ");

		creationQuery.append(");");

		db.execSQL(creationQuery.toString());
	}

	/**
	 * Runs only when the database file does not exist yet; each create method uses IF NOT EXISTS,
	 * and only the emag step writes data.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createEmagTable(db);
		createBookmarkTable(db);
		createCategoryTable(db);
		createPoiTable(db);
		createSpecialInterestsTable(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	/**
	 * Each step runs when oldVersion is below its target and then bumps oldVersion, so the steps
	 * chain: from version 5 the steps for 6, 7, 8 and 9 run in turn, and from version 1 all of
	 * them do.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + "!");

		// The version 3 step creates the category table as it is now, weight included.
		final boolean categoryHasWeight = oldVersion < 3;

		// Existing rows get null in both new columns, so they hold no "Yes" or "No" until
		// setPurchasedEmag or unsetPurchasedEmag touches them.
		if (oldVersion < 2) {

			Log.w(LOG_TAG, "Upgrading from " + oldVersion);

			db.execSQL("ALTER TABLE emag ADD COLUMN purchased VARCHAR(10)");
			db.execSQL("ALTER TABLE emag ADD COLUMN purchase_url VARCHAR(255)");

			oldVersion++;
		}

		if (oldVersion < 3) {

			Log.w(LOG_TAG, "Upgrading from " + oldVersion);

			db.execSQL("ALTER TABLE emag ADD COLUMN category_id INTEGER");

			// Creates the category table with its weight column already present, which is why the
			// version 6 step skips its ALTER when this step ran.
			createCategoryTable(db);

			oldVersion++;
		}

		if (oldVersion < 4) {

			// Rows present before this step read back version "0.9"; rows inserted later get
			// whatever the caller passes.
			db.execSQL("ALTER TABLE emag ADD COLUMN version VARCHAR(8) DEFAULT '0.9'");

			oldVersion++;
		}

		if (oldVersion < 5) {

			createPoiTable(db);

			oldVersion++;
		}

		if (oldVersion < 6) {

			// Adding weight to a table that already has it would fail with a duplicate column
			// error, aborting the upgrade; example: from version 2 the category table is created
			// at step 3, categoryHasWeight is true and this ALTER is skipped, while from version 4
			// it runs.
			if (!categoryHasWeight) {
				db.execSQL("ALTER TABLE category ADD COLUMN weight INTEGER DEFAULT 0");
			}

			oldVersion++;
		}

		if (oldVersion < 7) {

			createSpecialInterestsTable(db);

			oldVersion++;
		}

		if (oldVersion < 8) {

			db.execSQL("ALTER TABLE bookmark ADD COLUMN thumbnail VARCHAR(255)");

			oldVersion++;
		}
		
		// Rebuilds bookmark through a temporary table so it ends up with exactly the definition
		// createBookmarkTable gives new installs, replacing the table altered at step 8.
		if (oldVersion < 9) {
			
			// The create, copy, drop and rename form one unit: if any throws, endTransaction runs
			// without setTransactionSuccessful, everything rolls back and the exception leaves
			// onUpgrade.
			db.beginTransaction();
			try {

				final String temporaryTableName = "bookmark_tmp";

				StringBuilder creationQuery = new StringBuilder();

				// 1. Create temporary table.

				creationQuery.append("CREATE TABLE ").append('"').append(temporaryTableName).append('"').append(" (");
				// Must match createBookmarkTable column for column; the INSERT below names the
				// same ten columns.
				creationQuery.append("id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
				creationQuery.append("emag_id").append(" INTEGER NOT NULL, ");
				creationQuery.append("page_number").append(" INTEGER NOT NULL, ");
				creationQuery.append("article_id").append(" INTEGER, ");
				creationQuery.append("resource_id").append(" INTEGER, ");
				creationQuery.append("resource_type").append(" INTEGER, ");
				creationQuery.append("source_type").append(" INTEGER, ");
				creationQuery.append("content_path").append(" VARCHAR(255), ");
				creationQuery.append("ref_html").append(" VARCHAR(255) NOT NULL, ");
				creationQuery.append("thumbnail").append(" VARCHAR(255)");
				creationQuery.append(");");

				db.execSQL(creationQuery.toString());

				// 2. Copy old table content to new table.

				creationQuery = new StringBuilder();

				// id is copied along with the rest, so every bookmark keeps its key and later
				// inserts continue from the highest copied id.
				creationQuery.append("INSERT INTO ").append(temporaryTableName);
				creationQuery.append("(");
				creationQuery.append("article_id").append(", ");
				creationQuery.append("content_path").append(", ");
				creationQuery.append("emag_id").append(", ");
				creationQuery.append("id").append(", ");
				creationQuery.append("page_number").append(", ");
				creationQuery.append("ref_html").append(", ");
				creationQuery.append("resource_id").append(", ");
				creationQuery.append("resource_type").append(", ");
				creationQuery.append("source_type").append(", ");
				creationQuery.append("thumbnail");
				creationQuery.append(")");
				creationQuery.append(" SELECT ");
				creationQuery.append("article_id").append(", ");
				creationQuery.append("content_path").append(", ");
				creationQuery.append("emag_id").append(", ");
				creationQuery.append("id").append(", ");
				creationQuery.append("page_number").append(", ");
				creationQuery.append("ref_html").append(", ");
				creationQuery.append("resource_id").append(", ");
				creationQuery.append("resource_type").append(", ");
				creationQuery.append("source_type").append(", ");
				creationQuery.append("thumbnail");
				creationQuery.append(" FROM ").append("bookmark");

				db.execSQL(creationQuery.toString());

				// 3. Drop old table.

				db.execSQL("DROP TABLE bookmark");

				// 4. Rename temporary table to old table.

				db.execSQL("ALTER TABLE " + temporaryTableName + " RENAME TO bookmark");

				// Marks the four steps for commit; endTransaction in finally then commits, or
				// rolls back if this line was never reached.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

	}

	/**
	 * Writes one emag row from every field except id; a failure such as null in a NOT NULL column
	 * like title_name is logged, not thrown, and -1 is returned on both paths, so the result says
	 * nothing about success.
	 */
	public static long insertEmag(SQLiteDatabase db, Emag newEmag) {

		try {
			// last_opened_page_number is written inline as an int, so the bind array follows the
			// column list with that column left out: 18 columns, 17 placeholders, 17 values.
			db.execSQL("INSERT INTO emag(purchase_url, last_opened_page_number, cover_url, original_id, "
					+ "price_currency, preview_uri, price_value, issue_name, uri, purchased, content_html, "
					+ "emag_root, publisher_name, release_date, preview_html, title_name, category_id, version)"
					+ "VALUES(?, " + newEmag.lastOpenedPageNumber + ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
					new String[] { newEmag.purchase_url, newEmag.coverUrl, String.valueOf(newEmag.original_id),
							newEmag.price_currency, newEmag.previewUri,
							String.valueOf(newEmag.price_value), newEmag.issueName, newEmag.uri, newEmag.purchased,
							newEmag.contentHtml, newEmag.emagRoot, newEmag.publisherName, newEmag.releaseDate,
							newEmag.previewHtml, newEmag.titleName, String.valueOf(newEmag.category_id), newEmag.version });
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Couldn't insert emag with original id of " + newEmag.original_id, ex);
		}

		return -1;
	}

	/**
	 * Returns every column of the emag with this original_id as an open cursor that the caller
	 * must close; errors are not caught here.
	 */
	public static Cursor getEmagCursor(SQLiteDatabase db, long originalId) {
		String selection = "original_id = " + originalId;
		// An empty column array makes the query select all columns, the same as passing null.
		String[] columns = {};

		return db.query("emag", columns, selection, null, null, null, null);
	}

	/**
	 * Reads the first emag row with this original_id into an Emag, or returns null when none
	 * exists or the read throws; the cursor is closed in every case.
	 */
	public static Emag getEmag(SQLiteDatabase db, long originalId) {
		Emag result = null;
		String selection = "original_id = " + originalId;
		String[] columns = {};
		Cursor showCursor = null;

		try {
			showCursor = db.query("emag", columns, selection, null, null, null, null);
			if (showCursor.moveToFirst()) {
				result = new Emag();
				// Emag.id receives original_id here, not the row's primary key, so ids from this
				// method match the original_id keys the other helpers take.
				result.id = showCursor.getInt(showCursor.getColumnIndex("original_id"));
				result.uri = showCursor.getString(showCursor.getColumnIndex("uri"));
				result.previewUri = showCursor.getString(showCursor.getColumnIndex("preview_uri"));
				result.titleName = showCursor.getString(showCursor.getColumnIndex("title_name"));
				result.issueName = showCursor.getString(showCursor.getColumnIndex("issue_name"));
				result.publisherName = showCursor.getString(showCursor.getColumnIndex("publisher_name"));
				result.releaseDate = showCursor.getString(showCursor.getColumnIndex("release_date"));
				result.coverUrl = showCursor.getString(showCursor.getColumnIndex("cover_url"));
				result.lastOpenedPageNumber = showCursor.getInt(showCursor
						.getColumnIndex("last_opened_page_number"));
				// price_value is declared as text; getInt converts it, so a stored "0" comes back
				// as 0.
				result.price_value = showCursor.getInt(showCursor.getColumnIndex("price_value"));
				result.price_currency = showCursor
						.getString(showCursor.getColumnIndex("price_currency"));
				result.purchased = showCursor.getString(showCursor.getColumnIndex("purchased"));
				result.purchase_url = showCursor.getString(showCursor.getColumnIndex("purchase_url"));
				result.contentHtml = showCursor.getString(showCursor.getColumnIndex("content_html"));
				result.previewHtml = showCursor.getString(showCursor.getColumnIndex("preview_html"));
				result.emagRoot = showCursor.getString(showCursor.getColumnIndex("emag_root"));
				result.category_id = showCursor.getInt(showCursor.getColumnIndex("category_id"));
				result.version = showCursor.getString(showCursor.getColumnIndex("version"));

			} else {
				result = null;
			}
		} catch (Exception ex) {
			result = null;
			Log.e(LOG_TAG, ex.toString(), ex);
		} finally {
			if (showCursor != null) {
				showCursor.close();
			}
		}

		return result;
	}

	/**
	 * Looks up one category by its id and returns null when it is missing or the read fails; the
	 * cursor is always closed.
	 */
	public static Category getCategory(SQLiteDatabase db, long categoryId) {

		Category result = null;
		final String selection = "id = " + categoryId;
		Cursor categoryCursor = null;

		try {
			categoryCursor = db.query("category", null, selection, null, null,
					null, null);
			if (categoryCursor.moveToFirst()) {
				result = new Category();
				result.id = categoryCursor.getInt(categoryCursor.getColumnIndex("id"));
				result.name = categoryCursor.getString(categoryCursor.getColumnIndex("name"));
				result.cover_url = categoryCursor.getString(categoryCursor.getColumnIndex("cover_url"));
				result.weight = categoryCursor.getInt(categoryCursor.getColumnIndex("weight"));
			} else {
				result = null;
			}
		} catch (Exception ex) {
			result = null;
			Log.e(LOG_TAG, ex.toString(), ex);
		} finally {
			if (categoryCursor != null) {
				categoryCursor.close();
			}
		}

		return result;
	}

	/**
	 * Overwrites every stored field of the emag whose original_id matches, except original_id
	 * itself; returns the number of rows changed, 0 when no such emag exists, or -1 if the update
	 * throws.
	 */
	public static long updateEmag(SQLiteDatabase db, Emag newEmag) {
		long result = -1L;
		try {

			ContentValues cv = new ContentValues();
			cv.put("title_name", newEmag.titleName);
			cv.put("uri", newEmag.uri);
			cv.put("preview_uri", newEmag.previewUri);
			cv.put("issue_name", newEmag.issueName);
			cv.put("publisher_name", newEmag.publisherName);
			cv.put("release_date", newEmag.releaseDate);
			cv.put("cover_url", newEmag.coverUrl);
			cv.put("last_opened_page_number", newEmag.lastOpenedPageNumber);
			cv.put("price_value", newEmag.price_value);
			cv.put("price_currency", newEmag.price_currency);
			cv.put("purchased", newEmag.purchased);
			cv.put("purchase_url", newEmag.purchase_url);
			cv.put("content_html", newEmag.contentHtml);
			cv.put("preview_html", newEmag.previewHtml);
			cv.put("emag_root", newEmag.emagRoot);
			cv.put("category_id", newEmag.category_id);
			cv.put("version", newEmag.version);

			result = db.update("emag", cv, "original_id=?",
					new String[] { String.valueOf(newEmag.original_id) });
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString(), ex);
		}

		return result;
	}

	/**
	 * True only if a row with this original_id exists; any query error is logged and reported as
	 * false.
	 */
	public static boolean emagExists(SQLiteDatabase db, long emagId) {
		boolean result = false;

		final String selection = "original_id = " + emagId;
		Cursor emagCursor = null;

		try {
			emagCursor = db.query("emag", new String[] { "id" }, selection,
					null, null, null, null);
			result = emagCursor.moveToFirst() ? true : false;
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString(), ex);
		} finally {
			if (emagCursor != null) {
				emagCursor.close();
			}
		}

		return result;
	}

	/**
	 * True only if a category with this id exists; query errors are reported as false.
	 */
	public static boolean categoryExists(SQLiteDatabase db, long catId) {
		boolean result = false;

		final String selection = "id = " + catId;
		Cursor categoryCursor = null;

		try {
			categoryCursor = db.query("category", new String[] { "id" }, selection,
					null, null, null, null);
			result = categoryCursor.moveToFirst() ? true : false;
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString(), ex);
		} finally {
			if (categoryCursor != null) {
				categoryCursor.close();
			}
		}

		return result;
	}

	/**
	 * All emags except the seeded original_id 1 row, newest release_date first; returns null if
	 * the query throws.
	 */
	public static Cursor getAllEmags(SQLiteDatabase db) {
		Cursor cursor = null;

		try {
			cursor = db.query("emag", null,
					"original_id != ?", new String[]{"1"},
					null, null, "release_date DESC");
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString(), ex);
		}

		return cursor;
	}

	/**
	 * As getAllEmags, further limited to one category_id; the category is passed as text and
	 * compared as a bound argument.
	 */
	public static Cursor getAllEmagsByCategory(SQLiteDatabase db, long category) {
		Cursor cursor = null;

		try {
			cursor = db.query("emag", null,
					"original_id != ? AND category_id = ?",
					new String[]{"1", String.valueOf(category)}, null, null, "release_date DESC");
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString(), ex);
		}

		return cursor;
	}

	/**
	 * Categories in storage order; getSortedCategories gives the display order.
	 */
	public static Cursor getAllCategories(SQLiteDatabase db) {
		Cursor cursor = null;

		try {
			cursor = db.query("category", null, null, null, null, null, null);
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString(), ex);
		}

		return cursor;
	}

	/**
	 * Lower weight comes first and equal weights fall back to id, so two categories with weight 0
	 * and ids 4 and 2 come out as 2, then 4.
	 */
	public static Cursor getSortedCategories(SQLiteDatabase db) {
		Cursor cursor = null;

		try {
			cursor = db.query("category", null, null, null, null, null,
					"weight ASC, id ASC");
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString(), ex);
		}

		return cursor;
	}

	/**
	 * 
	 * @param dbInternal
	 *            Database
	 * @param emagId
	 *            index
	 * @return primary key - page index - image id - image path
	 */
	public static HashMap<Integer, Object[]> getImagesForImageBoardByEmagId(SQLiteDatabase dbInternal,
			SQLiteDatabase dbEmag, long emagId) {
		// Keys are 0-based positions in the order the image cursor yields rows; each value is page
		// index, image id and file path. The result stays empty when no emag has this original_id.
		HashMap<Integer, Object[]> result = new HashMap<Integer, Object[]>();
		Cursor showCursor = dbInternal.query("emag", null,
				"original_id = ?", new String[] { emagId + "" }, null,
				null, null);

		int position = 0;
		if (showCursor != null && showCursor.moveToFirst()) {
			// The image rows come from dbEmag, the issue's own database; dbInternal only supplies
			// emag_root, so both must belong to the same issue.
			Cursor imagesCursor = MagazinDatabaseManager
					.getAllResourcesOfImageType(dbEmag);

			while (imagesCursor != null && imagesCursor.moveToNext()) {
				Object data[] = new Object[3];
				data[0] = imagesCursor.getInt(imagesCursor
						.getColumnIndex("page_index"));
				data[1] = imagesCursor
						.getInt(imagesCursor.getColumnIndex("id"));
				// A non-empty content column is a path relative to emag_root and is appended to it
				// directly.
				if (imagesCursor.getString(imagesCursor
						.getColumnIndex("content")) != null
						&& !imagesCursor
								.getString(
										imagesCursor
												.getColumnIndex("content"))
								.equals("")) {
					data[2] = showCursor
							.getString(showCursor
									.getColumnIndex("emag_root"))
							+ imagesCursor
									.getString(imagesCursor
											.getColumnIndex("content"));
				} else {
					// Without content the path is built from the image id: emag_root
					// ".../content/7/" and id 42 give ".../content/7/generated/42.png".
					data[2] = showCursor.getString(showCursor
							.getColumnIndex("emag_root"))
							+ "generated/"
							+ data[1]
							+ ".png";
				}

				result.put(position, data);
				position++;
			}

			if (imagesCursor != null) {
				imagesCursor.close();
			}
		}

		if (showCursor != null) {
			showCursor.close();
		}

		return result;
	}

	/**
	 * Returns the stored page of the emag with this original_id, or -1 when there is no such emag
	 * or the query fails.
	 */
	public static int getLastOpenedPage(SQLiteDatabase db, long id) {

		int result = -1;
		String selection = "original_id = " + id;
		String[] columns = { "last_opened_page_number" };
		Cursor cursor = null;

		try {
			cursor = db.query("emag", columns, selection, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getInt(cursor.getColumnIndex("last_opened_page_number"));
			}

		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString(), ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Returns the number of rows updated, 0 when no emag has this original_id, or -1 if the update
	 * throws.
	 */
	public static int setLastOpenedPage(SQLiteDatabase db, long id, int page) {
		int result = -1;

		try {

			ContentValues cv = new ContentValues();
			cv.put("last_opened_page_number", page);

			result = db.update("emag", cv, "original_id=?", new String[] { String
					.valueOf(id) });

		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString(), ex);
		}

		return result;
	}

	/**
	 * Deletes every emag, including the seeded original_id 1 row, and every bookmark, but leaves
	 * categories, poi and special interests alone; onCreate does not run again, so the seed row is
	 * not restored. Returns -1 on every path.
	 */
	public static int resetAllEmags(SQLiteDatabase db) {

		try {
			db.delete("emag", null, null);
			db.delete("bookmark", null, null);

		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString(), ex);
		}

		return -1;
	}

	/**
	 * Removes the emag row, its bookmarks, then its files; nothing is caught, so a database error
	 * stops before the files are touched.
	 */
	public static void deleteCompleteEmag(SQLiteDatabase db, long id) {

		db.delete("emag", "original_id=?", new String[] { String.valueOf(id) });
		db.delete("bookmark", "emag_id=?", new String[] { String.valueOf(id) });

		// The original id doubles as the file name, matching the content/<id>/ layout of emag_root
		// seen for the seeded row.
		deleteEmagResources(String.valueOf(id));

	}

	/**
	 * Deletes downloads/<name>.png and the whole content/<name> directory; both paths are resolved
	 * through FileHelper.getFullPath.
	 */
	private static void deleteEmagResources(String name) {

		FileHelper.deleteFile(FileHelper.getFullPath("downloads/" + name + ".png"));
		final File emagContentRootDirectory = new File(FileHelper.getFullPath("content/" + name));
		FileHelper.deleteDirectory(emagContentRootDirectory);
	}

	/**
	 * "Yes" is the exact value getPurchasedEmags matches; errors are logged only.
	 */
	public static void setPurchasedEmag(SQLiteDatabase db, long id) {

		try {

			ContentValues cv = new ContentValues();
			cv.put("purchased", "Yes");

			db.update("emag", cv, "original_id=?", new String[] { String
					.valueOf(id) });

		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString(), ex);
		}
	}

	/**
	 * "No" is the exact value getNonPurchasedEmags matches; errors are logged only.
	 */
	public static void unsetPurchasedEmag(SQLiteDatabase db, long id) {

		try {

			ContentValues cv = new ContentValues();
			cv.put("purchased", "No");

			db.update("emag", cv, "original_id=?", new String[] { String
					.valueOf(id) });

		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString(), ex);
		}
	}

	/**
	 * Stores a new bookmark and returns its row id, or -1 when the insert fails;
	 * SQLiteDatabase.insert itself returns -1 on a constraint error such as a null ref_html.
	 */
	public static long insertBookmark(SQLiteDatabase db, Bookmark bookmark) {

		long result = -1L;

		try {

			Log.d("DEBUG", "::insertBookmark:: " + bookmark.toString());

			ContentValues cv = new ContentValues();
			cv.put("emag_id", bookmark.emag_id);
			cv.put("page_number", bookmark.page_number);
			cv.put("article_id", bookmark.article_id);
			cv.put("ref_html", bookmark.ref_html);
			cv.put("resource_id", bookmark.resource_id);
			cv.put("resource_type", bookmark.resource_type);
			cv.put("source_type", bookmark.source_type);
			cv.put("content_path", bookmark.content_path);
			// The entity field thumbnail_path maps to the thumbnail column.
			cv.put("thumbnail", bookmark.thumbnail_path);

			result = db.insert("bookmark", null, cv);

		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString(), ex);
		}

		return result;
	}
	
	/**
	 * Changes only the thumbnail of the bookmark with this id; returns rows updated, or -1 on
	 * failure.
	 */
	public static long updateBookmark(SQLiteDatabase db, Bookmark bookmark) {

		long result = -1L;

		try {


			ContentValues cv = new ContentValues();
			cv.put("thumbnail", bookmark.thumbnail_path);

			result = db.update("bookmark", cv,  "id=?", new String[]{String.valueOf(bookmark.id)});

		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString(), ex);
		}

		return result;
	}

	/**
	 * Returns bookmarks grouped into one list per run of equal emag_id, skipping bookmarks whose
	 * emag is not downloaded; example: rows for emags 3, 3, 5 give [[3, 3], [5]]. Returns null if
	 * the query fails and a possibly shorter list if reading fails midway.
	 */
	public static ArrayList<List<Bookmark>> getBookmarks(SQLiteDatabase db, long emagId) {
		ArrayList<List<Bookmark>> result = null;
		Cursor bookmarkCursor = null;
		try {
			// -1 means every emag; otherwise only this emag's bookmarks, sorted by page.
			if(emagId != -1){
				bookmarkCursor = db.query("bookmark", null,
						"emag_id = ?", new String[]{String.valueOf(emagId)},
						null, null, "page_number");
			}
			else {
				// Sorting by emag_id keeps each emag's bookmarks adjacent, which the run-based
				// grouping below needs to produce one list per emag; within an emag the order is
				// not fixed.
				bookmarkCursor = db.query("bookmark", null,
						null, null,
						null, null, "emag_id");
			}
			// Created after the query so an empty table gives an empty list, not null.
			result = new ArrayList<List<Bookmark>>();

			List<Bookmark> l = new ArrayList<Bookmark>();

			while (bookmarkCursor.moveToNext()) {
				Bookmark bookmark = new Bookmark();
				bookmark.id = bookmarkCursor.getLong(bookmarkCursor.getColumnIndex("id"));
				bookmark.emag_id = bookmarkCursor.getLong(bookmarkCursor.getColumnIndex("emag_id"));
				bookmark.page_number = bookmarkCursor.getInt(bookmarkCursor.getColumnIndex("page_number"));
				bookmark.article_id = bookmarkCursor.getLong(bookmarkCursor.getColumnIndex("article_id"));
				bookmark.ref_html = bookmarkCursor.getString(bookmarkCursor.getColumnIndex("ref_html"));
				bookmark.resource_id = bookmarkCursor.getLong(bookmarkCursor.getColumnIndex("resource_id"));
				bookmark.resource_type = bookmarkCursor.getInt(bookmarkCursor.getColumnIndex("resource_type"));
				bookmark.source_type = bookmarkCursor.getInt(bookmarkCursor.getColumnIndex("source_type"));
				bookmark.content_path = bookmarkCursor.getString(bookmarkCursor.getColumnIndex("content_path"));
				bookmark.thumbnail_path = bookmarkCursor
						.getString(bookmarkCursor.getColumnIndex("thumbnail"));
				
				// Bookmarks of emags that are not downloaded are dropped without starting or
				// closing a group.
				if (FileHelper.isEmagDownloaded(bookmark.emag_id)) {

					// check if this is the first item
					if (l.size() > 0) {

						// if not the first item check if this item has the same emagId as the previous one
						if (bookmark.emag_id == l.get(0).emag_id) {

							// if it has the same add it in the same list
							l.add(bookmark);

						}
						else {

							// if it hasn't the same emagId add the old list in the result list
							result.add(l);													

							// create new list and add the current bookmark in it
							l = new ArrayList<Bookmark>();
							l.add(bookmark);
						}
					}

					// if this is the first item
					else {

						l.add(bookmark);
					}
				}			

			}

			// append last item

			if (l.size() > 0) {

				// The loop only adds a list when the next emag begins, so the last group is added
				// here; with no kept bookmarks nothing is added.
				result.add(l);
			}

		} catch (Exception ex) {
			Log.e(LOG_TAG, "::getAllBookmarks", ex);
		} finally {

			if (bookmarkCursor != null) {
				bookmarkCursor.close();
			}
		}

		return result;
	}

	/**
	 * Deletes each matching bookmark's thumbnail file, when FileHelper.exists reports 1 for its
	 * path, before deleting the rows; returns rows deleted, or -1 on failure.
	 */
	public static long deleteResourceBookmark(SQLiteDatabase db, long emagId, long resourceId) {

		long result = -1l;

		try {
			Cursor bookmark = db.query("bookmark", new String[]{"thumbnail"},
					"emag_id=? AND resource_id=?",
					new String[]{String.valueOf(emagId), String.valueOf(resourceId)}, null, null, null);
			while (bookmark.moveToNext()) {
				if (FileHelper.exists(bookmark.getString(bookmark.getColumnIndex("thumbnail"))) == 1){
					File file = new File(bookmark.getString(bookmark.getColumnIndex("thumbnail")));
					file.delete();
				}
			}
			bookmark.close();
			result = db.delete("bookmark",
					"emag_id=? AND resource_id=?",
					new String[] { String.valueOf(emagId), String.valueOf(resourceId) });

		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString(), ex);
		}
		return result;
	}

	public static long deletePageBookmark(SQLiteDatabase db, long emagId, int pagenumber) {

		long result = -1;
		try {
			// resource_id 0 marks a page bookmark as opposed to a resource bookmark;
			// isPageBookmarked uses the same test.
			Cursor bookmark = db.query("bookmark", new String[]{"thumbnail"},
					"emag_id=? AND page_number=? AND resource_id=0",
					new String[]{String.valueOf(emagId), String.valueOf(pagenumber)}, null, null, null);
			while (bookmark.moveToNext()) {
				if (FileHelper.exists(bookmark.getString(bookmark.getColumnIndex("thumbnail"))) == 1){
					File file = new File(bookmark.getString(bookmark.getColumnIndex("thumbnail")));
					file.delete();
				}
			}
			bookmark.close();
			result = db.delete("bookmark",
					"emag_id=? AND page_number=? AND resource_id=0",
					new String[] { String.valueOf(emagId), String.valueOf(pagenumber) });

		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString(), ex);
		}
		return result;
	}

	/**
	 * True if any bookmark of this emag points at this resource, whatever its page.
	 */
	public static boolean isResourceBookmarked(SQLiteDatabase db, long emagId, long resourceId) {
		boolean result = false;
		String selection = "emag_id = " + emagId + " AND resource_id"
				+ "=" + resourceId;
		Cursor bookmarkCursor = null;

		try {
			bookmarkCursor = db.query("bookmark", new String[] { "id" }, selection, null,
					null, null, null);
			if (bookmarkCursor.moveToFirst()) {
				result = true;
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString(), ex);
		} finally {
			if (bookmarkCursor != null) {
				bookmarkCursor.close();
			}
		}

		return result;
	}

	/**
	 * True only for a page bookmark (resource_id 0) on this page of this emag.
	 */
	public static boolean isPageBookmarked(SQLiteDatabase db, long emagId, int page_number) {
		boolean result = false;
		String selection = "emag_id = " + emagId + " AND page_number"
				+ "=" + page_number + " AND resource_id=0";
		Cursor bookmarkCursor = null;

		try {
			bookmarkCursor = db
					.query("bookmark", new String[] { "id" }, selection, null, null,
							null, null);
			if (bookmarkCursor.moveToFirst()) {
				result = true;
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString(), ex);
		} finally {
			if (bookmarkCursor != null) {
				bookmarkCursor.close();
			}
		}

		return result;
	}

	/**
	 * Purchased emags without the seeded original_id 1 row; rows holding null in purchased are not
	 * matched. Returns null if the query throws.
	 */
	public static Cursor getPurchasedEmags(SQLiteDatabase db) {

		Cursor result = null;
		String selection = "purchased= ? AND original_id != ?";
		String[] selectionArgs = { "Yes", "1" };

		try {
			result = db.query("emag", null, selection, selectionArgs, null, null, null);
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString() + " @ getPurchasedEmags()", ex);
		}

		return result;
	}

	/**
	 * Counterpart of getPurchasedEmags for "No"; the extra trailing null is the query limit.
	 */
	public static Cursor getNonPurchasedEmags(SQLiteDatabase db) {

		Cursor result = null;
		String selection = "purchased= ? AND original_id != ?";
		String[] selectionArgs = { "No", "1" };

		try {
			result = db.query("emag", null, selection, selectionArgs, null, null, null, null);
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString() + " @ getNonPurchasedEmags()", ex);
		}

		return result;
	}

	/**
	 * The caller's id is stored as the key, so inserting an id that already exists fails and
	 * returns -1 instead of a row id.
	 */
	public static long insertCategory(SQLiteDatabase db, Category category) {

		long result = -1L;

		try {

			ContentValues cv = new ContentValues();
			cv.put("id", category.id);
			cv.put("name", category.name);
			cv.put("cover_url", category.cover_url);
			cv.put("weight", category.weight);

			result = db.insert("category", null, cv);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Couldn't insert category with original id of " + category.id, ex);
		}

		return result;
	}

	/**
	 * Rewrites name, cover_url and weight of the category with this id; id is written back
	 * unchanged. Returns rows changed, or -1 on failure.
	 */
	public static long updateCategory(SQLiteDatabase db, Category category) {
		long result = -1L;

		try {

			ContentValues cv = new ContentValues();
			cv.put("id", category.id);
			cv.put("name", category.name);
			cv.put("cover_url", category.cover_url);
			cv.put("weight", category.weight);

			result = db.update("category", cv, "id=?",
					new String[]{String.valueOf(category.id)});
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString(), ex);
		}

		return result;
	}

	/**
	 * True when at least one row was removed; emags keep their category_id, and database errors
	 * are not caught here.
	 */
	public static boolean deleteCategoryById(SQLiteDatabase db, int catId) {
		final String whereClause = "id = ?";
		return db.delete("category", whereClause, new String[] { String.valueOf(catId) }) != 0;
	}

	/**
	 * Keeps the poi table at one row: an existing row is overwritten, otherwise one is inserted.
	 * Either way status goes back to Poi.NOT_DOWNLOADED, so each new uri and timestamp must be
	 * downloaded again.
	 */
	public static void upsertPoi(SQLiteDatabase db, Poi poi){
		 final Cursor c = db.query("poi", null, null, null, null, null, null);
		 if(c!=null && c.getCount() > 0){
			 ContentValues cv = new ContentValues();
			 cv.put("uri", poi.mUri);
			 cv.put("timestamp", poi.mTimestamp);
			 cv.put("status", Poi.NOT_DOWNLOADED);
			 // No where clause, so every row in the table is updated.
			 db.update("poi", cv, null, null);
		 }
		 else{
			 ContentValues cv = new ContentValues();
			 cv.put("uri", poi.mUri);
			 cv.put("timestamp", poi.mTimestamp);
			 cv.put("status", Poi.NOT_DOWNLOADED);
			 db.insert("poi", null, cv);
		 }
		 if(c!=null){
			 c.close();
		 }
	}
	
	/**
	 * Timestamp of the first poi row, or 0 when the table is empty.
	 */
	public static long getPoiTimestamp(SQLiteDatabase db){
		long result;
		
		final Cursor c = db.query("poi", null, null, null, null, null, null);
		if(c != null && c.moveToFirst()){
			result = c.getLong(c.getColumnIndex("timestamp"));
			c.close();
		}
		else{
			result = 0;
		}
		
		return result;
	}
	
	/**
	 * Reads the first poi row into a Poi, or returns null when the table is empty.
	 */
	public static Poi getPoi(SQLiteDatabase db){
		Poi poi;
		
		final Cursor c = db.query("poi", null, null, null, null, null, null);
		if(c != null && c.moveToFirst()){
			poi = new Poi();
			poi.mId = c.getInt(c.getColumnIndex("id"));
			poi.mTimestamp = c.getLong(c.getColumnIndex("timestamp"));
			poi.mStatus = c.getInt(c.getColumnIndex("status"));
			poi.mUri = c.getString(c.getColumnIndex("uri"));
			c.close();
		}
		else{
			poi = null;
			if(c!=null){
				c.close();
			}
		}
		
		return poi;
	}
	
	/**
	 * Sets the status of every poi row; with an empty table nothing changes.
	 */
	public static void updatePoiStatus(SQLiteDatabase db, int status){
		final ContentValues cv = new ContentValues();
		cv.put("status", status);
		
		db.update("poi", cv, null, null);
	}
	
	/**
	 * Matches on the external id: an existing row is updated and the number of changed rows
	 * (usually 1) is returned, otherwise a new row is inserted and its internal_id is returned. -1
	 * means the write failed.
	 */
	public static long upsertSpecialInterests(SQLiteDatabase db, SpecialInterests item) {

		long result = -1L;

		try {

			final ContentValues cv = new ContentValues();
			cv.put("id", item.mId);
			cv.put("name", item.mName);
			cv.put("icon_uri", item.mIconUri);
			cv.put("action", item.mAction);
			cv.put("uri", item.mUri);

			// The same selection serves the existence check and the update, so both target the
			// same rows.
			final String upsertCheckSelection = "id = "
					+ String.valueOf(item.mId);
			Cursor c = db.query("specialinterests", null, upsertCheckSelection, null, null,
					null, null);
			if (c != null && c.moveToFirst()) {
				result = db.update("specialinterests", cv, upsertCheckSelection, null);
			}
			else {
				result = db.insert("specialinterests", null, cv);
			}
			c.close();
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Couldn't insert special interests item with original id of " + item.mId, ex);
		}

		return result;

	}

	/**
	 * Every special-interest item in storage order; returns null if the query fails, an empty list
	 * if the table is empty.
	 */
	public static ArrayList<SpecialInterests> getAllSpecialInterests(SQLiteDatabase db) {
		ArrayList<SpecialInterests> result = null;
		Cursor cursor = null;
		try {

			cursor = db.query("specialinterests", new String[] {}, null, null, null, null,
					null);
			result = new ArrayList<SpecialInterests>();
			while (cursor.moveToNext()) {
				SpecialInterests currentItem = new SpecialInterests();
				currentItem.mId = cursor.getLong(cursor.getColumnIndex("id"));
				currentItem.mName = cursor.getString(cursor.getColumnIndex("name"));
				currentItem.mIconUri = cursor.getString(cursor
						.getColumnIndex("icon_uri"));
				currentItem.mAction = cursor.getInt(cursor.getColumnIndex("action"));
				currentItem.mUri = cursor.getString(cursor.getColumnIndex("uri"));
				
				result.add(currentItem);
			}

		} catch (Exception ex) {
			Log.e(LOG_TAG, "::getAllBookmarks", ex);
		} finally {

			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

}

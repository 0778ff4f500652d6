/*
 * Keeps one SQLiteOpenHelper and one SQLiteDatabase per slot (internal, emag, POI) and forwards
 * each call to the static methods of InternalDatabaseManager, MagazinDatabaseManager or
 * PoiDatabaseManager with the matching slot's database. The constructor opens only the internal
 * database, for writing; the emag and POI slots stay null until open is called with their type and
 * the path of an existing file, and close empties a slot again. Most methods pass the slot as they
 * find it, so the needed order is open, then queries, then close. A few methods take the database
 * as a parameter instead, which lets callers query a database from open(DATABASE_TMP, ...) that is
 * kept in no slot.
 */
package com.welderel.selrino.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Point;
import android.location.Location;
import android.util.Pair;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.database.entity.PoiCategory;
import com.welderel.selrino.android.database.entity.Property;
import com.welderel.selrino.android.database.entity.ViewHotzone;
import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.database.entity.internal.Category;
import com.welderel.selrino.android.database.entity.internal.Emag;
import com.welderel.selrino.android.database.entity.internal.Poi;
import com.welderel.selrino.android.database.entity.internal.SpecialInterests;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DatabaseAdapter {
	/*
	 * Use those indexes to address the two arrays holding the SQLiteOpenHelper
	 * and the SQLite database instance for the internal database
	 * (index: DATABASE_INTERNAL) and the emag database (index:
	 * DATABASE_EMAG).
	 */
	public static final int DATABASE_INTERNAL = 0;
	public static final int DATABASE_EMAG = 1;
	/**
	 * DATABASE_POI indexes the third slot; DATABASE_TMP is handled only inside open, which never
	 * stores its database or helper in the arrays.
	 */
	public static final int DATABASE_POI = 2;
	public static final int DATABASE_TMP = 3;

	/**
	 * Sorting codes that getSortedProperties passes unchanged to PoiDatabaseManager; only the
	 * values are defined here.
	 */
	public static final int PROPERTIES_SORTING_ABC = 0;
	public static final int PROPERTIES_SORTING_DISTANCE = 1;
	public static final int PROPERTIES_SORTING_RATING = 2;

	/**
	 * Slot i holds the helper that produced mDatabases[i]; open replaces both together and close
	 * clears both together.
	 */
	private final SQLiteOpenHelper[] mDatabaseManager;
	private final SQLiteDatabase[] mDatabases;

	public DatabaseAdapter() {
		// Three slots, indexes 0 to 2, one per stored database type.
		mDatabaseManager = new SQLiteOpenHelper[3];
		mDatabases = new SQLiteDatabase[3];

		// The internal database is opened eagerly and writable, so internal-database calls work
		// right after construction without calling open.
		Context context = SelriNoApplication.getApplicationInstance();
		mDatabaseManager[DATABASE_INTERNAL] = new InternalDatabaseManager(
				context);
		mDatabases[DATABASE_INTERNAL] = mDatabaseManager[DATABASE_INTERNAL]
				.getWritableDatabase();
	}

	/**
	 * Throws IllegalStateException for a null slot (never opened, or cleared by close) or a closed
	 * database; upsertEmag and upsertCategory call it before touching the internal slot.
	 */
	public void checkDbState(SQLiteDatabase database) {
		if (database == null || !database.isOpen()) {
			throw new IllegalStateException("The database has not been opened");
		}
	}

	/**
	 * Acts only when the slot holds an open database: it closes the database, then its helper, and
	 * nulls both so a later open starts fresh. A helper whose database is already closed is left
	 * in place.
	 */
	public void close(int type) {
		if (mDatabases[type] != null && mDatabases[type].isOpen()) {
			mDatabases[type].close();
			mDatabases[type] = null;
			if (mDatabaseManager[type] != null) {
				mDatabaseManager[type].close();
				mDatabaseManager[type] = null;
			}
		}
	}

	/**
	 * Null-tolerant check: a slot that was never opened or was cleared by close reports false
	 * instead of throwing.
	 */
	public boolean isOpen(SQLiteDatabase database) {
		if (database == null)
			return false;
		return database.isOpen();
	}

	/**
	 * Returns null when no file exists at databasePath or the type is unknown, and in that case
	 * leaves every slot untouched.
	 */
	public SQLiteDatabase open(int type, String databasePath) {
		SQLiteDatabase database = null;
		// If database exists, open it
		if (new File(databasePath).exists()) {
			switch (type) {
			case DATABASE_INTERNAL:
				// The previous helper is closed before it is replaced, so reopening a slot does
				// not leave the old connection open.
				if (mDatabaseManager[type] != null) {
					mDatabaseManager[type].close();
				}
				// The internal helper is built from the context alone, so databasePath only serves
				// the existence check in this case.
				mDatabaseManager[type] = new InternalDatabaseManager(
						SelriNoApplication.getApplicationInstance());
				mDatabases[type] = mDatabaseManager[type]
						.getWritableDatabase();
				database = mDatabases[type];
				break;
			case DATABASE_EMAG:
				if (mDatabaseManager[type] != null) {
					mDatabaseManager[type].close();
				}
				// The emag helper opens the file at databasePath with version 1 and the database
				// is requested through getReadableDatabase.
				mDatabaseManager[type] = new MagazinDatabaseManager(
						SelriNoApplication.getApplicationInstance(),
						databasePath, 1);
				mDatabases[type] = mDatabaseManager[type].getReadableDatabase();
				database = mDatabases[type];
				break;
			case DATABASE_POI:
				if (mDatabaseManager[type] != null) {
					mDatabaseManager[type].close();
				}

				// Same as the emag case, but with the POI helper and the POI slot.
				mDatabaseManager[type] = new PoiDatabaseManager(
						SelriNoApplication.getApplicationInstance(),
						databasePath, 1);
				mDatabases[type] = mDatabaseManager[type].getReadableDatabase();
				database = mDatabases[type];
				break;
			case DATABASE_TMP:
				// The temporary database comes from a fresh emag helper that is not kept, so it
				// lives in no slot and only the caller can close the returned database.
				database = new MagazinDatabaseManager(SelriNoApplication
						.getApplicationInstance(), databasePath, 1)
						.getReadableDatabase();
				break;
			default:
				database = null;
			}
		}
		return database;
	}

	// =========================================================================
	// Internal Database Management Methods
	// =========================================================================

	// Emag-related methods
	public long upsertEmag(Emag emag) {
		// Fails fast if the internal database is not open, before the existence test runs.
		checkDbState(mDatabases[DATABASE_INTERNAL]);
		// Existence is tested by original_id, so an emag already stored under that id is updated
		// rather than inserted a second time; the result is whatever the chosen update or insert
		// call returns.
		if (InternalDatabaseManager.emagExists(
				mDatabases[DATABASE_INTERNAL], emag.original_id)) {
			return InternalDatabaseManager.updateEmag(
					mDatabases[DATABASE_INTERNAL], emag);
		} else {
			return InternalDatabaseManager.insertEmag(
					mDatabases[DATABASE_INTERNAL], emag);
		}
	}

	// Category-related methods
	public long upsertCategory(Category category) {
		checkDbState(mDatabases[DATABASE_INTERNAL]);
		// Same upsert pattern as upsertEmag, keyed on the category id.
		if (InternalDatabaseManager.categoryExists(
				mDatabases[DATABASE_INTERNAL], category.id)) {
			return InternalDatabaseManager.updateCategory(
					mDatabases[DATABASE_INTERNAL], category);
		} else {
			return InternalDatabaseManager.insertCategory(
					mDatabases[DATABASE_INTERNAL], category);
		}
	}

	public Cursor getAllEmags() {
		return InternalDatabaseManager
				.getAllEmags(mDatabases[DATABASE_INTERNAL]);
	}

	public Cursor getAllEmagsByCategory(long categoryId) {
		return InternalDatabaseManager.getAllEmagsByCategory(
				mDatabases[DATABASE_INTERNAL], categoryId);
	}

	public Cursor getAllCategories() {
		return InternalDatabaseManager
				.getAllCategories(mDatabases[DATABASE_INTERNAL]);
	}

	public Cursor getSortedCategories() {
		return InternalDatabaseManager.getSortedCategories(mDatabases[DATABASE_INTERNAL]);
	}
	
	public Emag getEmag(long emagId) {
		return InternalDatabaseManager.getEmag(
				mDatabases[DATABASE_INTERNAL], emagId);
	}
	
	public Category getCategory(long categoryId) {
		return InternalDatabaseManager.getCategory(
				mDatabases[DATABASE_INTERNAL], categoryId);
	}
	public Cursor getEmagCursor(long emagId) {
		return InternalDatabaseManager.getEmagCursor(
				mDatabases[DATABASE_INTERNAL], emagId);
	}

	public HashMap<Integer, Object[]> getImagesForImageBoardByEmagId(
			long emagId) {
		// Needs both the internal and the emag slot, passed in that order, so the emag database
		// must have been opened first.
		return InternalDatabaseManager.getImagesForImageBoardByEmagId(
				mDatabases[DATABASE_INTERNAL], mDatabases[DATABASE_EMAG], emagId);
	}

	public int getLastOpenedPage(long emagId) {
		return InternalDatabaseManager.getLastOpenedPage(
				mDatabases[DATABASE_INTERNAL], emagId);
	}

	public int setLastOpenedPage(long emagId, int last_opened_page) {
		return InternalDatabaseManager.setLastOpenedPage(
				mDatabases[DATABASE_INTERNAL], emagId, last_opened_page);
	}

	public int resetAllEmags() {
		return InternalDatabaseManager
				.resetAllEmags(mDatabases[DATABASE_INTERNAL]);
	}

	public void deleteCompleteEmag(long emagId) {
		InternalDatabaseManager.deleteCompleteEmag(mDatabases[DATABASE_INTERNAL],
				emagId);
	}

	public void setPurchasedEmag(long emagId) {
		InternalDatabaseManager.setPurchasedEmag(mDatabases[DATABASE_INTERNAL],
				emagId);
	}

	public void unsetPurchasedEmag(long emagId) {
		InternalDatabaseManager.unsetPurchasedEmag(mDatabases[DATABASE_INTERNAL],
				emagId);
	}

	// Bookmark related methods
	public long insertBookmark(Bookmark bookmark) {
		return InternalDatabaseManager.insertBookmark(
				mDatabases[DATABASE_INTERNAL], bookmark);
	}

	public long updateBookmark(Bookmark bookmark) {
		return InternalDatabaseManager.updateBookmark(
				mDatabases[DATABASE_INTERNAL], bookmark);
	}

	public ArrayList<List<Bookmark>> getBookmarks(long emagId) {
		return InternalDatabaseManager.getBookmarks(
				mDatabases[DATABASE_INTERNAL], emagId);
	}

	public long deleteResourceBookmark(long emagId, long resourceId) {
		return InternalDatabaseManager.deleteResourceBookmark(
				mDatabases[DATABASE_INTERNAL], emagId, resourceId);
	}

	public long deletePageBookmark(long emagId, int pageIndex) {
		return InternalDatabaseManager.deletePageBookmark(
				mDatabases[DATABASE_INTERNAL], emagId, pageIndex);
	}

	// =========================================================================
	// Emag Database Management Methods
	// =========================================================================

	// Resource-related methods
	public Cursor getPageResources(SQLiteDatabase database, int pageIndex) {
		// Runs against the database handed in rather than a slot, so it also serves a database
		// from open(DATABASE_TMP, ...).
		return MagazinDatabaseManager.getPageResources(database, pageIndex);
	}

	public ViewHotzone getTappedHotzone(int pageIndex, Point touchPoint) {
		// Reads the emag slot, which is null until open(DATABASE_EMAG, ...) has succeeded.
		return MagazinDatabaseManager.getTappedHotzone(
				mDatabases[DATABASE_EMAG], pageIndex, touchPoint);
	}

	public Cursor getPageMediaResources(int pageIndex) {
		return MagazinDatabaseManager.getPageMediaResources(
				mDatabases[DATABASE_EMAG], pageIndex);
	}

	public ViewHotzone getResourceDetailsForContextMenu(long resourceId) {
		return MagazinDatabaseManager.getResourceDetailsForContextMenu(
				mDatabases[DATABASE_EMAG], resourceId);
	}

	public Cursor getImageDetails(long resourceId) {
		return MagazinDatabaseManager.getImageDetails(
				mDatabases[DATABASE_EMAG], resourceId);
	}

	public boolean isResourceBookmarked(long emagId, long resourceId) {
		// Bookmark state lives in the internal database, while the hotzones it refers to come from
		// the emag database.
		return InternalDatabaseManager.isResourceBookmarked(
				mDatabases[DATABASE_INTERNAL], emagId, resourceId);
	}

	public boolean isPageBookmarked(long emagId, int pageIndex) {
		return InternalDatabaseManager.isPageBookmarked(
				mDatabases[DATABASE_INTERNAL], emagId, pageIndex);
	}

	// Page-related methods
	public String[] getPagesUri(String emagRootPath) {
		// Convenience overload that fills in the emag slot.
		return getPagesUri(mDatabases[DATABASE_EMAG], emagRootPath);
	}

	public String[] getPagesUri(SQLiteDatabase database, String emagRootPath) {
		return MagazinDatabaseManager.getPagesUri(database, emagRootPath);
	}

	/**
	 * Pairs each page path, prefixed with emagRootPath, with its page index, reading from the emag
	 * slot through getPagesDetails.
	 */
	@SuppressWarnings("unchecked")
	public Pair<String, Integer>[] getPageDetails(String emagRootPath) {
		return MagazinDatabaseManager.getPagesDetails(mDatabases[DATABASE_EMAG],
				emagRootPath);
	}

	// emag-related methods
	public Cursor getPurchasedEmags() {
		return InternalDatabaseManager
				.getPurchasedEmags(mDatabases[DATABASE_INTERNAL]);
	}

	public Cursor getNonPurchasedEmags() {
		return InternalDatabaseManager
				.getNonPurchasedEmags(mDatabases[DATABASE_INTERNAL]);
	}

	// others
	public Cursor getAllHtmlResources(SQLiteDatabase database) {
		return MagazinDatabaseManager.getAllHtmlResources(database);
	}

	public Cursor getAllWidgetResources(SQLiteDatabase database) {
		return MagazinDatabaseManager.getAllWidgetResources(database);
	}

	public String getResourceContentPath(SQLiteDatabase database, long resourceId) {
		// Gives the path stored for the page whose resource_id matches, without any root prefix,
		// or an empty string when nothing matches.
		return MagazinDatabaseManager.getPageResourceContentPath(database,
				resourceId);
	}

	public int getPageIndex(long resourceId) {
		// Gives -1 when no page row matches the id.
		return MagazinDatabaseManager.getPageIndex(
				mDatabases[DATABASE_EMAG], resourceId);
	}
	
	public boolean deleteCategoryById(int id) {
		return InternalDatabaseManager.deleteCategoryById(
				mDatabases[DATABASE_INTERNAL], id);
	}

	public ArrayList<PoiCategory> getAllPoiCategories() {
		// POI queries use the POI slot, which only open(DATABASE_POI, ...) fills.
		return PoiDatabaseManager.getAllPoiCategories(mDatabases[DATABASE_POI]);
	}

	/**
	 * category and currentLocation go straight through; sorting takes one of the
	 * PROPERTIES_SORTING_* values.
	 */
	public ArrayList<Property> getSortedProperties(int sorting,
			Location currentLocation, String category) {
		return PoiDatabaseManager.getSortedProperties(mDatabases[DATABASE_POI],
				sorting, currentLocation, category);
	}
	
	public Property getPropertyById(int id) {
		return PoiDatabaseManager.getPropertyById(mDatabases[DATABASE_POI], id);
	}
	
	public Property getPropertyDetailsById(int id) {
		return PoiDatabaseManager.getPropertyDetailsById(mDatabases[DATABASE_POI], id);
	}

	public void upsertPoi(Poi poi) {
		// Poi and special-interest records are written to the internal database, while properties
		// and POI categories are read from the POI database.
		InternalDatabaseManager.upsertPoi(mDatabases[DATABASE_INTERNAL], poi);
	}

	public long getPoiTimestamp() {
		return InternalDatabaseManager.getPoiTimestamp(mDatabases[DATABASE_INTERNAL]);
	}
	
	public Poi getPoi() {
		return InternalDatabaseManager.getPoi(mDatabases[DATABASE_INTERNAL]);
	}
	
	public void updatePoiStatus(int changePoiStatusCode) {
		InternalDatabaseManager.updatePoiStatus(mDatabases[DATABASE_INTERNAL], changePoiStatusCode);
	}

	public long upsertSpecialInterests(SpecialInterests item) {
		return InternalDatabaseManager.upsertSpecialInterests(mDatabases[DATABASE_INTERNAL], item);
	}

	public ArrayList<SpecialInterests> getAllSpecialInterests() {
		return InternalDatabaseManager.getAllSpecialInterests(mDatabases[DATABASE_INTERNAL]);
	}

}

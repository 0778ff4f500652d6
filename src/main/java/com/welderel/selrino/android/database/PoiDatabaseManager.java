/*
 * Reads points of interest from an existing sqlite database through static helpers that each take
 * an open SQLiteDatabase, map cursor rows onto PoiCategory and Property objects and close their
 * cursors. Listing goes through getAllPoiCategories and getSortedProperties, which can filter by
 * category and order rows by name or rating in SQL, or by distance in memory.
 * getPropertyDetailsById builds one full Property from the details view and then runs a second
 * query for its semantics rows, so the property id has to be read first. The helper itself creates
 * and upgrades no schema.
 */
package com.welderel.selrino.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.welderel.selrino.android.database.entity.PoiCategory;
import com.welderel.selrino.android.database.entity.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Manages an sqlite database containing points of interests of a emag.
 */
public class PoiDatabaseManager extends SQLiteOpenHelper {

	private static final String LOG_TAG = "PoiDatabaseManager";

	/**
	 * Database version
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Database name
	 */
	private static final String DATABASE_NAME = "poi.sqlite3";

	public PoiDatabaseManager(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Lets callers pick another file name and version; because onUpgrade is empty, a version
	 * change leaves the stored data as it is.
	 */
	public PoiDatabaseManager(Context ctx, String name, int version) {
		super(ctx, name, null, version);
	}

	/**
	 * Left empty: nothing here creates the tables or views queried below, so they must already be
	 * present in the database file.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase) {
		// do nothing
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, int oldVersion,
			int newVersion) {
		// do nothing
	}

	/************** Poi Category Methods ***************/

	public static ArrayList<PoiCategory> getAllPoiCategories(
			SQLiteDatabase sqliteDatabase) {
		// Returns one PoiCategory per row of the categories view, in the order the query yields
		// them; an empty view or a null cursor gives an empty list, not null.
		ArrayList<PoiCategory> poiCategories = new ArrayList<PoiCategory>();

		// extract category list
		Cursor cursor = sqliteDatabase.rawQuery("SELECT * FROM "
				+ PoiCategory.TABLE_NAME, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {

				PoiCategory category = new PoiCategory();
				category.mName = cursor.getString(cursor
						.getColumnIndex(PoiCategory.CATEGORY));
				category.mNumberOfProperties = cursor.getInt(cursor
						.getColumnIndex(PoiCategory.PROPERTIES));

				poiCategories.add(category);
			}
			cursor.close();
		}

		return poiCategories;
	}

	/************** Property Methods ***************/

	public static ArrayList<Property> getSortedProperties(
			SQLiteDatabase sqliteDatabase, int sorting,
			Location currentLocation, String category) {

		// Stays null only when the query yields no cursor; otherwise the result is a list, empty
		// if no row matches.
		ArrayList<Property> propertiesList = null;
		String orderClause = null;
		String[] selectionArgs = null;

		Location tempLocation = null;

		// One Location object is reused for every row. It exists only when a current location is
		// given, so it also decides whether distances are computed; without it each mDistance
		// keeps NO_DISTANCE.
		if (currentLocation != null) {
			tempLocation = new Location("temp_location");
		}

		if (category != null) {
			// The category argument is reused as the WHERE clause, with the value bound as an
			// argument: for category "cafe" the query gets selection "category = ?" and args
			// {"cafe"}. A null category leaves both null, so every row is returned.
			selectionArgs = new String[] { category };
			category = Property.CATEGORY + " = ?";
		}

		// sort options: 0 by name, 1 by distance (sorted after query), 2 by rating
		if (sorting == DatabaseAdapter.PROPERTIES_SORTING_ABC) {
			// Name ordering is ascending, as SQLite sorts by default. Distance ordering gets no
			// ORDER BY here because distances exist only after each row has been read.
			orderClause = Property.NAME;
		} else if (sorting == DatabaseAdapter.PROPERTIES_SORTING_RATING) {
			// Highest rating first.
			orderClause = Property.RATING + " " + "DESC";
		}

		Cursor propertiesCursor = sqliteDatabase.query(Property.TABLE_NAME,
				null, category, selectionArgs, null, null, orderClause);

		if (propertiesCursor != null) {
			propertiesList = new ArrayList<Property>();
			while (propertiesCursor.moveToNext()) {
				Property property = new Property();
				property.mId = propertiesCursor.getInt(propertiesCursor
						.getColumnIndex(Property.ID));
				property.mName = propertiesCursor.getString(propertiesCursor
						.getColumnIndex(Property.NAME));
				property.mPicture = propertiesCursor.getString(propertiesCursor
						.getColumnIndex(Property.PICTURE));
				property.mDescription = propertiesCursor
						.getString(propertiesCursor
								.getColumnIndex(Property.DESCRIPTION));
				property.mCategory = propertiesCursor
						.getString(propertiesCursor
								.getColumnIndex(Property.CATEGORY));
				property.mLat = propertiesCursor.getFloat(propertiesCursor
						.getColumnIndex(Property.LAT));
				property.mLng = propertiesCursor.getFloat(propertiesCursor
						.getColumnIndex(Property.LONG));
				property.mRating = propertiesCursor.getInt(propertiesCursor
						.getColumnIndex(Property.RATING));

				// The distance is in metres, as Location.distanceTo gives it, from currentLocation
				// to this row's coordinates.
				if (tempLocation != null) {
					tempLocation.setLatitude(property.mLat);
					tempLocation.setLongitude(property.mLng);
					property.mDistance = currentLocation
							.distanceTo(tempLocation);
				}

				propertiesList.add(property);
			}

			propertiesCursor.close();

			// sort list by distance
			if (sorting == DatabaseAdapter.PROPERTIES_SORTING_DISTANCE) {
				// Sorting runs on the in-memory list after the cursor is closed, nearest first.
				// Collections.sort is stable, so rows with equal distances keep their query order;
				// this includes all rows at NO_DISTANCE when no location was given.
				Collections.sort(propertiesList, new Comparator<Property>() {

					@Override
					public int compare(Property lhs, Property rhs) {
						return Float.compare(lhs.mDistance, rhs.mDistance);
					}
				});
			}
		}

		return propertiesList;
	}

	/**
	 * Looks up one row of the properties view by id and always returns a Property. When no row
	 * matches, the object keeps its defaults (id 0, null strings, mDistance NO_DISTANCE). The
	 * column names are literals that match the Property constants, and no distance is computed
	 * here.
	 */
	public static Property getPropertyById(SQLiteDatabase sqliteDatabase,
			int id) {
		Property property = new Property();
		Cursor properties = sqliteDatabase.query(Property.TABLE_NAME,
				null, "id=?", new String[] { String.valueOf(id) }, null, null,
				null);

		if (properties != null) {
			if (properties.moveToFirst()) {
				property.mId = properties.getInt(properties.getColumnIndex("id"));
				property.mName = properties.getString(properties
						.getColumnIndex("name"));
				property.mPicture = properties.getString(properties
						.getColumnIndex("picture"));
				property.mDescription = properties.getString(properties
						.getColumnIndex("description"));
				property.mCategory = properties.getString(properties
						.getColumnIndex("category"));
				property.mLat = properties.getFloat(properties
						.getColumnIndex("lat"));
				property.mLng = properties.getFloat(properties
						.getColumnIndex("lng"));
				property.mRating = properties.getInt(properties
						.getColumnIndex("rating"));
			}
			properties.close();
		}

		return property;
	}
	
	/**
	 * Reads one row of the details view, which carries both the basic property columns and the
	 * address columns that getDetails reads. mId is set before getSematics runs because that query
	 * filters on it. With no matching row an empty Property is returned, and its mSemantics stays
	 * null.
	 */
	public static Property getPropertyDetailsById(SQLiteDatabase sqliteDatabase,
			int id) {
		Property property = new Property();
		Cursor cursor = sqliteDatabase.query(Property.PropertyDetails.TABLE_NAME,
				null, "id=?", new String[] { String.valueOf(id) }, null, null,
				null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				property.mId = cursor.getInt(cursor.getColumnIndex("id"));
				property.mName = cursor.getString(cursor
						.getColumnIndex("name"));
				property.mPicture = cursor.getString(cursor
						.getColumnIndex("picture"));
				property.mDescription = cursor.getString(cursor
						.getColumnIndex("description"));
				property.mCategory = cursor.getString(cursor
						.getColumnIndex("category"));
				property.mLat = cursor.getFloat(cursor
						.getColumnIndex("lat"));
				property.mLng = cursor.getFloat(cursor
						.getColumnIndex("lng"));
				property.mRating = cursor.getInt(cursor
						.getColumnIndex("rating"));
				property.mDetails = getDetails(property, cursor);
				property.mSemantics = getSematics(property, sqliteDatabase);
				cursor.close();
			}
		}

		return property;
	}

	/**
	 * Collects every semantics row whose property_id equals property.mId, so each entry's mId
	 * equals that property id. PropertySemantics is an inner class, so each entry is created
	 * through the owning property.
	 */
	private static ArrayList<Property.PropertySemantics> getSematics(
			Property property, SQLiteDatabase sqliteDatabase) {
		ArrayList<Property.PropertySemantics> semanticsList = new ArrayList<Property.PropertySemantics>();
		Property.PropertySemantics semantics;
		Cursor semanticsCursor = sqliteDatabase.query(
				Property.PropertySemantics.TABLE_NAME, null, "property_id=?",
				new String[] { String.valueOf(property.mId) }, null, null, null);

		if (semanticsCursor != null) {
			while (semanticsCursor.moveToNext()) {
				semantics = property.new PropertySemantics();
				semantics.mId = semanticsCursor.getInt(semanticsCursor
						.getColumnIndex("property_id"));
				semantics.mName = semanticsCursor.getString(semanticsCursor
						.getColumnIndex("name"));
				semantics.mContent = semanticsCursor.getString(semanticsCursor
						.getColumnIndex("content"));
				semantics.mRating = semanticsCursor.getInt(semanticsCursor
						.getColumnIndex("rating"));

				semanticsList.add(semantics);
			}
			semanticsCursor.close();
		}
		return semanticsList;
	}

	/**
	 * Reads the address and contact columns from the row the cursor is on now. The caller must
	 * have positioned the cursor and must not close it before this returns.
	 */
	private static Property.PropertyDetails getDetails(Property property,
			Cursor cursor) {
		Property.PropertyDetails mDetails = property.new PropertyDetails();
		mDetails.mStreet = cursor.getString(cursor
				.getColumnIndex("street"));
		mDetails.mHouseNr = cursor.getString(cursor
				.getColumnIndex("house_number"));
		mDetails.mPostalCode = cursor.getString(cursor
				.getColumnIndex("postal_code"));
		mDetails.mCity = cursor.getString(cursor
				.getColumnIndex("city"));
		mDetails.mEmail = cursor.getString(cursor
				.getColumnIndex("email"));
		mDetails.mWeb = cursor.getString(cursor
				.getColumnIndex("web"));
		mDetails.mPhone = cursor.getString(cursor
				.getColumnIndex("phone"));

		return mDetails;
	}

	

}

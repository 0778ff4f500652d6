/*
 * Opens an emag database file through SQLiteOpenHelper and answers read-only queries on it with
 * static methods that take the database as an argument. onCreate and onUpgrade are empty, so the
 * helper never builds or migrates a schema, and every query relies on the hotzone_view,
 * resource_view and page_view views already being in the file. Methods that return a Cursor hand
 * it to the caller still open, and the caller must close it; methods that build a ViewHotzone, an
 * array or a single value close their cursor before returning. Each method catches any exception,
 * logs it and returns the value it holds at that point, which starts as null, -1 or an empty
 * string.
 */
package com.welderel.selrino.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Point;
import android.util.Log;
import android.util.Pair;

import com.welderel.selrino.android.database.entity.ViewHotzone;
import com.welderel.selrino.android.util.Constants;

import java.util.ArrayList;

/*
 * Main class to interact with the emag database.
 * This is used to open one and query it.
 * 
 */
public class MagazinDatabaseManager extends SQLiteOpenHelper {
    /**
     * The Logcat tag.
     */
    private static final String LOG_TAG = "MagazinDatabaseManager";

    /**
     * The database name.
     */
    private static final String DATABASE_NAME =  "emag.db";

    /**
     * The database version.
     */
    private static final int DATABASE_VERSION = 1;
        
    /**
     * Opens the default name with version 1; SQLiteOpenHelper resolves a plain name inside the
     * app's database directory.
     */
    public MagazinDatabaseManager(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * Passes the caller's full path as the database name together with the caller's version;
     * DatabaseAdapter uses this form with version 1 for emag and temporary opens.
     */
    public MagazinDatabaseManager(Context ctx, String databasefullPath, int version) {
        super(ctx, databasefullPath, null, version);
    }


	/*
     * (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
    }


	/*
     * (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
    
    /**
     * Returns a collection of resources available on a given page of a magazine.
     *
     */
    public static Cursor getPageResources(SQLiteDatabase database, int pageIndex) {
        Cursor resourceCursor = null;
        try {
            // Only the page index is bound; each row is one hotzone of that page joined to its
            // resource, with the hotzone id under the alias hotzone_id.
            String[] args = { String.valueOf(pageIndex) };
            resourceCursor = database
                    .rawQuery("select "
                                    + "hv.x AS x, "
                                    + "hv.y AS y, "
                                    + "hv.width AS width, "
                                    + "hv.height AS height, "
                                    + "rv.content AS content, "
                                    + "rv.type_id AS type_id, "
                                    + "rv.source_id AS source_id, "
                                    + "hv.id AS hotzone_id, "
                                    + "hv.resource_id AS resource_id "
                                    + "from hotzone_view hv "
                                    + "join resource_view rv on rv.id = "
                                    + "hv.resource_id where hv.page_index=?",
                            args);
        } catch (Exception ex) {
            // On failure the cursor stays null, so callers must check for null before reading it.
            Log.e(LOG_TAG, "::getPageResource", ex);
        }
        return resourceCursor;
    }
    
    

    /**
     * Returns the last hotzone found at a given point of a given page.
     * @param emagDatabase database with the emag
     * @return <code>ViewHotzone</code> the hotzone found at the given
     *         point on the given page, or null if there is none.
     */
    public static ViewHotzone getTappedHotzone(SQLiteDatabase emagDatabase,
                                        int pageIndex, Point point) {
    	ViewHotzone viewHotzone = null;
        try {
            // A hotzone matches when the point lies inside its rectangle with both edges included:
            // for x=100 and width=50, any point.x from 100 to 150 passes and 151 fails. The point
            // coordinates are ints written into the SQL text; only the page index is a bound
            // argument.
            String query = "SELECT hv.x AS x, "
                            + "hv.y AS y, "
                            + "hv.width AS width, "
                            + "hv.height AS height, " 
                            + "rv.content AS content, "
                            + "rv.type_id AS type_id, "
                            + "rv.source_id AS source_id, "
                            + "hv.id AS id, "
                            + "hv.resource_id AS resource_id "
                            + "FROM hotzone_view hv "
                            + "JOIN resource_view rv "
                            + "ON rv.id = hv.resource_id "
                            + "WHERE hv.page_index = ? "
                            + " AND hv.x <= " + point.x
                            + " AND hv.x + hv.width >= " + point.x
                            + " AND hv.y <= " + point.y
                            + " AND hv.y + hv.height >= " + point.y;
                                                
            String[] args = { String.valueOf(pageIndex) };
            Cursor cursor = emagDatabase.rawQuery(query, args);
            if (cursor != null) {
                // With overlapping hotzones the last row returned wins; the SQL has no ORDER BY,
                // so that is the last row in SQLite's result order. No matching row leaves the
                // result null.
                if (cursor.moveToLast()) {
                	viewHotzone = new ViewHotzone();
                	// The hotzone id is read under the alias id here, unlike hotzone_id in
                	// getPageResources, and all ids are read with getInt.
                	viewHotzone.mId = cursor.getInt(cursor.getColumnIndex("id"));
                	viewHotzone.mResourceId = cursor.getInt(cursor.getColumnIndex("resource_id"));
                	viewHotzone.mSourceId = cursor.getInt(cursor.getColumnIndex("source_id"));
                	viewHotzone.mTypeId = cursor.getInt(cursor.getColumnIndex("type_id"));
                	viewHotzone.mContent = cursor.getString(cursor.getColumnIndex("content"));
                	viewHotzone.mX = cursor.getInt(cursor.getColumnIndex("x"));
                	viewHotzone.mY = cursor.getInt(cursor.getColumnIndex("y"));
                	viewHotzone.mWidth = cursor.getInt(cursor.getColumnIndex("width"));
                	viewHotzone.mHeight = cursor.getInt(cursor.getColumnIndex("height"));
                }
                // The cursor can be closed here because only the copied values leave the method.
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "::getPageResource", ex);
        }
        return viewHotzone;
    }

    public static Cursor getPageMediaResources(SQLiteDatabase database, int pageIndex) {
        Cursor resourceCursor = null;
        try {
            // Bound in placeholder order: page index first, then the video, audio and widget type
            // ids for the three OR terms.
            String[] args = { String.valueOf(pageIndex), String.valueOf(Constants.RESOURCE_TYPE_VIDEO),
                    String.valueOf(Constants.RESOURCE_TYPE_AUDIO), String.valueOf(Constants.RESOURCE_TYPE_WIDGET) };
            // Gives the same columns as getPageResources, limited to those three resource types;
            // the cursor is left open for the caller.
            resourceCursor = database
                    .rawQuery("select "
                                    + "hv.x AS x, "
                                    + "hv.y AS y, "
                                    + "hv.width AS width, "
                                    + "hv.height AS height, "
                                    + "rv.content AS content, "
                                    + "rv.type_id AS type_id, "
                                    + "rv.source_id AS source_id, "
                                    + "hv.id AS hotzone_id, "
                                    + "hv.resource_id AS resource_id "
                                    + "from hotzone_view hv "
                                    + "join resource_view rv on rv.id = "
                                    + "hv.resource_id  where hv.page_index=? "
                                    + "and (rv.type_id=? or rv.type_id=? or rv.type_id=?)",
                            args);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "::getPageMediaResources", ex);
        }
        return resourceCursor;
    }

    /**
     * Returns all the images resources in the emag.
     */
    public static Cursor getAllResourcesOfImageType(SQLiteDatabase emagDatabase) {
        Cursor allImagesCursor = null;
        try {
        	
            // Two bound values pick resources whose type is the JPEG constant and whose source is
            // the local constant; there is no hotzone join, so a resource is listed even without a
            // hotzone.
            String[] params = new String[] { String.valueOf(Constants.RESOURCE_TYPE_JPEG), String.valueOf(Constants.SOURCE_TYPE_LOCAL) };
            allImagesCursor = emagDatabase
                    .rawQuery(
                            "SELECT rv.id AS id, rv.content AS content, "
                                    + "rv.page_index AS page_index FROM resource_view rv "
                                    + "WHERE rv.type_id = ? " 
                                    + "AND rv.source_id = ?", 
                                    params);                            
        } catch (Exception ex) {
            Log.e(LOG_TAG, "::getAllResourcesOfImageType", ex);
        }
        // Open cursor or null, as with the other Cursor methods.
        return allImagesCursor;
    }

    
    /**
     * Returns the detailed info of a given resource on the emag.
     * @param emagDatabase database with the emag.
     * @param resourceId the resource id.
     * @return <code>ViewHotzone</code> containing the content and infos of a given
     *         resource, or null if there is none.
     */
    public static ViewHotzone getResourceDetailsForContextMenu(
            SQLiteDatabase emagDatabase, long resourceId) {
    	ViewHotzone viewHotzone = null;
        try {
            // Filters on the resource id; because the join is an inner join, a resource without
            // any hotzone gives no row and a null result.
            String[] args = { String.valueOf(resourceId) };
            Cursor itemCursor = emagDatabase
                    .rawQuery("SELECT hv.x AS x, "
                                    + "hv.y AS y, "
                                    + "hv.width AS width, "
                                    + "hv.height AS height, "
                                    + "rv.content AS content, "
                                    + "rv.type_id AS type_id, "
                                    + "rv.source_id AS source_id, "
                                    + "hv.id AS id, "
                                    + "hv.resource_id AS resource_id "
                                    + "FROM hotzone_view hv "
                                    + "JOIN resource_view rv "
                                    + "ON rv.id = hv.resource_id "
                                    + "WHERE rv.id = ?", args);
            if (itemCursor != null) {
                // Only the first row is copied, so for a resource with several hotzones the
                // geometry comes from whichever hotzone SQLite returns first.
                if (itemCursor.moveToFirst()) {
                	viewHotzone = new ViewHotzone();
                	viewHotzone.mId = itemCursor.getInt(itemCursor.getColumnIndex("id"));
                	viewHotzone.mResourceId = itemCursor.getInt(itemCursor.getColumnIndex("resource_id"));
                	viewHotzone.mSourceId = itemCursor.getInt(itemCursor.getColumnIndex("source_id"));
                	viewHotzone.mTypeId = itemCursor.getInt(itemCursor.getColumnIndex("type_id"));
                	viewHotzone.mContent = itemCursor.getString(itemCursor.getColumnIndex("content"));
                	viewHotzone.mX = itemCursor.getInt(itemCursor.getColumnIndex("x"));
                	viewHotzone.mY = itemCursor.getInt(itemCursor.getColumnIndex("y"));
                	viewHotzone.mWidth = itemCursor.getInt(itemCursor.getColumnIndex("width"));
                	viewHotzone.mHeight = itemCursor.getInt(itemCursor.getColumnIndex("height"));
                }
                // Closed here since only the copied fields are returned.
                itemCursor.close();
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "::getResourceDetailsForContextMenu", ex);
        }
        return viewHotzone;
    }
    
    /**
     * Returns the detailed info of a given resource on the emag.
     * @param emagDatabase database with the emag.
     * @param resourceId the resource id.
     * @return <code>Cursor</code> containing the content and infos of a given
     *         resource.
     */
    public static Cursor getImageDetails(SQLiteDatabase emagDatabase, long resourceId) {
        Cursor itemCursor = null;
        try {
            String[] args = { String.valueOf(resourceId) };
            // Geometry comes from resource_view itself rather than from a hotzone, and name and
            // description are added; with no join, a resource that has no hotzone still gives a
            // row.
            itemCursor = emagDatabase
                    .rawQuery("SELECT rv.x AS x, "
                                    + "rv.y AS y, "
                                    + "rv.width AS width, "
                                    + "rv.height AS height, "
                                    + "rv.type_id AS type_id, "
                                    + "rv.source_id AS source_id, "
                                    + "rv.name AS name, "
                                    + "rv.description AS description, "
                                    + "rv.content AS content "
                                    + "FROM resource_view rv "
                                    + "WHERE rv.id=?", args);                            
        } catch (Exception ex) {
            Log.e(LOG_TAG, "::getImageDetails", ex);
        }
        return itemCursor;
    }

    /**
     * Gets all the content URIs for each page in the given emag.
     * @param emagDatabase database with the emag.
     * @param emagRootPath the root path prefixed to each page path.
     * @return <code>String[]</code> the array of page content URIs.
     */
    @SuppressWarnings("unchecked")
    public static  String[] getPagesUri(
            SQLiteDatabase emagDatabase, String emagRootPath) {
        Cursor cursor = null;
        String[] pagesUris = null;
        // Paths are collected in a list first because the cursor is closed before the array is
        // built.
        ArrayList<String> tempPathList = new ArrayList<String>();
        try {            
            // No WHERE or ORDER BY: every page_view row is read, in SQLite's result order.
            cursor = emagDatabase.rawQuery(
                    "select pv.path AS content from page_view pv ",
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The root is joined by plain concatenation with no separator added, so root
                    // "/emag/" and path "p1.jpg" give "/emag/p1.jpg", while a root without a
                    // trailing slash runs straight into the file name.
                    tempPathList.add(emagRootPath
                            + cursor.getString(cursor.getColumnIndex("content")));
                }
                cursor.close();
            }
            // An empty page_view gives an empty array; an exception anywhere above leaves the
            // result null.
            pagesUris = tempPathList.toArray(new String[tempPathList.size()]);                    
        } catch (Exception ex) {
            Log.e(LOG_TAG, "::getPagesUri", ex);
        }
        return pagesUris;
    }
    
    /**
     * Gets all the content URIs with the page index for each page in the given emag.
     * @param emagDatabase database with the emag.
     * @param emagRootPath the root path prefixed to each page path.
     * @return the pairs holding the content URI and the page index.
     */
    @SuppressWarnings("unchecked")
    public static Pair<String, Integer>[] getPagesDetails(
            SQLiteDatabase emagDatabase, String emagRootPath) {
        Cursor cursor = null;
        Pair<String, Integer>[] pagesUris = null;
        // Same collection as getPagesUri, but each entry also carries the page_index column.
        ArrayList<Pair<String, Integer>> tempPathList = new ArrayList<Pair<String, Integer>>();
        try {
        		cursor = emagDatabase.rawQuery(
        				"SELECT pv.path AS content, pv.page_index AS page_index FROM page_view pv ",
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    tempPathList.add(new Pair<String, Integer>(
                            emagRootPath
                                    + cursor.getString(cursor.getColumnIndex("content")),
                            cursor.getInt(cursor.getColumnIndex("page_index"))));
                }
                
                cursor.close();
            }
            // A raw Pair array is created because Java cannot create a generic array, which is why
            // the method suppresses the unchecked warning.
            pagesUris = tempPathList
                    .toArray(new Pair[tempPathList.size()]);                    
        } catch (Exception ex) {
            Log.e(LOG_TAG, "::getPagesDetails:: "+ex.getMessage(), ex);
        }
        return pagesUris;
    }

    public static Cursor getAllHtmlResources(SQLiteDatabase emagDatabase) { 
        Cursor cursor = null;
        try {
            // Joins each resource to the page_view rows with the same page_index, so a resource
            // repeats once per page row with that index; the type id is a literal in the SQL here,
            // whereas getAllWidgetResources binds a constant.
            cursor = emagDatabase.rawQuery("select rv.content AS content, " +
                    "rv.source_id AS source_id, rv.id AS resource_id, pv.resource_id AS page_resource_id," +
                    " pv.page_index AS page_index from resource_view rv join page_view pv on" +
                    " pv.page_index = rv.page_index where rv.type_id=2", null);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "::getAllHtmlResources", ex);
        }
        return cursor;
    }
    
    public static Cursor getAllWidgetResources(SQLiteDatabase emagDatabase) { 
        Cursor cursor = null;
        try {
            // Same join and columns as getAllHtmlResources, with the widget type constant bound as
            // the only argument.
            cursor = emagDatabase.rawQuery("select rv.content AS content, " +
                    "rv.source_id AS source_id, rv.id AS resource_id, pv.resource_id AS page_resource_id," +
                    " pv.page_index AS page_index from resource_view rv join page_view pv on" +
                    " pv.page_index = rv.page_index where rv.type_id=?", 
                    new String[] {String.valueOf(Constants.RESOURCE_TYPE_WIDGET)});
        } catch (Exception ex) {
            Log.e(LOG_TAG, "::getAllWidgetResources", ex);
        }
        return cursor;
    }

    public static String getPageResourceContentPath(SQLiteDatabase emagDatabase, long resourceId) {
        Cursor cursor = null;
        // The empty string is kept when there is no matching row.
        String path = "";
        try {
            // Matches on page_view.resource_id with the id written into the SQL; only the first
            // matching row counts, and its stored path is returned as is, with no root prefix.
            String query = "SELECT pv.path AS content FROM page_view pv WHERE pv.resource_id = " + resourceId;
            cursor = emagDatabase.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndex("content"));
                }
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "::getPageResourceContentPath", ex);
        }
        return path;
    }
    
    public static int getPageIndex(SQLiteDatabase emagDatabase, long resourceId) {
        Cursor cursor = null;
        // -1 marks no matching row or a failed query; otherwise the value comes from the
        // page_index column.
        int pageIndex = -1;
        try {
            // Matches the given id against page_view.id, not page_view.resource_id as
            // getPageResourceContentPath does.
            String query = "SELECT pv.page_index AS page_index FROM page_view pv WHERE pv.id = " + resourceId;
            cursor = emagDatabase.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    pageIndex = cursor.getInt(cursor.getColumnIndex("page_index"));
                }
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "::getPageIndex", ex);
        }
        return pageIndex;
    }
}

/*
 * Holds one row of the category view: a category name and its count of properties, read by
 * getAllPoiCategories.
 */
package com.welderel.selrino.android.database.entity;

public class PoiCategory {
	public static final String TABLE_NAME = "categories_view";
	public static final String CATEGORY = "category";
	public static final String PROPERTIES = "properties";

	public String mName;
	public int mNumberOfProperties;
}

/*
 * JSON node names for category data, and the fields one parsed category is kept in, with the id
 * held as a string.
 */
package com.welderel.selrino.android.jsonentity;

public class Category {
	
	// JSON Node names
    public static final String KEY_CATEGORIES = "categories";
	public static final String KEY_CATEGORY = "category";
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_COVER = "cover";
    public static final String KEY_WEIGHT = "weight";
    public static final String KEY_DATA = "data";
    public static final String KEY_META = "meta";
    
    public String mId;
    public String mName;
    public String mCover;
    public int mWeight;

}

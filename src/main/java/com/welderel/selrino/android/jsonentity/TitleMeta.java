package com.welderel.selrino.android.jsonentity;

import com.welderel.selrino.android.database.entity.internal.Poi;
import com.welderel.selrino.android.database.entity.internal.SpecialInterests;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of the title metadata: editions, categories, interests and settings.
 */
public class TitleMeta {

	// JSON Node names
	public static final String KEY_TITLE_META = "TitleMeta";
	public static final String KEY_TITLE_TEXT = "TitleText";
	public static final String KEY_ICON = "icon";

	public String mTitleText;
	public String mIcon;
	public List<Edition> mEditions;
	public ArrayList<SpecialInterests> mSpecialInterests;
	public List<Category> mCategories;
	public Poi mPoi;
	public Settings mSettings;

	public String mTermsURL;
	public String mConditionsURL;

	/**
	 * Check if TitleMeta contains category with given category_id.
	 * 
	 * @param categoryId
	 *            Category id to search.
	 * @return true if TitleMeta contains category, otherwise false.
	 */
	public boolean hasCategoryWithId(final int categoryId) {
		// Throws if mCategories or any category id is null. Ids are compared as strings, so "07"
		// does not match 7.
		for (Category c : mCategories) {
			if (c.mId.equals("" + categoryId)) {
				return true;
			}
		}
		return false;
	}
}

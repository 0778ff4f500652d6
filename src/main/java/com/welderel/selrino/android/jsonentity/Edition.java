/*
 * JSON node names for an edition, and the fields a parsed edition is kept in, all strings except
 * the nested Price. The keys mix capitalised and lower-case spellings, so each must match the JSON
 * exactly.
 */
package com.welderel.selrino.android.jsonentity;

public class Edition {

	// JSON Node names
	public static final String KEY_EDITIONS_ARRAY = "Editions";

	public static final String KEY_EDITION = "Edition";
	public static final String KEY_ID = "id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_COVER = "Cover";
	public static final String KEY_CATEGORY_ID = "category_id";
	public static final String KEY_PUBLISHED_DATE = "PublishedDate";
	public static final String KEY_PREVIEW_TEXT = "PreviewText";
	public static final String KEY_PREVIEW_HTML = "PreviewHtml";
	public static final String KEY_PURCHASE_URL = "purchase_url";
	public static final String KEY_VERSION = "version";
	public static final String KEY_URI = "uri";

	public static final String KEY_PREVIEW_URI = "previewUri";
	public static final String KEY_IS_PURCHASED = "isPurchased";
	public static final String KEY_PURCHASED = "purchased";

	public String mId;
	public String mTitle;
	public String mCover;
	public String mCategoryId;
	public String mPublishedDate;
	public String mPreviewText;
	@Deprecated
	public String mPreviewHtml;
	public String mPurchaseUrl;
	public String mVersion;

	public String mPreviewUri;
	public String mUri;

	@Deprecated
	public String mIsPurchased;
	public String mPurchased;

	/**
	 * Filled from the Price node, with its value and currency held as strings.
	 */
	public Price mPrice;
	public String mAppleProductId;
}

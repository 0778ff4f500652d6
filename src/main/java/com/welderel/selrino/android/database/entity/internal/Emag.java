package com.welderel.selrino.android.database.entity.internal;

/**
 * Table ({@value #TABLE}) to store the emags OSSD and their metadata json files
 */
public class Emag {

    /**
     * Name of the table holding emag rows.
     */
    public static final String TABLE = "emag";

    public static final String CONTENT_HTML = "content_html";
    public static final String PREVIEW_HTML = "preview_html";
    public static final String PREVIEW_URI = "preview_uri";
    public static final String URI = "uri";
    public static final String CATEGORY_ID = "category_id";
    public static final String LAST_OPENED_PAGE_NUMBER = "last_opened_page_number";
    public static final String ID = "id";
    /**
     * Kept apart from id, so the local row id and this original id can differ.
     */
    public static final String ORIGINAL_ID = "original_id";
    public static final String COVER_URL = "cover_url";
    public static final String TITLE_NAME = "title_name";
    public static final String ISSUE_NAME = "issue_name";
    public static final String PUBLISHER_NAME = "publisher_name";
    public static final String RELEASE_DATE = "release_date";
    public static final String PRICE_CURRENCY = "price_currency";
    public static final String PRICE_VALUE = "price_value";
    public static final String VERSION = "version";
    /**
     * The purchase state moved to the PURCHASED column and its string field.
     */
    @Deprecated
    public static final String IS_PURCHASED = "is_purchased";
    public static final String PURCHASED = "purchased";
    public static final String PURCHASE_URL = "purchase_url";
    public static final String EMAG_ROOT = "emag_root";

    /**
     * Last opened page number
     */
    public int lastOpenedPageNumber;
    /**
     * Id (foreign key) to the category which owns this emag
     */
    public int category_id;

    public long id;
    public long original_id;
    public String coverUrl;
    public String titleName;
    public String publisherName;
    public String releaseDate;
    public String price_currency;
    /**
     * An int here, while the currency is kept as a separate string.
     */
    public int price_value;
    public String version;
    /**
     * This status is not any document's status. It is used to check if the
     * issue has been purchased or not
     */
    public String purchased;
    public String purchase_url;

    @Deprecated
    public short isPurchased;

    public String emagRoot;

    /**
     * Used to download emag preview json file
     */
    public String previewUri;

    /**
     * Building block for uri of browseable web content
     */
    public String uri;
    /**
     * Indicates which number issue is this emag
     */
    @Deprecated
    public String issueName;
    /**
     * Emag catalog preview containing article information
     */
    public String previewHtml;
    /**
     * Emag catalog containing article information
     */
    public String contentHtml;
}

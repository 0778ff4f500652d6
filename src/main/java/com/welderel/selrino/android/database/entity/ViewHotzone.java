package com.welderel.selrino.android.database.entity;

/**
 * Column names of the hotzone view and one loaded hotzone row.
 */
public final class ViewHotzone {

    public static final String VIEW = "hotzone_view";

    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String SOURCE = "source";
    public static final String TYPE_ID = "type_id";
    public static final String SOURCE_ID = "source_id";
    public static final String X = "x";
    public static final String Y = "y";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String PAGE_ID = "page_id";
    public static final String PAGE_INDEX = "page_index";
    public static final String RESOURCE_ID = "resource_id";

    public int mId;

    /**
     * Type defines the type of data that <code>mContent</code> represents.
     */
    public String mType;

    /**
     * Source of the action.
     */
    public String mSource;

    public int mTypeId;

    public int mSourceId;

    /**
     * Position and size of the hotzone, stored as whole numbers.
     */
    public int mX;
    public int mY;
    public int mWidth;
    public int mHeight;

    /**
     * Contains data the query returned, e.g. uri
     */
    public String mContent;

    public int mPageId;

    /**
     * Helper to sort pages
     */
    public int mPageIndex;

    /**
     * A long, unlike the int ids elsewhere in this class.
     */
    public long mResourceId;

}

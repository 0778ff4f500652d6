/*
 * Holds only the view and column names for viewer pages. The private constructor blocks instances,
 * so the class serves purely as a constant holder.
 */
package com.welderel.selrino.android.database.entity;

/**
 * Viewer specific page
 */
public final class ViewPage {

    public static final String VIEW = "page_view";

    public static final String ID = "id";
    public static final String RESOURCE_ID = "resource_id";
    public static final String PAGE_INDEX = "page_index";
    public static final String PATH = "path";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";

    private ViewPage() {};

}

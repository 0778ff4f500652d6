package com.welderel.selrino.android.database.entity;

/**
 * Resource is a common ground for every grid element (content, category, emag)
 * in the viewer.
 * <p>
 * For now grid view element has: id, type, page id, page index, x, y, width,
 * height, source, name, description, content
 * <ul>
 * <li><code>type</code> provides info what this element is:
 * <li>
 * <li><code>source</code> represents id of the origin:
 * <ul>
 * <li>(pm000123: content/category/emag)
 * <li>(ios000456: content/category/emag</li>
 * </ul>
 * <li>
 * <li><code>description</code> is string that describes resource (<b>Note:</b>
 * we need to use camelCase here)
 * </ul>
 */
public final class ViewResource {

    /**
     * The private constructor means this class is used only for its column name constants.
     */
    public static final String VIEW = "resource_view";

    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String SOURCE = "source";
    public static final String TYPE_ID = "type_id";
    public static final String SOURCE_ID = "source_id";
    public static final String X = "x";
    public static final String Y = "y";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String CONTENT = "content";
    public static final String PAGE_ID = "page_id";
    public static final String PAGE_INDEX = "page_index";
    /**
     * Column that holds the hotzones belonging to a resource.
     */
    public static final String HOTZONES = "hotzones";

    private ViewResource() {};

}

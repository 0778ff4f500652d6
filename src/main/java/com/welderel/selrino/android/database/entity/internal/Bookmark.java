/*
 * Holds one bookmark row, with column-name constants for the bookmark table and public fields
 * named after those columns. The constructors set only the resource id, content path, resource and
 * source types and, optionally, the thumbnail path. Every other field keeps its Java default (0 or
 * null) until it is assigned directly.
 */
package com.welderel.selrino.android.database.entity.internal;

/**
 * Table for the bookmarks
 */
public class Bookmark {

    public static final String ID = "id";
    public static final String CONTENT_PATH = "content_path";
    public static final String THUMBNAIL = "thumbnail";
    public static final String PAGE_NUMBER = "page_number";
    public static final String ARTICLE_ID = "article_id";
    public static final String EMAG_ID = "emag_id";
    public static final String RESOURCE_ID = "resource_id";
    public static final String RESOURCE_TYPE = "resource_type";
    public static final String SOURCE_TYPE = "source_type";
    public static final String REF_HTML = "ref_html";
    
    
    public static final String TABLE = "bookmark";

    public long id;
    public String content_path;
    /**
     * Stored under the column named by THUMBNAIL, although the field carries a _path suffix.
     */
    public String thumbnail_path;
    public int page_number;
    public long article_id;
    public long emag_id;
    
    public long resource_id;
    public int source_type;
    public int resource_type;
    
    public String ref_html;
    

    /**
     * Leaves every field at its default, so the fields can be filled one by one.
     */
    public Bookmark() {
    }


    /**
     * id stays 0 here, as do page_number, article_id and emag_id.
     */
    public Bookmark(long resourceId, String contentPath, int resourceType, int sourceType) {
        resource_id = resourceId;
        content_path = contentPath;
        resource_type = resourceType;
        source_type = sourceType;
    }
    
    /**
     * Same as the four-argument constructor, plus a thumbnail path.
     */
    public Bookmark(long resourceId, String contentPath, int resourceType, int sourceType, String thumbnailPath) {
        resource_id = resourceId;
        content_path = contentPath;
        resource_type = resourceType;
        source_type = sourceType;
        thumbnail_path = thumbnailPath;
    }

    /**
     * Builds a one-line debug string; source_type and ref_html are not included in it.
     */
    @Override
    public String toString() {
        StringBuilder bookmarkString = new StringBuilder();
        bookmarkString.append("id: ").append(id).append(" emagId: ").append(emag_id);
        bookmarkString.append(" pageNumber: ").append(page_number).append(" artivleId: ");
        bookmarkString.append(article_id);
        bookmarkString.append(" resourceId: ").append(resource_id);
        bookmarkString.append(" resourceType: ").append(resource_type);
        bookmarkString.append(" contentPath: ").append(content_path);
        bookmarkString.append(" thumbnailPath: ").append(thumbnail_path);

        return bookmarkString.toString();
    }
}

package com.welderel.selrino.android.database.entity.internal;

/**
 * Table ({@value #TABLE}) to represent Category_View.
 * <p>
 * We store id and name here.
 */
public class Category {

    /**
     * Name of the table holding category rows.
     */
    public static final String TABLE = "category";

    public static final String ID = "id";
    public static final String COVER_URL = "cover_url";
    public static final String NAME = "name";
    public static final String WEIGHT = "weight";

    /**
     * Field names follow the column names, unlike the camelCase fields used by other entities.
     */
    public long id;
    public String cover_url;
    public String name;
    public int weight;

}

/*
 * Holds one special-interests entry, with the table's column names and the JSON key names used to
 * read such entries. Each entry carries an id, a name, a uri, an icon uri and an action code.
 */
package com.welderel.selrino.android.database.entity.internal;

/**
 * Table ({@value #TABLE}
 * 
 * Contains special interests uri links
 */
public class SpecialInterests {

    // Known actions
    // Refactor if there's need to keep too much actions
    public static final int ACTION_TYPE_MASK = 0b01;
    /**
     * Masking with 0b01 gives 0 for the default action, and ACTION_TYPE_EXTERN below evaluates to
     * 1, so the two known actions differ only in the lowest bit.
     */
    public static final int ACTION_TYPE_DEFAULT = 0b01 & 0b00;
    public static final int ACTION_TYPE_EXTERN = 0b01 & 0b01;

    public static final String TABLE = "specialinterests";

    public static final String INTERNAL_ID = "internal_id";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String URI = "uri";
    public static final String ACTION = "action";
    public static final String ICON_URI = "icon_uri";

    /**
     * The same key appears in two spellings, underscored here and camelCase below.
     */
    public static final String KEY_SPECIAL_INTERESTS_UNDERSCORED = "special_interests";

    public static final String KEY_SPECIAL_INTERESTS_CAMLECASE = "specialInterests";

    public static final String KEY_ARRAY = "items";

    public static final String KEY_ARRAY_ITEM = "item";

    public static final String KEY_ID = "id";

    public static final String KEY_NAME = "name";

    public static final String KEY_URI = "uri";

    /**
     * A second key name for the link, next to KEY_URI.
     */
    public static final String KEY_URL = "url";

    public static final String KEY_ACTION_TYPE = "actionType";

    public static final String KEY_ICON_URI = "iconUri";

    public static final String KEY_TIMESTAMP = "timestamp";

    public long mId;

    public String mName;

    public String mUri;

    public int mAction;

    public String mIconUri;

}

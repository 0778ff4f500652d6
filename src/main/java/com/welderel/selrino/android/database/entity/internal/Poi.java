package com.welderel.selrino.android.database.entity.internal;

/**
 * Table ({@value #TABLE}) to store point of interest info for
 * specific content
 */
public class Poi {

    /**
     * Status values are not in pipeline order: QUEUED is 4 although it comes before DOWNLOADING at
     * 1.
     */
    public static final int ERROR = -1;

    /**
     * File is not downloaded yet
     */
    public static final int NOT_DOWNLOADED = 0;

    /**
     * File is in download queue
     */
    public static final int QUEUED = 4;

    /**
     * File is being downloaded
     */
    public static final int DOWNLOADING = 1;

    /**
     * Poi file is being extracted
     */
    public static final int EXTRACTING = 2;

    /**
     * File is downloaded and extracted (finished)
     */
    public static final int FINISHED = 3;

    /**
     * Name of the table holding poi rows.
     */
    public static final String TABLE = "poi";

    /**
     * Key names differ from column names: the uri column is read from the url key.
     */
    public static final String KEY_POI = "poi";

    public static final String ID = "id";

    public static final String URI = "uri";

    public static final String TIMESTAMP = "timestamp";

    public static final String STATUS = "status";

    public static final String KEY_URI = "url";

    public static final String KEY_TIMESTAMP = "timestamp";

    public long mId;

    public String mUri;

    public long mTimestamp;

    /**
     * Holds one of the status constants above.
     */
    public int mStatus;
}

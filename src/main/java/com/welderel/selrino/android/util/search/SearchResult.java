/*
 * Holds one search hit's edition title and numeric id, plus a map from integer keys to arbitrary
 * values that callers fill and read directly.
 */
package com.welderel.selrino.android.util.search;

import java.util.HashMap;
import java.util.Map;

public class SearchResult {
    /**
     * Nine distinct int constants from 0 to 8; nothing in this class reads them.
     */
    public static final int RESOURCE_ID = 0;
    public static final int SOURCE_TYPE_ID = 1;
    public static final int COVER_PATH = 2;
    public static final int PAGE_NUMBER = 3;
    public static final int EMAG_ROOT = 4;
    public static final int HTML_PATH = 5;
    public static final int PARTIAL_ARTICLE_TEXT = 6;
    public static final int SEARCH_PHRASE = 7;
    public static final int HTML_CONTENT = 8;

    private String mEditionTitle;
    private long mEmagId;
    /**
     * Created once and never replaced, so getArticles always hands out this same live map; caller
     * changes show here, and values need casting when read.
     */
    private final Map<Integer, Object> mArticles = new HashMap<Integer, Object>();

    public String getEditionTitle() {
        return mEditionTitle;
    }

    public void setEditionTitle(final String editionTitle) {
        mEditionTitle = editionTitle;
    }

    public long getEmagId() {
        return mEmagId;
    }

    public void setEmagId(final long emagId) {
        mEmagId = emagId;
    }

    public Map<Integer, Object> getArticles() {
        return mArticles;
    }
}

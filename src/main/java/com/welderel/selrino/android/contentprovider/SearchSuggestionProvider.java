/*
 * Registers a recent-search-suggestions provider under a fixed authority, keeping past queries
 * only (DATABASE_MODE_QUERIES), through setupSuggestions in the constructor.
 */
package com.welderel.selrino.android.contentprovider;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.welderel.selrino.android.contentprovider.searchsuggestion";
    public final static int MODE = DATABASE_MODE_QUERIES;
 
    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}

package com.obmenix.android.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * In order to use the search functionality provided by the application, this provider is needed to
 * to act as the go-between for saving search entries and fulfiling searches.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.obmenix.android.provider.SearchSuggestionProvider";
    /**
     * Queries-only mode stores just the typed text, so each saved entry has one line and no second
     * description line.
     */
    public final static int MODE = DATABASE_MODE_QUERIES;

    /**
     * The authority and mode passed here must match the searchable configuration and the
     * recent-suggestions saver, or saved queries will not show up.
     */
    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

}

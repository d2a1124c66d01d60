/*
 * Runs a search from an ACTION_SEARCH intent and shows the results in a single PostsListFragment.
 * onCreate saves the query as a recent suggestion, adds the fragment if the FragmentManager does
 * not hold one under FRAGMENT_KEY, and then asks DataController for results with this activity as
 * the parse listener. onSearchParseFinished hides the progress indicator and hands the parsed
 * SectionData to the fragment found by that tag. The home button finishes the activity.
 */
package com.obmenix.android.view.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;

import com.actionbarsherlock.view.MenuItem;
import com.obmenix.android.R;
import com.obmenix.android.ctrl.DataController;
import com.obmenix.android.ctrl.parsers.SearchParser;
import com.obmenix.android.model.ConfigData;
import com.obmenix.android.model.ConfigItem;
import com.obmenix.android.model.SectionData;
import com.obmenix.android.provider.SearchSuggestionProvider;
import com.obmenix.android.utility.Utility;
import com.obmenix.android.view.custom.ErrorDialog;
import com.obmenix.android.view.fragment.PostsListFragment;

public class SearchActivity extends BaseDemandMediaActivity implements SearchParser.OnSearchParsedListener {
    private static final String FRAGMENT_KEY = "searchActivityFragmentKey";
    private String mSearchString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Intent intent = getIntent();
        // Only a search intent sets the query and records it; otherwise mSearchString stays null
        // and startSearch sends no request.
        if (intent.getAction().equals(Intent.ACTION_SEARCH)) {
            mSearchString = intent.getStringExtra(SearchManager.QUERY);
            SearchRecentSuggestions suggestion = 
                    new SearchRecentSuggestions(this, SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE);
            suggestion.saveRecentQuery(mSearchString, null);
        }
        // Looking the fragment up by tag reuses the one restored after recreation instead of
        // adding a second copy.
        PostsListFragment frag = getFrag();
        if (frag == null) {
            ConfigData data = DataController.getConfigData();
            // The search type's start index is shifted down by one and clamped at zero; for
            // example, 3 becomes 2, and both 1 and 0 become 0.
            int startIndex = data.searchType.getStartIndex() - 1;
            if (startIndex < 0) {
                startIndex = 0;
            }
            ConfigItem config = new ConfigItem();
            config.configURL = data.searchURL;
            config.setIsSearch(true);
            config.setCurrentNavStage(startIndex);
            // No listeners are passed, so the fragment's fetches and interactions report nowhere
            // here; results arrive through setData instead.
            frag = PostsListFragment.getFragment(config, null);
            getSupportFragmentManager().beginTransaction().add(R.id.searchActivity_layout, frag, FRAGMENT_KEY).commit();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.search_activity_name);
        setSupportProgressBarIndeterminateVisibility(false);
        // Runs on every onCreate, so a recreated activity sends the query again.
        startSearch();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        logSearchEvent(mSearchString);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private PostsListFragment getFrag() {
        return (PostsListFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_KEY);
    }

    private boolean isSearchStringValid() {
        String text = mSearchString;
        // A null or empty query counts as invalid, and no request or progress indicator is started
        // for it.
        return text != null && !text.equals("");
    }

    private void startSearch() {
        if (isSearchStringValid()) {
            setSupportProgressBarIndeterminateVisibility(true);
            // A false return means the request was not started, which is reported with the
            // no-connection message.
            boolean started = DataController.getInstance().requestSearch(mSearchString, this);
            if (!started) {
                new ErrorDialog(this, Utility.getNoNetconnMessage(this), null).show();
            }
        }
    }

    @Override
    public void onSearchParseFinished(SectionData data) {
        setSupportProgressBarIndeterminateVisibility(false);
        PostsListFragment frag = getFrag();
        // The result is dropped if no fragment is attached under FRAGMENT_KEY.
        if (frag != null) {
            frag.setData(data);
        }
    }
}

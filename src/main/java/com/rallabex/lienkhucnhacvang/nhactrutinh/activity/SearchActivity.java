/*
 * Runs in one of two modes, chosen by the EXTRA_TEXT extra. With a playlist id, it hides the query
 * box and shows that playlist through SongsTabView. Without one, it sets up the query box, where a
 * keyboard action or a picked suggestion both lead to search. search saves the query to
 * SearchSuggestStore, rebuilds the suggestion adapter and swaps in a fresh SearchTabView.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.SearchTabView;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.SongsTabView;

import java.util.ArrayList;

import unnamed.KeyboardUtils;
import unnamed.SearchSuggestStore;

/**
 * Search screen: a query box that suggests past queries, and the results below it. A home header
 * opens it with its playlist id (EXTRA_TEXT) and title (EXTRA_TITLE) to list that playlist's
 * songs instead.
 */
public class SearchActivity extends BaseMusicActivity {

    private AutoCompleteTextView queryView;
    private ViewGroup container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        queryView = findViewById(R.id.query);
        container = findViewById(R.id.container);

        String playlistId = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        // An empty or missing id means search mode; the early return skips the suggestion and
        // listener setup that the playlist mode does not need.
        if (!TextUtils.isEmpty(playlistId)) {
            getSupportActionBar().setTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE));
            queryView.setVisibility(View.GONE);
            container.addView(new SongsTabView(this, playlistId));
            return;
        }

        // Suggestions are loaded before the first adapter is built from them.
        SearchSuggestStore.getInstance().load(this);
        showSuggestions();
        queryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter reports both its down and its up; only the down searches.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    search(v.getText().toString());
                }
                // Returns true for both key events, so the default editor-action handling does not
                // also run.
                return true;
            }
        });
        queryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                search(parent.getItemAtPosition(position).toString());
            }
        });
    }

    /**
     * A blank query does nothing. Any other is saved as a suggestion and its results replace the
     * previous ones.
     */
    private void search(String query) {
        // Trimmed first, so a query of only spaces counts as blank and " rock " is saved as
        // "rock".
        query = query.trim();
        if (TextUtils.isEmpty(query)) {
            return;
        }
        KeyboardUtils.hideKeyboard(this, queryView);
        queryView.dismissDropDown();
        // The query is saved and the adapter rebuilt before the results appear, so the new query
        // is offered as a suggestion at once.
        SearchSuggestStore.getInstance().save(this, query);
        showSuggestions();
        // The old results are removed, so only one SearchTabView is ever in the container.
        container.removeAllViews();
        container.addView(new SearchTabView(this, query));
    }

    private void showSuggestions() {
        // A copy, so the adapter's filtering never touches the store's live list.
        queryView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
                new ArrayList<String>(SearchSuggestStore.getInstance().getSuggestions())));
    }
}

/*
 * A single-line field whose editor action searches the page control's WebView for the trimmed
 * term, or clears earlier matches when the field is blank. It keeps the last term searched, and a
 * new data source forgets it.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;

/**
 * The search box of a content screen: a search marks the term on the page shown in the page
 * control.
 */
public class SearchControl extends EditText
{
    private DocumentDataSource dataSource;
    private String searchTerm;

    public SearchControl(Context context, final PagedDocControl pageControl)
    {
        super(context);
        setSingleLine(true);
        setHint(android.R.string.search_go);
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Any editor action runs the search, not only IME_ACTION_SEARCH. Returning true marks the
        // action as handled.
        setOnEditorActionListener(new OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                String term = getText().toString().trim();
                // A blank or whitespace-only entry becomes null, so this listener never stores an
                // empty string.
                searchTerm = term.isEmpty() ? null : term;
                if (searchTerm != null) {
                    pageControl.webView().findAllAsync(searchTerm);
                    // Only non-empty searches are reported to analytics.
                    KGAnalyticsManager.sharedInstance().trackSearchPerformed(SearchControl.this);
                } else {
                    pageControl.webView().clearMatches();
                }
                return true;
            }
        });
    }

    /** The last term searched for, or null. */
    public String searchTerm()
    {
        return searchTerm;
    }

    public DocumentDataSource dataSource()
    {
        return dataSource;
    }

    public void setDataSource(DocumentDataSource dataSource)
    {
        this.dataSource = dataSource;
        // A new data source drops the remembered term. Matches already highlighted in the WebView
        // are not cleared here.
        searchTerm = null;
    }
}

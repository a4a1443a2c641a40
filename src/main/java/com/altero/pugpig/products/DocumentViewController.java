/*
 * Shows one document in the content screen. openDocument sets the document, its data source and
 * start page, switches to full-page mode, marks the document as the one being read, and reports it
 * to analytics. Each page change keeps currentPageURL in step with the page control. When the app
 * has no document picker, the refresh label and button are shown, and the label is handed to
 * AppDelegate until this view unloads.
 */
package com.altero.pugpig.products;

import android.view.View;
import android.widget.TextView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/**
 * The reader: an edition's pages, in full-page mode, from the page asked for. Without a document
 * picker it shows when the feed was last refreshed and offers a refresh.
 */
public class DocumentViewController extends ContentViewController
{
    public DocumentViewController()
    {
        super(R.layout.content);
    }

    @Override
    public void init()
    {
        super.init();
        // Set in init, before viewDidLoad, so the base class passes it to the page control as its
        // zoom-on-thumbnail setting.
        canZoomPages = true;
    }

    @Override
    public void viewDidLoad()
    {
        super.viewDidLoad();
        if (!appDelegate().hasDocumentPicker) {
            TextView refreshedAgo = (TextView) findViewById(R.id.refreshedAgo);
            refreshedAgo.setVisibility(View.VISIBLE);
            appDelegate().refreshedAgoLabel = refreshedAgo;
            appDelegate().updateRefreshedAgoLabel();
            View refresh = findViewById(R.id.refreshButton);
            refresh.setVisibility(View.VISIBLE);
            refresh.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    appDelegate().updateCurrentDocument();
                }
            });
        }
    }

    @Override
    public void viewDidUnload()
    {
        // Clears AppDelegate's label only while it is still this view's, so a label handed over by
        // a newer screen is kept.
        if ((appDelegate() != null) && (appDelegate().refreshedAgoLabel == findViewById(R.id.refreshedAgo))) {
            appDelegate().refreshedAgoLabel = null;
        }
        super.viewDidUnload();
    }

    /** Shows the document at the page of pageURL, or at its first page, and makes it the one being read. */
    public void openDocument(Document document, URL pageURL)
    {
        setDocument(document);
        setTitle(document.name());
        DocumentManager.sharedManager().setCurrentlyReadingDocument(document);
        DocumentDataSource dataSource = document.dataSource();
        openDataSource(dataSource, null, null);
        // Without a URL or data source the number is -1, and Math.max turns any negative number
        // into page 0, the first page.
        int pageNumber = ((pageURL != null) && (dataSource != null)) ? dataSource.pageNumberForURL(pageURL) : -1;
        pageControl().setPageNumber(Math.max(pageNumber, 0));
        pageControl().setFullPageMode(true);
        // Read after the page number is set so the URL matches the page now showing.
        setCurrentPageURL(pageControl().currentPageURL());
        setTableOfContentsForDocument(document);
        KGAnalyticsManager.sharedInstance().trackDocumentOpen(document);
        becomeScreen();
    }

    @Override
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
    {
        super.observeValueForKeyPath(keyPath, object, change, context);
        if ("pageNumber".equals(keyPath)) {
            setCurrentPageURL(pageControl().currentPageURL());
        }
    }

    /** Back from an edition goes to the picker; without one the app closes. */
    @Override
    void closeViewController()
    {
        // Back from the thumbnails of a zoomable document returns to full page first; the next
        // back goes to the picker, or closes the app when there is none.
        if (canZoomPages && !pageControl().isFullPageMode()) {
            pageControl().setFullPageMode(true, true);
        } else if (appDelegate().hasDocumentPicker) {
            appDelegate().returnToDocumentPicker();
        } else {
            appDelegate().closeApp();
        }
    }
}

/*
 * Robolectric test that runs the app into the reader on the fixture's newest edition. It then
 * checks the refreshed-ago label, a link turning the page, and the refresh button returning to the
 * splash. The delegate holds the reader's label while the reader shows it and drops it on refresh.
 */
package com.altero.pugpig.products;

import android.widget.TextView;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.host.AppHost;
import com.altero.pugpig.net.FeedFixture;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.lib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest
{
    private FeedFixture feed;

    @Before
    public void setUp() throws Exception
    {
        TestApp.start();
        feed = new FeedFixture().start();
    }

    @After
    public void tearDown()
    {
        feed.stop();
    }

    @Test
    public void readerShowsRefreshedAgoTurnsPagesAndRefreshes() throws Exception
    {
        AppHost host = new AppHost();
        host.launch(null);
        // 6000 ms of host time lets start-up finish and the reader open before its views are read.
        host.run(6000);
        DocumentViewController reader = (DocumentViewController) host.current();
        AppDelegate delegate = (AppDelegate) Application.delegate();
        TextView label = reader.findViewById(R.id.refreshedAgo);
        assertSame(label, delegate.refreshedAgoLabel);
        assertTrue(label.getText().toString(), label.getText().toString().startsWith("Refreshed"));
        URL second = DocumentManager.sharedManager().currentlyReadingDocument().dataSource().urlForPageNumber(1);
        assertEquals(DocumentManager.sharedManager().currentlyReadingDocument().dataSource().urlForPageNumber(0).toExternalForm(),
                shadowOf(reader.pageControl().webView()).getLastLoadedUrl());

        // a link to a page of the edition turns to it
        reader.pageControl().webView().getWebViewClient().shouldOverrideUrlLoading(reader.pageControl().webView(), second.toExternalForm());
        assertEquals(1, reader.pageControl().pageNumber());
        assertEquals(second, reader.currentPageURL());

        reader.findViewById(R.id.refreshButton).performClick();
        host.run(300);
        // Refreshing leaves the reader, so the delegate no longer holds its label.
        assertNull(delegate.refreshedAgoLabel);
        assertTrue(host.current() instanceof StartViewController);
    }
}

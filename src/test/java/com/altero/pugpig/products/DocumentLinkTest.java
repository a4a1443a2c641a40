/*
 * Robolectric tests that hand deep links to the app delegate and check which reader page ends up
 * showing. Each test launches an AppHost against a running FeedFixture and waits until a document
 * is being read, so the reader exists before the link arrives.
 */
package com.altero.pugpig.products;

import android.net.Uri;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.host.AppHost;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.FeedFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.altero.pugpig.net.FeedFixture.delegate;
import static com.altero.pugpig.net.FeedFixture.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DocumentLinkTest
{
    private FeedFixture feed;
    private AppHost host;

    @Before
    public void setUp() throws Exception
    {
        TestApp.start();
        feed = new FeedFixture().start();
        host = new AppHost();
        host.launch(null);
        waitFor(host, () -> DocumentManager.sharedManager().currentlyReadingDocument() != null);
    }

    @After
    public void tearDown()
    {
        feed.stop();
    }

    /**
     * Casts the host's current screen to DocumentViewController, so this is only valid while the
     * reader is in front.
     */
    private int readerPage()
    {
        return ((DocumentViewController) host.current()).pageControl().pageNumber();
    }

    @Test
    public void aContentLinkOpensTheEditionAtThePage()
    {
        Document july = DocumentManager.sharedManager().documentWithUuid("edition-2026-07");
        String page = july.dataSource().urlForPageNumber(2).toExternalForm();
        // Uri.encode percent-encodes the page URL so its own slashes, colons and query characters
        // stay inside the pageURL parameter instead of splitting the outer link.
        delegate().handleDeepLink(Uri.parse("pugpig://content?editionID=edition-2026-07&pageURL=" + Uri.encode(page)));
        host.run(500);
        assertEquals(2, readerPage());
    }

    @Test
    public void aWebPageLinkOpensItsEditionAtThatPage()
    {
        // Clearing the current document first lets the wait below see the link itself open an
        // edition again.
        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
        delegate().handleDeepLink(Uri.parse(feed.endpoint.replace("feed.xml", "editions/july/news.html")));
        waitFor(host, () -> DocumentManager.sharedManager().currentlyReadingDocument() != null);
        host.run(500);
        assertEquals(1, readerPage());
    }
}

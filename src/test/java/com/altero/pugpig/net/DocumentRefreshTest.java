/*
 * Drives documents against a FeedFixture feed. Refreshing turns feed entries into Document
 * objects, and downloads give them pages. The tests check states, survival across a restart, page
 * tokens, clearing of old editions and a full reset. Each test begins with TestApp.start, a
 * started fixture, an initialised delegate and SingleFileDocumentType registered, and the fixture
 * is stopped afterwards. As the assertions show, state() is 0 before any download and 5 after one,
 * and 1 is what the changed edition reaches after a second refresh.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.host.AppHost;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.net.documenttype.SingleFileDocumentType;
import com.altero.pugpig.util.Dictionary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import static com.altero.pugpig.net.FeedFixture.delegate;
import static com.altero.pugpig.net.FeedFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DocumentRefreshTest
{
    private FeedFixture feed;

    @Before
    public void setUp() throws Exception
    {
        TestApp.start();
        feed = new FeedFixture().start();
        delegate().init();
        SingleFileDocumentType.register();
    }

    @After
    public void tearDown()
    {
        feed.stop();
    }

    private static Document doc(String uuid)
    {
        return DocumentManager.sharedManager().documentWithUuid(uuid);
    }

    @Test
    public void feedEntriesBecomeDocumentsInFeedOrder()
    {
        feed.refresh();
        Document july = doc("edition-2026-07");
        assertEquals(Arrays.asList("edition-2026-07", "edition-2026-06-premium", "edition-2026-brochure"),
                Arrays.asList(DocumentManager.sharedManager().documents().stream().map(Document::uuid).toArray()));
        assertEquals("July 2026", july.name());
        assertEquals("primary; group=Monthly", july.categoryWithScheme("http://schema.pugpig.com/attributes"));
        assertEquals(new Date(1782892800000L), july.updatedDate());
        assertFalse(july.requiresAuthorisation());
        assertTrue(doc("edition-2026-06-premium").requiresAuthorisation());
        assertTrue(PPDocumentUtils.hasCustomDataSource(doc("edition-2026-brochure")));
        assertEquals(0, july.state());
        assertNull(july.dataSource());
    }

    @Test
    public void aSecondRefreshMarksTheChangedDownloadedEditionNewAndDocumentsSurviveARestart() throws Exception
    {
        feed.refresh();
        FeedFixture.download(doc("edition-2026-07"));
        FeedFixture.download(doc("edition-2026-brochure"));
        assertEquals(5, doc("edition-2026-07").state());
        assertEquals(5, doc("edition-2026-brochure").state());

        // start resets every static and initialises the app again, so July's state and page count
        // here come from what was stored, not from objects left in memory.
        TestApp.start();
        delegate().init();
        assertEquals(5, doc("edition-2026-07").state());
        assertEquals(3, doc("edition-2026-07").dataSource().numberOfPages());

        // Shifts July's updated time by a day. The match includes the following category tag, so
        // it hits the updated element that precedes a category.
        feed.edit("feed.xml", "<updated>2026-07-01T08:00:00Z</updated>\n    <category", "<updated>2026-07-02T08:00:00Z</updated>\n    <category");
        delegate().setActiveEndpoint(feed.endpoint);
        delegate().refreshDocuments();
        // The refresh completes asynchronously, so the test polls until loading has stopped and
        // July has state 1. The unedited brochure keeps 5.
        waitFor(null, () -> !delegate().isLoading() && (doc("edition-2026-07").state() == 1));
        assertEquals(5, doc("edition-2026-brochure").state());
    }

    @Test
    public void aPageTokenFindsTheSamePageAgainAndReadsBack()
    {
        feed.refresh();
        Document july = doc("edition-2026-07");
        FeedFixture.download(july);
        DocumentExtendedDataSource pages = (DocumentExtendedDataSource) july.dataSource();
        assertEquals("Vertical", pages.propertiesForPageNumber(1, "http://schema.pugpig.com/pane_model").get(0));
        PPUniquePageToken token = PPUniquePageToken.uniqueTokenForCurrentPage(pages, 1);
        // The token goes to JSON text and back, is then rebuilt against the same cache, and must
        // equal the original.
        PPUniquePageToken back = PPUniquePageToken.uniqueTokenWithSerialisedDictionary(
                Dictionary.fromJSONString(token.serialisableDictionaryWithCache(july.cache()).toJSONString()), july.cache());
        assertEquals(token, back);
        assertEquals(1, PPUniquePageToken.pageNumberForUniquePageToken(back, july.dataSource()));
    }

    @Test
    public void clearOldEditionsClearsOnlyEditionsUsedBeforeTheCutoff() throws Exception
    {
        feed.refresh();
        Document july = doc("edition-2026-07");
        Document brochure = doc("edition-2026-brochure");
        FeedFixture.download(july);
        FeedFixture.download(brochure);
        java.lang.reflect.Field downloaded = Document.class.getDeclaredField("lastDownloadedDate");
        downloaded.setAccessible(true);
        // 40L keeps the product in long arithmetic: 40 × 24 × 3600 × 1000 = 3,456,000,000 ms,
        // which is above the int maximum of 2,147,483,647. July's last download therefore looks 40
        // days old, while the brochure's is fresh.
        downloaded.set(july, new Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000));
        delegate().clearOldEditions();
        // Clearing is asynchronous. State 0 with no data source and no directory is what a cleared
        // edition looks like here.
        waitFor(null, () -> july.state() == 0);
        assertNull(july.dataSource());
        assertFalse(july.directory().exists());
        assertEquals(5, brochure.state());
    }

    @Test
    public void resetArchivesAndRemovesEveryDocumentThenPicksAnEndpointAgain()
    {
        AppHost host = new AppHost();
        host.launch(null);
        // Launching the host on its own is expected to fetch the feed and download July.
        waitFor(host, () -> (doc("edition-2026-07") != null) && (doc("edition-2026-07").state() == 5));
        delegate().reset();
        // reset drops the active endpoint immediately, before its clearing work finishes.
        assertNull(delegate().activeEndpoint());
        // Lets the host run so that the reset's progress text is on screen.
        host.run(1500);
        assertTrue(host.screenTexts().contains("Clearing content, please do not close the app…"));
        waitFor(host, () -> !delegate().isResetting());
        assertTrue(DocumentManager.sharedManager().documents().isEmpty());
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "documents/edition-2026-07").exists());
        // After the reset ends and the host runs on, the fixture's endpoint is chosen again.
        host.run(3000);
        assertEquals(feed.endpoint, delegate().activeEndpoint());
    }
}

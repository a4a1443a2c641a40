/*
 * Robolectric tests of downloading editions from a local copy of the sample feed: the retries of a
 * failing asset, a single credential renewal after a 401, and the global credentials sent to the
 * endpoint host. Each test starts the app and serves the feed through FeedFixture. It then makes
 * that feed the active endpoint and reads it, so doc() can find the editions. The server is
 * stopped after each test.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.stubs.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

import static com.altero.pugpig.net.FeedFixture.delegate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadDelegateTest
{
    private FeedFixture feed;

    @Before
    public void setUp() throws Exception
    {
        TestApp.start();
        // The fixture's constructor writes its endpoint into the settings before init runs, and
        // start binds the server so the later refresh can reach it.
        feed = new FeedFixture().start();
        delegate().init();
        delegate().setActiveEndpoint(feed.endpoint);
        // Reads the feed into DocumentManager so that doc() can find the editions listed in it by
        // uuid.
        feed.refresh();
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
    public void aFailingAssetIsRetriedThreeTimesThenTheDownloadFails()
    {
        // Removing the file from the served copy makes every request for that asset fail, while
        // the edition's other files stay available.
        assertTrue(new File(feed.root, "editions/july/news.html").delete());
        Document july = doc("edition-2026-07");
        FeedFixture.download(july);
        // Four requests are the first attempt plus three retries. The cover is requested once, so
        // only the failing asset is retried, and the edition ends in state 0 with no data source.
        assertEquals(4, feed.requests("/editions/july/news.html"));
        assertEquals(1, feed.requests("/editions/july/cover.html"));
        assertEquals(0, july.state());
        assertNull(july.dataSource());
    }

    @Test
    public void a401RenewsTheCredentialsOnceAfterTheIssueCompletes() throws Exception
    {
        final int[] asked = {0};
        // Swaps the shared PPPurchasesManager for a subclass that only counts purchaseDocument
        // calls, so the renewal that the download asks for can be observed.
        Field shared = PPPurchasesManager.class.getDeclaredField("sharedManager");
        shared.setAccessible(true);
        shared.set(null, new PPPurchasesManager()
        {
            @Override
            public void purchaseDocument(Document document)
            {
                asked[0]++;
            }
        });
        Document premium = doc("edition-2026-06-premium");
        premium.authorise("reader:wrong");
        PPDocumentUtils.purchaseDocument(premium);
        // A null host makes waitFor idle the main looper, and the wait ends once the download has
        // asked for a renewal.
        FeedFixture.waitFor(null, () -> asked[0] == 1);
        assertNull("credentials dropped for the renewal", premium.credentials());
        assertEquals(0, premium.state());
        // After the renewal request the credentials are cleared, the edition is back in state 0
        // and the page list was fetched four times.
        assertEquals(4, feed.requests("/editions/premium/pages.xml"));

        // Authorising again with the same wrong credentials and downloading a second time must not
        // ask for another renewal, so the credentials stay set and the count stays at 1.
        premium.authorise("reader:wrong");
        FeedFixture.download(premium);
        assertEquals("no second renewal", "reader:wrong", premium.credentials());
        assertEquals(1, asked[0]);
    }

    @Test
    public void requestsToTheEndpointHostCarryTheGlobalCredentials() throws Exception
    {
        // Sets the delegate's private global credentials directly, so this test depends on that
        // field's name.
        Field credentials = delegate().getClass().getDeclaredField("activeGlobalAuthCredentials");
        credentials.setAccessible(true);
        credentials.set(delegate(), FeedServer.Credentials);
        Document premium = doc("edition-2026-06-premium");
        FeedFixture.download(premium);
        // With those credentials the premium edition downloads fully: it reaches state 5 with both
        // pages in its data source.
        assertEquals(5, premium.state());
        assertEquals(2, premium.dataSource().numberOfPages());
    }
}

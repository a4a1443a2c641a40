package com.altero.pugpig.products;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.FeedFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static com.altero.pugpig.net.FeedFixture.delegate;
import static com.altero.pugpig.net.FeedFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest
{
    private FeedFixture feed;

    @Before
    public void setUp() throws Exception
    {
        TestApp.start();
        feed = new FeedFixture().start();
        delegate().init();
        delegate().setActiveEndpoint(feed.endpoint);
    }

    @After
    public void tearDown()
    {
        feed.stop();
    }

    /**
     * Builds and creates the service and delivers one start command with start id 1, the id that
     * the stop checks below refer to.
     */
    private DownloadService start(String link)
    {
        Intent intent = new Intent();
        intent.setData(Uri.parse(link));
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void downloadsTheNamedEditionAndStops()
    {
        DownloadService service = start("pugpig://download?editionID=edition-2026-07");
        waitFor(null, () -> shadowOf(service).isStoppedBySelf());
        assertEquals(5, DocumentManager.sharedManager().documentWithUuid("edition-2026-07").state());
        // The other edition in the feed stays at state 0, so only the edition named by editionID
        // is fetched.
        assertEquals(0, DocumentManager.sharedManager().documentWithUuid("edition-2026-06-premium").state());
    }

    /** A request that ends early stops only its own start, not a newer one that is downloading. */
    @Test
    public void anEarlierRequestDoesNotStopANewerDownload()
    {
        DownloadService service = start("pugpig://download?editionID=no-such-edition");
        Intent intent = new Intent().setData(Uri.parse("pugpig://download?editionID=edition-2026-07"));
        // A second start, with id 2, arrives while the first one, for an edition the feed does not
        // have, is still pending.
        service.onStartCommand(intent, 0, 2);
        waitFor(null, () -> shadowOf(service).isStoppedBySelf());
        // The unknown edition ends first and stops with its own id 1. The service then keeps
        // running until the July download finishes and stops with id 2.
        assertEquals(1, shadowOf(service).getStopSelfId());
        waitFor(null, () -> shadowOf(service).getStopSelfId() == 2);
        assertEquals(5, DocumentManager.sharedManager().documentWithUuid("edition-2026-07").state());
    }

    @Test
    public void aPushOnMobileDataWithOnlyWifiDownloadsAllowedStopsWithoutDownloading()
    {
        delegate().setAllowWifiAutomaticDownloads(true);
        delegate().setAllowMobileAutomaticDownloads(false);
        // Reports a connected mobile network, the case that the Wi-Fi-only setting above excludes.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        DownloadService service = start("pugpig://download?editionID=edition-2026-07&triggered_by_push");
        // The check runs without waiting, so the refusal has already happened by the time the
        // start command returns, and the feed was never requested.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, feed.requests("/feed.xml"));
    }
}

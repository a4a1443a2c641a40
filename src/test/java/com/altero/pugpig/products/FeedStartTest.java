/*
 * Robolectric tests of app start-up: the splash screen fetching and opening the newest edition,
 * waiting out a missing network, choosing a feed endpoint from configured rules, and showing an
 * alert when no endpoint is configured. Setup only creates the FeedFixture, and each test decides
 * whether and when to start it, which lets one test launch with the server down. The endpoint test
 * drives the delegate directly, without a host.
 */
package com.altero.pugpig.products;

import android.app.AlertDialog;
import android.widget.ProgressBar;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.host.AppHost;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.FeedFixture;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import static com.altero.pugpig.net.FeedFixture.delegate;
import static com.altero.pugpig.net.FeedFixture.endpointEntry;
import static com.altero.pugpig.net.FeedFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedStartTest
{
    private FeedFixture feed;

    @Before
    public void setUp() throws Exception
    {
        TestApp.start();
        feed = new FeedFixture();
    }

    @After
    public void tearDown()
    {
        feed.stop();
    }

    private static Document reading()
    {
        return DocumentManager.sharedManager().currentlyReadingDocument();
    }

    @Test
    public void splashDownloadsTheLatestEditionWithProgressAndOpensIt() throws Exception
    {
        feed.start();
        final AppHost host = new AppHost();
        host.launch(null);
        // Flags set from inside the lambda, which cannot assign captured locals. The |= keeps each
        // flag true once seen, since the progress bar and the unpacking text are checked on each
        // poll while the splash is in front.
        final boolean[] seen = {false, false};
        waitFor(host, () -> {
            if (host.current() instanceof StartViewController) {
                ProgressBar progress = host.current().findViewById(R.id.loadingProgress);
                // Progress only counts when the bar is visible and past zero, so an idle bar does
                // not pass.
                seen[0] |= progress.isShown() && (progress.getProgress() > 0);
                seen[1] |= host.screenTexts().contains("Unpacking…");
            }
            return reading() != null;
        });
        assertTrue("progress shown", seen[0]);
        assertTrue("unpacking shown", seen[1]);
        assertEquals("edition-2026-07", reading().uuid());
        assertEquals(5, reading().state());
        assertTrue(host.current() instanceof DocumentViewController);
    }

    @Test
    public void withTheServerStoppedTheSplashWaitsForTheNetworkThenRetries() throws Exception
    {
        final AppHost host = new AppHost();
        host.launch(null);
        // The fixture is not started yet, so launch can only reach the network message. Starting
        // it afterwards checks that the splash retries without further input.
        waitFor(host, () -> String.join(" ", host.screenTexts()).contains("requires a network connection"));
        feed.start();
        waitFor(host, () -> reading() != null);
        assertEquals("edition-2026-07", reading().uuid());
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void endpointRulesChooseOneAndAStaleStoredEndpointIsDropped()
    {
        // The three rules are a catch-all '*', 'firstrun:*' and the country code FR. Under the
        // en-GB qualifier above, FR does not match, and the first pick returns the first-run URL
        // rather than the catch-all.
        ArrayList<Dictionary> endpoints = new ArrayList<>();
        endpoints.add(endpointEntry("Anywhere", "http://127.0.0.1:1/any.xml", "*"));
        endpoints.add(endpointEntry("First run", "http://127.0.0.1:1/first.xml", "firstrun:*"));
        endpoints.add(endpointEntry("France", "http://127.0.0.1:1/fr.xml", "FR"));
        PPConfig.sharedConfig().settings().setObject(endpoints, "Endpoints");
        delegate().pickEndpoint();
        assertEquals("http://127.0.0.1:1/first.xml", delegate().activeEndpoint());

        // The UK entry is added to the same list object already set under Endpoints.
        endpoints.add(endpointEntry("UK", "http://127.0.0.1:1/uk.xml", "GB"));
        delegate().setActiveEndpoint(null);
        UserDefaults defaults = new UserDefaults();
        // Stores a URL that no entry lists, so activeEndpoint must report null rather than return
        // it.
        defaults.setObject("http://127.0.0.1:1/gone.xml", "KGActiveEndpoint");
        defaults.synchronize();
        assertNull(delegate().activeEndpoint());
        delegate().pickEndpoint();
        // This second pick no longer takes the first-run entry, and GB matches the en-GB
        // qualifier.
        assertEquals("http://127.0.0.1:1/uk.xml", delegate().activeEndpoint());

        // Index 3 is the UK entry just added. With no country match left, the catch-all is chosen.
        endpoints.remove(3);
        delegate().setActiveEndpoint(null);
        delegate().pickEndpoint();
        assertEquals("http://127.0.0.1:1/any.xml", delegate().activeEndpoint());
    }

    @Test
    public void noEndpointShowsTheNoFeedAlert()
    {
        // An empty Endpoints list leaves nothing to pick, so launch ends in the No OPDS Feed
        // alert.
        PPConfig.sharedConfig().settings().setObject(new ArrayList<Dictionary>(), "Endpoints");
        AppHost host = new AppHost();
        host.launch(null);
        host.run(3000);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No OPDS Feed", org.robolectric.Shadows.shadowOf(alert).getTitle().toString());
    }
}

/*
 * Checks how PPBrowserHelper.openURL routes four kinds of link once the app has run for 2 s. An
 * internal-http link opens BrowserViewController on the plain http URL, mailto and tel links start
 * chooser intents, and an external-http link starts a view intent for the plain http URL while the
 * in-app browser stays on top.
 */
package com.altero.pugpig.ui;

import android.content.Intent;
import android.os.Looper;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.host.AppHost;
import com.altero.pugpig.util.PPBrowserHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest
{
    /**
     * Used instead of host.run, which would take the started intent off the queue itself: this
     * idles the main looper and then reads the next queued intent.
     */
    private static Intent next()
    {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void linksGoToChoosersTheInAppBrowserOrOutside() throws Exception
    {
        TestApp.start();
        AppHost host = new AppHost();
        host.launch(null);
        host.run(2000);

        PPBrowserHelper.openURL(new URL("internal-http://127.0.0.1:18766/page.html"));
        host.run(500);
        BrowserViewController browser = (BrowserViewController) host.current();
        // The internal- prefix is gone from the URL that the web view loaded.
        assertEquals("http://127.0.0.1:18766/page.html", shadowOf(browser.webView()).getLastLoadedUrl());

        PPBrowserHelper.openURL(new URL("mailto:editor@example.com"));
        Intent mail = next();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        // The chooser wraps the real intent in EXTRA_INTENT, and for a mailto link that intent is
        // ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        PPBrowserHelper.openURL(new URL("tel:0123456"));
        Intent tel = next();
        assertEquals(Intent.ACTION_CHOOSER, tel.getAction());
        assertEquals("tel:0123456", ((Intent) tel.getParcelableExtra(Intent.EXTRA_INTENT)).getData().toString());

        PPBrowserHelper.openURL(new URL("external-http://127.0.0.1:18766/out.html"));
        Intent out = next();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("http://127.0.0.1:18766/out.html", out.getData().toString());
        // The external link left the app, so the browser opened earlier is still the top activity.
        assertTrue(host.current() instanceof BrowserViewController);
    }
}

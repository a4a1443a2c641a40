/*
 * Exercises the capture of user details through AppDelegate. The start helper sets one local feed
 * endpoint and a User Details rule of Sessions and Timeout, then calls delegate.init; it creates
 * the feed fixture once per test, and the fixture is stopped after each test. One test starts
 * twice to reach a second session, opens a downloaded document and checks that the form appears
 * and that Skip removes the session count. The other fills the form through send and checks an
 * address that is refused, the push tags, the stored capture time and a provider that throws.
 */
package com.altero.pugpig.ui.userdetailscapture;

import android.app.Activity;
import android.widget.EditText;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.host.AppHost;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.FeedFixture;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;
import com.urbanairship.UAirship;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserDetailsTest
{
    private FeedFixture feed;

    @After
    public void stopFeed()
    {
        feed.stop();
    }

    /** Starts the app as a new process would (AppDelegate.init), on the sample feed, with these capture rules. */
    private AppDelegate start(int sessions, int timeout) throws IOException
    {
        TestApp.start();
        // A second start call in the same test reuses the running fixture, and stopFeed needs feed
        // set, so each test must call start.
        feed = (feed != null) ? feed : new FeedFixture().start();
        Dictionary settings = PPConfig.sharedConfig().settings();
        ArrayList<Object> endpoints = new ArrayList<>();
        endpoints.add(FeedFixture.endpointEntry("Local", feed.endpoint, "*"));
        settings.setObject(endpoints, "Endpoints");
        // For start(1, 2) this builds {"Rules": {"Sessions": 1, "Timeout": 2}}.
        settings.setObject(Dictionary.fromJSONString(
                "{\"Rules\": {\"Sessions\": " + sessions + ", \"Timeout\": " + timeout + "}}"), "User Details");
        AppDelegate delegate = (AppDelegate) Application.delegate();
        delegate.init();
        return delegate;
    }

    /**
     * Fills the top activity's name and email fields, presses Send and returns that form, so
     * callers can check whether it is finishing.
     */
    private static Activity send(AppHost host, String name, String email)
    {
        Activity form = host.current();
        ((EditText) form.findViewById(R.id.userDetailsName)).setText(name);
        ((EditText) form.findViewById(R.id.userDetailsEmail)).setText(email);
        form.findViewById(R.id.userDetailsSend).performClick();
        return form;
    }

    /** J14: with Sessions=1 and Timeout=2 the second session asks 10 s into a document; Skip resets the count. */
    @Test
    public void secondSessionAsksInADocumentAndSkipResetsTheCount() throws IOException
    {
        start(1, 2);
        // Starting a second time acts as a new process launch, which raises the stored session
        // count to the 2 checked below.
        AppDelegate delegate = start(1, 2);
        feed.refresh();
        Document doc = DocumentManager.sharedManager().documents().get(0);
        FeedFixture.download(doc);
        AppHost host = new AppHost();
        delegate.openDocument(doc);
        // The document viewer is checked after 11 s, and the form is expected only after 2 s more.
        host.run(11000);
        assertTrue(host.current() instanceof DocumentViewController);
        host.run(2000);
        assertTrue(host.current() instanceof UserDetailsViewController);
        // Read through a new UserDefaults, so this is the stored value.
        assertEquals(2, new UserDefaults().integerForKey("PPUserCaptureSessionCount"));

        host.current().findViewById(R.id.userDetailsSkip).performClick();
        // run(0) still makes one pass, which hands the finished form to the host so that the
        // document comes back on top.
        host.run(0);
        assertTrue(host.current() instanceof DocumentViewController);
        // Skip removes the key rather than writing zero.
        assertFalse(new UserDefaults().keyExists("PPUserCaptureSessionCount"));
    }

    /** J14: Send hands the details to the push provider; no address, or a provider that fails, is handled. */
    @Test
    public void sendHandsTheDetailsToThePushProvider() throws IOException
    {
        AppDelegate delegate = start(4, 60);
        AppHost host = new AppHost();
        delegate.captureUserDetails();
        // The single pass of run(0) puts the activity started by captureUserDetails on top before
        // send reads it.
        host.run(0);
        // The address "ada" is refused, so the form stays open.
        assertFalse(send(host, "Ada Reader", "ada").isFinishing());

        Activity form = send(host, "Ada Reader", "ada@example.com");
        assertTrue(form.isFinishing());
        // With the default provider, the details arrive as push manager tags of the form
        // Name:value and Email:value.
        assertTrue(UAirship.shared().getPushManager().getTags().containsAll(
                Arrays.asList("Name:Ada Reader", "Email:ada@example.com")));
        assertTrue(new UserDefaults().integerForKey("PPUserCaptureTimeCaptured") != 0);

        // The provider is swapped directly on the delegate. When it throws, the form still
        // finishes, the capture time key is removed, and the exception text is logged as an
        // analytics event.
        delegate.pushProvider = new FailingProvider();
        delegate.captureUserDetails();
        host.run(0);
        assertTrue(send(host, "Ada Reader", "ada@example.com").isFinishing());
        assertFalse(new UserDefaults().keyExists("PPUserCaptureTimeCaptured"));
        String log = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            log += item.msg + "\n";
        }
        assertTrue(log.contains("KGLogAnalytics: EVENT: UserDataCaptureFailed - java.io.IOException: offline\n"));
    }

    /**
     * Implements both interfaces so it can be assigned as the delegate's pushProvider: its init
     * methods return the provider itself, and setUserData always throws IOException("offline").
     */
    private static class FailingProvider implements KGPushProvider, PPUserData
    {
        public Object init()
        {
            return this;
        }

        public Object init(Dictionary options)
        {
            return this;
        }

        public void didReceiveNotification(Dictionary options)
        {
        }

        public void setUserData(Dictionary userData) throws Exception
        {
            throw new IOException("offline");
        }
    }
}

/*
 * Robolectric tests of the logged analytics, the renaming of stored auth keys and the reporting of
 * download state changes. Each simulated start goes through TestApp.start and configure, which
 * keep one FeedFixture for the whole test and point the Endpoints setting at it. start then
 * launches a fresh AppHost. The assertions read the Android log captured by ShadowLog, joined into
 * one string, and the fixture's server is stopped after each test.
 */
package com.altero.pugpig.net.analytics;

import android.content.SharedPreferences;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.host.AppHost;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.FeedFixture;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.ui.PPConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
    private FeedFixture feed;

    @After
    public void stopFeed()
    {
        if (feed != null) {
            feed.stop();
        }
    }

    /** Starts the app as a new process would, on the sample feed; the shipped settings name both analytics. */
    private AppHost start() throws IOException
    {
        // Each call makes a new host on the same feed, so a second call acts like a later start of
        // the app.
        configure();
        AppHost host = new AppHost();
        host.launch(null);
        return host;
    }

    private AppDelegate configure() throws IOException
    {
        TestApp.start();
        // The feed is made once per test, so later starts reuse the same port, files and request
        // counts.
        if (feed == null) {
            feed = new FeedFixture().start();
        }
        // The endpoint list is written after TestApp.start, so every simulated start sees the
        // fixture's endpoint.
        ArrayList<Object> endpoints = new ArrayList<>();
        endpoints.add(FeedFixture.endpointEntry("Local", feed.endpoint, "*"));
        PPConfig.sharedConfig().settings().setObject(endpoints, "Endpoints");
        return (AppDelegate) Application.delegate();
    }

    private static String log()
    {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only each entry's message is kept, followed by a newline, and the line-based
            // patterns below depend on that.
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    private static int count(String text, String line)
    {
        // String.split takes a regular expression, and with limit -1 it keeps trailing empty
        // pieces, so the number of pieces minus one is the count. For example, splitting
        // "a\nX\nX\n" on "X\n" gives three pieces, a count of 2. The lines passed in contain no
        // regex special characters.
        return text.split(line, -1).length - 1;
    }

    /** J14: the start logs the analytics lines, and the first run only on the first start. */
    @Test
    public void startLogsTheAnalyticsAndTheFirstRunOnce() throws IOException
    {
        AppHost host = start();
        FeedFixture.waitFor(host, () -> host.current() instanceof DocumentViewController);
        // Runs for another second after the viewer appears so that the screen events it logs are
        // captured.
        host.run(1000);
        String log = log();
        assertTrue(log.contains("KGLogAnalytics: Log analytics running\n"));
        assertEquals(1, count(log, "KGLogAnalytics: EVENT: trackFirstRun\n"));
        assertTrue(log.contains("KGLogAnalytics: EVENT: OPDS Feed Checked: " + feed.endpoint + "\n"));
        assertEquals(1, count(log, "KGLogAnalytics: EVENT: Download Start: "));
        assertEquals(1, count(log, "KGLogAnalytics: EVENT: Download End: "));
        // A SCREEN line must be followed at once by a SCREEN DETAILS line, and some screen name
        // must end in "/page 1".
        assertTrue(log.matches("(?s).*KGLogAnalytics: SCREEN: [^\n]+\nKGLogAnalytics: SCREEN DETAILS: .*"));
        assertTrue(log.matches("(?s).*KGLogAnalytics: SCREEN: [^\n]+/page 1\n.*"));

        ShadowLog.clear();
        // Clearing the log first means this start is judged alone: the analytics start again, but
        // the first run is not tracked a second time.
        start().run(1000);
        assertTrue(log().contains("KGLogAnalytics: Log analytics running\n"));
        assertEquals(0, count(log(), "trackFirstRun"));
    }

    /** J14: an old auth token's name becomes the MD5 name in every key; a later start keeps them, and an empty name renames no other key. */
    @Test
    public void migrationRenamesTheOldNameInEveryKey() throws IOException
    {
        // Seeds the preference file the migration reads with keys under the old name and one
        // unrelated key.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Pugpig.Application", 0);
        prefs.edit().putString("KGPPAuthTokenOldAccount", "token").putBoolean("KGPPSubscribedOldAccount", true)
                .putString("PPOther", "kept").commit();
        configure().init();
        Map<String, ?> migrated = Application.preferences().getAll();
        String md5 = null;
        for (String key : migrated.keySet()) {
            assertTrue(key, !key.contains("OldAccount"));
            // "KGPPAuthToken" is 13 characters long, so the rest of that key is the new name; the
            // loop keeps the last such key.
            md5 = key.startsWith("KGPPAuthToken") ? key.substring(13) : md5;
        }
        // The new name must be 32 lowercase hex digits, both values must move under it, and
        // PPOther keeps its value.
        assertTrue(md5.matches("[0-9a-f]{32}"));
        assertEquals("token", migrated.get("KGPPAuthToken" + md5));
        assertEquals(true, migrated.get("KGPPSubscribed" + md5));
        assertEquals("kept", migrated.get("PPOther"));

        // Running the migration again on the already renamed keys leaves them in place.
        configure().init();
        assertEquals("token", Application.preferences().getString("KGPPAuthToken" + md5, null));
        assertTrue(Application.preferences().getBoolean("KGPPSubscribed" + md5, false));

        // a token under the bare prefix has an empty old name: only that key takes the new name
        Application.preferences().edit().remove("KGPPAuthToken" + md5).putString("KGPPAuthToken", "bare").commit();
        configure().init();
        assertEquals("bare", Application.preferences().getString("KGPPAuthToken" + md5, null));
        assertEquals("kept", Application.preferences().getString("PPOther", null));
    }

    /** A download that falls back to not downloaded is a failure; changes while muted are not reported. */
    @Test
    public void failedDownloadIsReportedAndMutedChangesAreNot() throws IOException
    {
        configure().init();
        feed.refresh();
        ((AppDelegate) Application.delegate()).setOPDSUpdated(new URL(feed.endpoint), null);
        Document doc = DocumentManager.sharedManager().documents().get(0);
        ShadowLog.clear();
        // Moving to state 2 and straight back to 0 is logged as a download start followed by a
        // download failure.
        PPDocumentUtils.setState(doc, 2);
        PPDocumentUtils.setState(doc, 0);
        // While the document is muted, the move through 2 to 5 logs nothing, and unmuting
        // afterwards does not report it later.
        KGAnalyticsHelper.sharedInstance().muteUpdatesForDocument(doc);
        PPDocumentUtils.setState(doc, 2);
        PPDocumentUtils.setState(doc, 5);
        KGAnalyticsHelper.sharedInstance().unmuteUpdatesForDocument(doc);
        // The multiline pattern deletes every line that does not begin with the download event
        // prefix, which must leave exactly the two expected lines.
        assertEquals("KGLogAnalytics: EVENT: Download Start: " + doc.name() + "\nKGLogAnalytics: EVENT: Download Failed: "
                + doc.name() + "\n", log().replaceAll("(?m)^(?!KGLogAnalytics: EVENT: Download).*\n", ""));
    }
}

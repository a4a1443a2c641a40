/*
 * Robolectric tests of push notifications through Airship. They cover building the provider from
 * the settings, downloading or opening an edition from a push, the analytics tags and events a
 * download adds, and the app's own notifications. setUp starts the app with the fixture feed as
 * the active endpoint. push delivers a broadcast to KGUASDKIntentReceiver and idles the main
 * looper so that it is handled before the test continues. The application's started-service queue
 * is inspected to follow how a push reaches AppService and DownloadService.
 */
package com.altero.pugpig.net.pushnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.host.AppHost;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.FeedFixture;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppService;
import com.altero.pugpig.products.AppViewController;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.DownloadService;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.UAirship;
import com.urbanairship.analytics.CustomEvent;
import com.urbanairship.push.PushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
    /**
     * The uuid of the edition that every push in these tests points at.
     */
    private static final String X = "edition-2026-07";
    private final AppHost host = new AppHost();
    private Context app;
    private FeedFixture feed;

    @Before
    public void setUp() throws Exception
    {
        TestApp.start(); // also sets the stand-in's statics (UAirship.shared) back to null
        app = RuntimeEnvironment.getApplication();
        feed = new FeedFixture().start();
        FeedFixture.delegate().setActiveEndpoint(feed.endpoint); // chosen at an earlier start
    }

    @After
    public void tearDown()
    {
        feed.stop();
    }

    /** Sends a push intent in the format AirshipReceiver documents, its "^d" action the link. */
    private void push(String action, String link)
    {
        Intent intent = new Intent(action);
        // The explicit component sends the intent straight to the app's receiver.
        intent.setComponent(new ComponentName(app, KGUASDKIntentReceiver.class));
        intent.putExtra(AirshipReceiver.EXTRA_ALERT, "New edition");
        intent.putExtra(AirshipReceiver.EXTRA_ACTIONS, "{\"^d\":\"" + link + "\"}");
        app.sendBroadcast(intent);
        // Idling runs the receiver before push returns, so any service it starts is already
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Document doc(String uuid)
    {
        return DocumentManager.sharedManager().documentWithUuid(uuid);
    }

    @Test
    public void startCreatesTheProviderWhichTakesOffWithTheSettings()
    {
        // Set before launch, so the provider is built with production mode on.
        PPConfig.sharedConfig().pushProviderDictionary().setObject(true, "In Production");
        host.launch(null);

        KGPushProvider provider = FeedFixture.delegate().pushProvider;
        assertTrue(provider instanceof KGUASDKPushNotificationProvider);
        AirshipConfigOptions options = UAirship.shared().getAirshipConfigOptions();
        // The development and production keys and secrets and the sender id all end up in the
        // Airship config options.
        assertEquals(Arrays.asList("DEV_APP_KEY", "DEV_APP_SECRET", "PROD_APP_KEY", "PROD_APP_SECRET", "GCM_SENDER_ID"),
                Arrays.asList(options.developmentAppKey, options.developmentAppSecret, options.productionAppKey,
                        options.productionAppSecret, options.gcmSender));
        assertTrue(options.inProduction);
        assertEquals(PPAppUtils.applicationIcon(), options.notificationIcon);
        PushManager pushManager = UAirship.shared().getPushManager();
        assertTrue(pushManager.getUserNotificationsEnabled());
        assertEquals(R.drawable.notificationicon, pushManager.getNotificationFactory().getSmallIconId());
    }

    @Test
    public void receivedDownloadPushDownloadsTheEdition()
    {
        FeedFixture.delegate().setAllowWifiAutomaticDownloads(true);
        push(AirshipReceiver.ACTION_PUSH_RECEIVED, "pugpig://download?editionID=" + X);

        // getNextStartedService removes the AppService intent from the queue, so the peek below
        // sees the next service started.
        Intent appService = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AppService.class.getName(), appService.getComponent().getClassName());
        // The service is not run automatically, so the test creates it and delivers the intent by
        // hand.
        Robolectric.buildService(AppService.class, appService).create().startCommand(0, 1);
        Intent downloadService = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(DownloadService.class.getName(), downloadService.getComponent().getClassName());
        assertEquals(X, downloadService.getData().getQueryParameter("editionID"));
        // The download request names the edition and is marked as triggered by a push.
        assertTrue(downloadService.getData().getBooleanQueryParameter("triggered_by_push", false));

        // setUp does not read the feed, so the condition checks for null until the edition is
        // known.
        FeedFixture.waitFor(host, () -> (doc(X) != null) && (doc(X).state() == 5));
    }

    @Test
    public void openedDownloadPushOpensTheEditionThroughTheContentLink()
    {
        PPConfig.sharedConfig().settings().setObject(true, "Enable Document Picker");
        host.launch(null);
        FeedFixture.waitFor(host, () -> (doc(X) != null) && (host.current() instanceof DocumentPickerViewController));
        host.run(500); // the start has settled on the picker
        PPDocumentUtils.downloadDocument(doc(X));
        FeedFixture.waitFor(host, () -> doc(X).state() == 5);

        // An opened notification carrying a download link is turned into a content link for
        // AppService, which opens the edition in the viewer.
        push(AirshipReceiver.ACTION_NOTIFICATION_OPENED, "pugpig://download?editionID=" + X);

        // peekNextStartedService leaves the intent queued; its data is the content link rather
        // than the download link that was pushed.
        Intent appService = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals("pugpig://content?editionID=" + X, appService.getDataString());
        FeedFixture.waitFor(host, () -> host.current() instanceof DocumentViewController);
        assertEquals(X, DocumentManager.sharedManager().currentlyReadingDocument().uuid());
    }

    @Test
    public void analyticsAddsDownloadEventAndLoginTags()
    {
        // An empty KGUASDKAnalytics entry is enough to turn that analytics on.
        PPConfig.sharedConfig().analyticsDictionary().setObject(new Dictionary(), "KGUASDKAnalytics");
        push(AirshipReceiver.ACTION_PUSH_RECEIVED, "pugpig://download?editionID=" + X);
        FeedFixture.waitFor(host, () -> (doc(X) != null) && (doc(X).state() == 5));
        PushManager pushManager = UAirship.shared().getPushManager();
        assertTrue(pushManager.getTags().contains("DownloadCompleted:" + X));

        ArrayList<String> events = new ArrayList<>();
        for (CustomEvent event : UAirship.shared().getAnalytics().getEvents()) {
            events.add(event.getEventName());
        }
        // Exactly one custom event is recorded, with the same name as the tag.
        assertEquals(Collections.singletonList("DownloadCompleted:" + X), events);
        // Login adds the LoggedIn tag, and logout removes only that tag, leaving the download tag
        // in place.
        KGAnalyticsManager.sharedInstance().trackLogin();
        assertTrue(pushManager.getTags().contains("LoggedIn"));
        KGAnalyticsManager.sharedInstance().trackLogout();
        assertTrue(!pushManager.getTags().contains("LoggedIn") && pushManager.getTags().contains("DownloadCompleted:" + X));
    }

    @Test
    public void notificationsShowTheAppIconAndOpenTheLink()
    {
        // Shows a notification with id 7, which the shadow NotificationManager then looks up by
        // that id.
        PPAppUtils.showNotification(7, "July 2026", "Ready to read");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("July 2026", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.notificationicon, notification.getSmallIcon().getResId());
        assertTrue(notification.getLargeIcon() != null);

        // The pending intent must open AppViewController as an activity, with the content link as
        // its data.
        PendingIntent pending = PPAppUtils.deepLinkPendingIntent("pugpig://content?editionID=" + X);
        Intent intent = shadowOf(pending).getSavedIntent();
        assertTrue(shadowOf(pending).isActivityIntent());
        assertEquals(AppViewController.class.getName(), intent.getComponent().getClassName());
        assertEquals("pugpig://content?editionID=" + X, intent.getDataString());
    }
}

/*
 * Checks that executing a promo slot through AppDelegate logs a Promo Clicked analytics event with
 * the slot's name, passes the slot's URL to the deep link handler, and starts StartViewController
 * for a page link. No AppHost runs here, so the started activity is read straight from
 * Robolectric's queue of started intents.
 */
package com.altero.pugpig.promoslots;

import android.content.Intent;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.StartViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromoSlotsTest
{
    /** J17: executing a slot tracks the click and follows its link: a page link opens the splash on it. */
    @Test
    public void executeTracksTheClickAndFollowsTheLink() throws Exception
    {
        TestApp.start();
        AppDelegate delegate = (AppDelegate) Application.delegate();
        delegate.init();

        delegate.promoSlotExecute(new PromoSlot("spring-offer", new URL("http://127.0.0.1:8765/editions/1/page1.html")));

        // A newline follows each message, so the checks below match whole log messages ending in
        // "\n".
        String log = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            log += item.msg + "\n";
        }
        assertTrue(log.contains("KGLogAnalytics: EVENT: Promo Clicked - spring-offer\n"));
        assertTrue(log.contains("AppDelegate: handleDeepLink: http://127.0.0.1:8765/editions/1/page1.html\n"));
        // Only the first queued intent is read, so StartViewController must be the first activity
        // that this execution started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartViewController.class.getName(), started.getComponent().getClassName());
    }
}

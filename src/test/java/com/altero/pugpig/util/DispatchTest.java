/*
 * Checks the delayed selector calls of Dispatch and PPDispatchUtils and the observer calls of
 * NotificationCenter by having them call this test's own methods by name. tick, take and onNote
 * each append an entry to calls, so the list shows what ran and in what order. idle advances the
 * main looper's clock by the given number of milliseconds.
 */
package com.altero.pugpig.util;

import android.os.Looper;

import com.altero.pugpig.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DispatchTest
{
    private final ArrayList<String> calls = new ArrayList<>();

    private void tick()
    {
        calls.add("tick");
    }

    private void take(Object value)
    {
        calls.add("take " + value);
    }

    private void onNote(Notification notification)
    {
        calls.add(notification.name() + " from " + notification.object());
    }

    @Before
    public void setUp()
    {
        TestApp.start();
    }

    private void idle(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void delayedSelectorsRunOnTimeUnlessCancelled()
    {
        Dispatch.performSelectorAfterDelay(this, "tick", null, 1.0);
        Dispatch.performSelectorAfterDelay(this, "take", "a", 0.5);
        Dispatch.performSelectorAfterDelay(this, "take", "b", 0.5);
        // Cancelling matches the argument too, so only the "b" request is dropped. "a" runs at 0.5
        // s, inside the first 600 ms, and tick runs at 1.0 s, inside the next 500 ms.
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "take", "b");
        idle(600);
        assertEquals("[take a]", calls.toString());
        idle(500);
        assertEquals("[take a, tick]", calls.toString());

        Dispatch.performSelectorAfterDelay(this, "tick", null, 0.1);
        // Called without a selector, this drops the pending tick, which never shows up in calls.
        Dispatch.cancelPreviousPerformRequest(this);
        PPDispatchUtils.performNewSelectorAfterDelay(this, "take", "c", 0.2);
        // Scheduling the same selector again replaces the pending call, so "take c" appears once
        // after the 1 s idle.
        PPDispatchUtils.performNewSelectorAfterDelay(this, "take", "c", 0.3);
        idle(1000);
        assertEquals("[take a, tick, take c]", calls.toString());
    }

    @Test
    public void notificationsReachMethodsWithAndWithoutArgument()
    {
        Object sender = "sender";
        NotificationCenter.addObserver(this, "onNote", "Changed", null);
        NotificationCenter.addObserver(this, "tick", "Changed", sender);
        NotificationCenter.postNotification("Changed", null);
        NotificationCenter.postNotification("Changed", sender);
        NotificationCenter.postNotification("Other", sender);
        NotificationCenter.removeObserver(this, "Changed", null);
        // onNote has no sender filter and gets both Changed posts, tick is limited to sender and
        // fires only on the second post, and Other reaches no one. Removing with a null sender
        // drops both Changed observers, so this last post adds nothing.
        NotificationCenter.postNotification("Changed", sender);

        assertEquals("[Changed from null, Changed from sender, tick]", calls.toString());
    }
}

/*
 * Checks that a Screen launched through ViewLauncher gets its lifecycle callbacks, the launcher's
 * runnables and the app-wide notifications in a single order. Every event lands in the shared
 * calls list. The Screen's overrides add their own names. note is registered for every
 * notification name and sender, and it adds each notification's name with "Application" and
 * "Notification" cut out.
 */
package com.altero.pugpig.app;


import com.altero.pugpig.TestApp;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ViewControllerBridgeTest
{
    static final ArrayList<String> calls = new ArrayList<>();

    public static class Screen extends AppCompatViewController
    {
        @Override public void init() { calls.add("init"); }
        @Override public void viewDidLoad() { calls.add("viewDidLoad"); }
        @Override public void viewWillAppear() { calls.add("viewWillAppear"); }
        @Override public void viewDidAppear() { calls.add("viewDidAppear"); }
        @Override public void viewWillDisappear() { calls.add("viewWillDisappear"); }
        @Override public void viewDidDisappear() { calls.add("viewDidDisappear"); }
        @Override public void viewDidUnload() { calls.add("viewDidUnload"); }
    }

    public void note(com.altero.pugpig.util.Notification n)
    {
        // For example, a name ApplicationDidBecomeActiveNotification is recorded as
        // DidBecomeActive.
        calls.add(n.name().replace("Application", "").replace("Notification", ""));
    }

    @Before
    public void setUp()
    {
        TestApp.start();
        // The list is cleared after start, so entries left by an earlier test are dropped.
        calls.clear();
        ((AppDelegate) Application.delegate()).init();
        // A null name and a null object match every post.
        NotificationCenter.addObserver(this, "note", null, null);
    }

    @Test
    public void lifecycleAndRunnablesReachTheScreen()
    {
        ViewLauncher launcher = ViewLauncher.launcherForClass(Screen.class);
        // onInitRunnable is set as a field and onLoad through a method; each is checked by where
        // it lands in the order.
        launcher.onInitRunnable = new RunnableWith<Screen>() { public void run(Screen a) { calls.add("onInit"); } };
        launcher.onLoad(new RunnableWith<Screen>() { public void run(Screen a) { calls.add("onLoad"); } });
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class,
                PPAppUtils.getViewControllerIntent(Application.context(), launcher)).setup();
        // pause, stop and destroy drive the second half of the expected order.
        controller.pause().stop().destroy();

        assertEquals("[init, onInit, DidFinishLaunching, DidBecomeActive, viewDidLoad, onLoad, viewWillAppear, "
                + "viewDidAppear, WillResignActive, viewWillDisappear, viewDidDisappear, DidEnterBackground, "
                + "viewDidUnload, WillTerminate]", calls.toString());
    }
}

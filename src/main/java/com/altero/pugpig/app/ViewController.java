/*
 * Sets out what a screen provides: presenting and dismissing other screens through a ViewLauncher,
 * and launching an IntentSender with a completion handler. It also receives calls for view
 * loading, appearance, memory warnings and rotation, and exposes its root ViewGroup.
 */
package com.altero.pugpig.app;

import android.content.Context;
import android.content.IntentSender;
import android.view.ViewGroup;

/**
 * A screen of the app, with the view lifecycle calls that ViewControllerHelper makes.
 */
public interface ViewController
{
    /**
     * Given the result code and the data Intent of an IntentSender started through launchIntent.
     */
    interface IntentCompletionHandler
    {
        void run(int resultCode, android.content.Intent data);
    }

    void presentViewController(ViewLauncher launcher);

    void dismissViewController();

    Context getContext();

    boolean launchIntent(IntentSender intentSender, IntentCompletionHandler handler);

    void init();

    void viewDidLoad();

    void viewDidUnload();

    void viewWillAppear();

    void viewDidAppear();

    void viewWillDisappear();

    void viewDidDisappear();

    void didReceiveMemoryWarning();

    void willRotateToInterfaceOrientation(int toOrientation);

    void didRotateFromInterfaceOrientation(int fromOrientation);

    ViewGroup view();
}

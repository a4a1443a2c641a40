/*
 * Forwards an AppCompat activity's lifecycle, touch, result and configuration callbacks to its own
 * ViewControllerHelper. The helper turns them into ViewController hooks such as viewDidLoad and
 * viewWillAppear, and keeps app-wide foreground state. Each constructor builds the helper and
 * registers the activity with the app delegate, and onDestroy unregisters it. The empty hook
 * methods are for subclasses to override. Analytics are told of appearance on resume and of
 * disappearance on pause.
 */
package com.altero.pugpig.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;

@SuppressLint("Registered")
public class AppCompatViewController extends AppCompatActivity implements ViewController
{
    /**
     * Created in the constructor, before any lifecycle callback, so every override below can call
     * it without a null check.
     */
    private ViewControllerHelper helper = null;

    protected AppCompatViewController()
    {
        helper = new ViewControllerHelper(this);
        ((AppDelegate) Application.delegate()).registerActivity(this);
    }

    /**
     * A non-zero layout resource makes the helper's onCreate set it as the content view, instead
     * of reusing existing content or creating a bare frame.
     */
    protected AppCompatViewController(int layoutResID)
    {
        helper = new ViewControllerHelper(this, layoutResID);
        ((AppDelegate) Application.delegate()).registerActivity(this);
    }

    @Override
    public void presentViewController(ViewLauncher launcher)
    {
        helper.presentViewController(launcher);
    }

    @Override
    public void dismissViewController()
    {
        helper.dismissViewController();
    }

    @Override
    public Context getContext()
    {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // An init-method extra whose wrapped object is null is dropped here. The helper's onCreate
        // needs both init extras, so it then falls back to init() instead of finishing the
        // activity on a null method.
        if (intent.hasExtra(ViewControllerHelper.INIT_METHOD))
        {
            ParcelableIntentExtra piExtra = intent.<ParcelableIntentExtra>getParcelableExtra(ViewControllerHelper.INIT_METHOD);
            if (piExtra.object() == null)
            {
                intent.removeExtra(ViewControllerHelper.INIT_METHOD);
            }
        }

        helper.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        // The helper runs on both sides of super.onStart. Before it, the helper announces a return
        // from background and arms the first-layout listener; after it, the helper counts this
        // activity as started.
        helper.onPreStart();
        super.onStart();
        helper.onPostStart();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        helper.onRestart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        helper.onResume();
        KGAnalyticsManager.sharedInstance().trackViewWillAppear(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        helper.onPause();
        KGAnalyticsManager.sharedInstance().trackViewWillDisappear(this);
    }

    @Override
    protected void onStop()
    {
        // The started count drops and viewWillDisappear runs before super.onStop; viewDidDisappear
        // and any background notification follow it.
        helper.onPreStop();
        super.onStop();
        helper.onPostStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        helper.onDestroy();
        ((AppDelegate) Application.delegate()).unregisterActivity(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        helper.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        helper.onLowMemory();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        helper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean launchIntent(IntentSender intentSender, IntentCompletionHandler handler)
    {
        return helper.launchIntent(intentSender, handler);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e)
    {
        // While the helper reports a presentation in progress it returns true, so the event is
        // consumed and never reaches the views.
        return (helper.dispatchTouchEvent(e)||super.dispatchTouchEvent(e));
    }

    @Override
    public void init()
    {
    }

    @Override
    public void viewDidLoad()
    {
    }

    @Override
    public void viewDidUnload()
    {
    }

    @Override
    public void viewWillAppear()
    {
    }

    @Override
    public void viewDidAppear()
    {
    }

    @Override
    public void viewWillDisappear()
    {
    }

    @Override
    public void viewDidDisappear()
    {
    }

    @Override
    public void didReceiveMemoryWarning()
    {
    }

    @Override
    public void willRotateToInterfaceOrientation(int toOrientation)
    {
    }

    @Override
    public void didRotateFromInterfaceOrientation(int fromOrientation)
    {
    }

    /**
     * Returns the content group chosen in the helper's onCreate; null before onCreate has run.
     */
    @Override
    public ViewGroup view()
    {
        return helper.view();
    }
}

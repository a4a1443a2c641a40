/*
 * Does the shared lifecycle work for view controller activities: each activity owns one instance,
 * while the static fields hold app-wide state shared by all instances. A started-activity count, a
 * foreground-activity slot and a delayed check turn each activity's start, resume, pause and stop
 * into application notifications and delegate calls. These cover launching, becoming active,
 * resigning active, entering background or foreground, and terminating. onCreate unpacks the
 * launch extras, runs the init method and runnable and sets up the content view. onPreStart's
 * first layout pass then fires viewDidLoad, the load runnable and the appear hooks, and clears
 * isPresenting. The helper also tracks rotations by polling the view size, and routes one pending
 * intent-sender result to its handler.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ViewControllerHelper
{
    private static boolean finishedLaunching = false;
    private static boolean isActive = false;
    /**
     * Number of activities between onPostStart and onPreStop; when it reaches zero on a stop, the
     * app is treated as backgrounded.
     */
    private static int activityCount = 0;
    /**
     * The activity resumed most recently and not yet paused; null between one activity's pause and
     * the next one's resume.
     */
    private static Activity foregroundActivity = null;
    /**
     * True from the start of a launch until the launched activity's first layout pass. While true,
     * touches are consumed and PPAppUtils retries launches; PPAppUtils also writes it through
     * reflection.
     */
    private static boolean isPresenting = false;
    /**
     * Set when the last started activity stops, so the next start posts the will-enter-foreground
     * notification once.
     */
    private static boolean appDidEnterBackground = false;

    public static final String INIT_METHOD = "initMethod";
    public static final String INIT_ARGUMENTS = "initArguments";
    public static final String INIT_RUNNABLE = "onInitRunnable";
    public static final String LOAD_RUNNABLE = "onLoadRunnable";

    private int layoutResID;
    private ViewGroup view;
    /**
     * True from onCreate until the first layout pass, so viewDidLoad and the load runnable run
     * once per creation while the appear hooks run on every start.
     */
    private boolean wasCreated = false;
    private Activity activity;
    private int currentOrientation;

    private ViewController.IntentCompletionHandler intentCompletionHandler = null;
    /**
     * Base request code. Each launch increments it first, so the first request uses 9001, and
     * onActivityResult accepts only the latest code.
     */
    private int intentRequestCode = 9000;

    /**
     * Pending size-polling task for a rotation, kept so that a newer configuration change can
     * cancel it.
     */
    private Runnable sizeRunnable;

    ViewControllerHelper(Activity activity)
    {
        this.activity = activity;
    }

    ViewControllerHelper(Activity activity, int layoutResID)
    {
        this.activity = activity;
        this.layoutResID = layoutResID;
    }

    void presentViewController(ViewLauncher launcher)
    {
        // Set before starting, so touches on this activity are swallowed until the new one has
        // laid out.
        isPresenting = true;
        Intent intent = new Intent(activity, launcher.cls);
        // Each extra comes from getParcelable, which yields null if ParcelableIntentExtra cannot
        // be constructed.
        intent.putExtra(INIT_METHOD, getParcelable(launcher.method));
        intent.putExtra(INIT_ARGUMENTS, getParcelable(launcher.args));
        intent.putExtra(INIT_RUNNABLE, getParcelable(launcher.onInitRunnable));
        intent.putExtra(LOAD_RUNNABLE, getParcelable(launcher.onLoadRunnable));
        ParcelableIntentExtra.pushIntent(launcher.cls.getCanonicalName());
        activity.startActivity(intent);
    }

    void dismissViewController()
    {
        activity.finish();
    }

    Context getContext()
    {
        return activity;
    }

    void onCreate(Bundle savedInstanceState)
    {
        Application.initialiseFromActivity(activity);
        currentOrientation = activity.getResources().getConfiguration().orientation;

        // The first created activity becomes top only if none is recorded; otherwise onResume
        // fills that slot when no activity is in the foreground.
        if (Application.topViewController == null)
        {
            Application.topViewController = (ViewController) activity;
        }

        Intent intent = activity.getIntent();

        // Both init extras must be present. A wrapped null method finishes the activity; a null
        // argument array calls Dispatch.invokeMethod with the activity alone, otherwise with the
        // arguments. Without the extras, the controller's own init() runs.
        if (intent.hasExtra(INIT_METHOD) && intent.hasExtra(INIT_ARGUMENTS))
        {

            Method method = (Method) (((ParcelableIntentExtra) (intent.getParcelableExtra(INIT_METHOD))).object());
            Object[] args = (Object[]) (((ParcelableIntentExtra) (intent.getParcelableExtra(INIT_ARGUMENTS))).object());

            if (method == null)
            {
                activity.finish();
            }
            else if (args == null)
            {
                Dispatch.invokeMethod(method, activity);
            }
            else
            {
                Dispatch.invokeMethod(method, activity, args);
            }
        }
        else
        {
            ((ViewController) activity).init();
        }

        if (intent.hasExtra(INIT_RUNNABLE))
        {
            RunnableWith onInitRunnable = (RunnableWith) (((ParcelableIntentExtra) (intent.getParcelableExtra(INIT_RUNNABLE))).object());

            if (onInitRunnable != null)
            {
                onInitRunnable.run(activity);
            }
        }

        // The flag is static, so the did-finish-launching notification and delegate call happen
        // once per process, on the first created activity.
        if (!finishedLaunching)
        {
            finishedLaunching = true;
            NotificationCenter.postNotification(Application.DidFinishLaunchingNotification, null);
            Application.delegate.didFinishLaunching();
        }

        // A layout resource replaces the content. Otherwise existing content under
        // android.R.id.content is kept, and a full-size FrameLayout is installed only when that
        // container is missing or empty, so view() is set after onCreate.
        if (layoutResID != 0)
        {
            activity.setContentView(layoutResID);
            view = (ViewGroup) activity.findViewById(android.R.id.content);
        }
        else
        {
            view = (ViewGroup) (activity.findViewById(android.R.id.content));

            if (view == null || view.getChildCount() == 0)
            {
                view = new FrameLayout(getContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                activity.setContentView(view);
            }
        }

        wasCreated = true;
    }

    void onPreStart()
    {
        // Only after the app went to background, so the first start after launch posts nothing
        // here.
        if (appDidEnterBackground)
        {
            appDidEnterBackground = false;
            NotificationCenter.postNotification(Application.WillEnterForegroundNotification, null);
            Application.delegate.willEnterForeground();
        }

        ViewTreeObserver vto = view.getViewTreeObserver();
        final ViewTreeObserver.OnGlobalLayoutListener obs = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Removed on its first call, so the listener handles one layout pass per start.
                DeprecatedUtils.removeOnGlobalLayoutListener(view, this);

                if (wasCreated)
                {
                    ((ViewController) activity).viewDidLoad();

                    // With exactly one child, that child is invalidated to request a redraw after
                    // viewDidLoad.
                    if (view.getChildCount() == 1)
                    {
                        view.getChildAt(0).invalidate();
                    }

                    Intent intent = activity.getIntent();

                    if (intent.hasExtra(LOAD_RUNNABLE))
                    {
                        RunnableWith onLoadRunnable = (RunnableWith) (((ParcelableIntentExtra) (intent.getParcelableExtra(LOAD_RUNNABLE))).object());

                        if (onLoadRunnable != null)
                        {
                            onLoadRunnable.run(activity);
                        }
                    }
                }

                ((ViewController)activity).viewWillAppear();
                ((ViewController)activity).viewDidAppear();
                isPresenting = false;

                wasCreated = false;
            }
        };

        vto.addOnGlobalLayoutListener(obs);

        // Forces a layout pass when none is pending, so the listener fires even if the view was
        // already laid out, as on a restart.
        if (!view.isLayoutRequested())
        {
            view.requestLayout();
        }
    }

    void onPostStart()
    {
        // Counted after super.onStart. With two started activities the count is 2, and background
        // handling starts only when a stop brings it to 0.
        activityCount++;
    }

    void onRestart()
    {
    }

    void onResume()
    {
        if (foregroundActivity == null)
        {
            foregroundActivity = activity;
            Application.topViewController = (ViewController) activity;
        }

        if (!isActive)
        {
            NotificationCenter.postNotification(Application.DidBecomeActiveNotification, null);
            Application.delegate.didBecomeActive();
            isActive = true;
        }
    }

    void onPause()
    {
        // Clears the slot only if this activity holds it.
        if (foregroundActivity == activity)
        {
            foregroundActivity = null;
        }

        // Check the foreground state a little later
        Dispatch.mainQueue().postDelayed(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The 100 ms delay lets the next activity's onResume refill
                        // foregroundActivity first. When switching from A to B, A pauses and B
                        // resumes, so the check finds a foreground activity and posts nothing.
                        checkForegroundActivityState();
                    }
                },
                100
        );
    }

    void onPreStop()
    {
        activityCount--;

        // When the last activity stops, the active-state check runs at once instead of waiting for
        // the delayed one.
        if (activityCount == 0)
        {
            checkForegroundActivityState();
        }

        ((ViewController)activity).viewWillDisappear();
    }

    void onPostStop()
    {
        ((ViewController)activity).viewDidDisappear();

        if (activityCount == 0)
        {
            appDidEnterBackground = true;
            NotificationCenter.postNotification(Application.DidEnterBackgroundNotification, null);
            Application.delegate.didEnterBackground();
        }
    }

    void onDestroy()
    {
        ((ViewController)activity).viewDidUnload();

        // Clears the top slot only if this activity holds it.
        if (Application.topViewController == activity)
        {
            Application.topViewController = null;
        }

        // If no started activities are left when this one is destroyed, the will-terminate
        // notification is posted.
        if (activityCount == 0)
        {
            NotificationCenter.postNotification(Application.WillTerminateNotification, null);
        }

        // Balances the pushIntent made when this activity's launch intent was built.
        ParcelableIntentExtra.popIntent(activity.getClass().getCanonicalName());
    }

    private void checkForegroundActivityState()
    {
        // Resign-active fires once per active period; the next onResume sets isActive again.
        if (isActive && foregroundActivity == null)
        {
            NotificationCenter.postNotification(Application.WillResignActiveNotification, null);
            Application.delegate.willResignActive();
            isActive = false;
        }
    }

    void onConfigurationChanged(Configuration newConfig)
    {
        // NOTE: This is only called if we specify android:configChanges="orientation|screenSize" in the <activity> element

        final int newOrientation = newConfig.orientation;

        // A new change cancels any polling still running for the previous one.
        if (sizeRunnable != null)
        {
            if (view().getHandler() != null)
            {
                view().getHandler().removeCallbacks(sizeRunnable);
            }

            sizeRunnable = null;
        }

        ((ViewController) activity).willRotateToInterfaceOrientation(newOrientation);
        // Poll the view size until it changes to detect when the rotation has finished.

        class SizeChecker implements Runnable
        {
            Size currentSize;

            public SizeChecker(Size currentSize)
            {
                this.currentSize = currentSize;
            }

            @Override
            public void run()
            {
                // Re-checks every 25 ms while the size still equals the pre-rotation size. The
                // first different size calls didRotateFromInterfaceOrientation with the old
                // orientation, then records the new one.
                Size activeSize = new Size(view.getWidth(), view.getHeight());
                if (activeSize.equals(currentSize))
                {
                    sizeRunnable = new SizeChecker(currentSize);
                    view().postDelayed(sizeRunnable, 25);
                }
                else
                {
                    ((ViewController) activity).didRotateFromInterfaceOrientation(currentOrientation);
                    currentOrientation = newOrientation;
                }
            }
        }

        sizeRunnable = new SizeChecker(new Size(view.getWidth(), view.getHeight()));
        view.post(sizeRunnable);
    }

    void onLowMemory()
    {
        ((ViewController)activity).didReceiveMemoryWarning();
    }

    boolean dispatchTouchEvent(MotionEvent e)
    {
        // Consumes every touch while a presentation is in progress.
        return isPresenting;
    }

    ViewGroup view()
    {
        return view;
    }

    void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the latest request code is accepted, and the handler is cleared after one call,
        // which lets the next launchIntent proceed.
        if (intentCompletionHandler != null && requestCode == intentRequestCode)
        {
            intentCompletionHandler.run(resultCode, data);
            intentCompletionHandler = null;
        }
    }

    boolean launchIntent(IntentSender intentSender, ViewController.IntentCompletionHandler handler)
    {
        boolean success = false;

        // A second launch while a handler is pending returns false and starts nothing.
        if (intentCompletionHandler == null)
        {
            try
            {
                intentCompletionHandler = handler;
                intentRequestCode++;
                activity.startIntentSenderForResult(intentSender, intentRequestCode, new Intent(), 0, 0, 0);
                success = true;
            }
            catch (IntentSender.SendIntentException e)
            {
                // Consume but otherwise ignore
                intentCompletionHandler = null;
            }
        }

        return success;
    }

    private Parcelable getParcelable(Object o)
    {
        Parcelable parcelable = null;

        try
        {
            // Builds ParcelableIntentExtra through its Object constructor by reflection; any
            // failure leaves the result null.
            Class pie = Class.forName("com.altero.pugpig.app.ParcelableIntentExtra");
            final Constructor<Parcelable> ctor = pie.getConstructor(Object.class);
            parcelable = ctor.newInstance(o);
        }
        catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e)
        {
        }

        return parcelable;
    }

}

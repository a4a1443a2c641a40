/*
 * Static helpers for starting and replacing view controller activities and building their launch
 * intents, plus app metadata, the notification icon and notifications. The startViewController
 * overloads look at Application.topViewController(). They then launch a new activity, reuse the
 * top one, or retry later while a presentation is under way. That presentation state is
 * ViewControllerHelper's private static isPresenting flag, read and written here by reflection. It
 * is set when a launch starts and cleared by the new activity's first layout pass. Launch intents
 * carry the launcher's method, arguments and runnables as ParcelableIntentExtra values, which
 * ViewControllerHelper unpacks in onCreate and onPreStart.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.NotificationCompat;

import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.AppViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Field;

public class PPAppUtils
{
    public static String packageName() {
        // Kept as the result when the package lookup throws, including when no context is set.
        String packageName = "Unspecified Package";
        try {
            packageName = Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0).packageName;
        } catch (Exception ex) { }
        return packageName;
    }
    public static String versionName() {
        String versionName = "Unspecified Version";
        try {
            versionName = Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0).versionName;
        } catch (Exception ex) { }
        return versionName;
    }


    public static void initialiseFromActivity(Activity activity)
    {
        PPAppUtils.initialise(activity);
    }

    public static void initialise(Context context)
    {
        Application.initialise(context, "Pugpig.Application");
    }

    public static void registerProtocolHandler(String protocol)
    {
        Application.registerProtocolHandler(protocol, PugpigStreamHandler.class);
    }

    /**
     * A null receiver works here because the field is static. Any reflection failure reports
     * false, so callers then behave as if nothing were being presented.
     */
    private static boolean topViewControllerIsPresenting()
    {
        boolean result = false;

        try
        {
            Field isPresenting = ViewControllerHelper.class.getDeclaredField("isPresenting");
            isPresenting.setAccessible(true);
            result = isPresenting.getBoolean(null);
        }
        catch (NoSuchFieldException | IllegalAccessException e) {}

        return result;
    }

    /**
     * Writes the same static flag; a reflection failure is ignored and leaves the flag unchanged.
     */
    private static void setTopViewControllerIsPresenting(boolean isPresenting)
    {
        try
        {
            Field flag = ViewControllerHelper.class.getDeclaredField("isPresenting");
            flag.setAccessible(true);
            flag.setBoolean(null, isPresenting);
        }
        catch (NoSuchFieldException | IllegalAccessException e) {}
    }

    public static void startViewController(final Class <? extends ViewController> viewControllerClass)
    {
        startViewController(viewControllerClass, null, null);
    }

    /**
     * Uses the same runnable whether a new activity is loaded or the matching top controller is
     * reused.
     */
    public static void startViewController(final Class <? extends ViewController> viewControllerClass,
                                           final RunnableWith<? extends ViewController> runnableOnLoad)
    {
        startViewController(viewControllerClass, runnableOnLoad, runnableOnLoad);
    }

    public static void startViewController(final Class <? extends ViewController> viewControllerClass,
                                           final RunnableWith<? extends ViewController> runnableOnLoad,
                                           final RunnableWith<? extends ViewController> runnableIfLoaded)
    {
        // Three cases follow. With no top controller, launch from the application context, or exit
        // the process if there is none. With a top controller and no presentation in progress,
        // launch, unless the top already has the requested class; in that case viewWillAppear and
        // runnableIfLoaded are re-run on it. Otherwise retry later.
        ViewController topViewController = Application.topViewController();

        if (topViewController == null)
        {
            if (Application.context() != null)
            {
                ViewLauncher launcher = ViewLauncher.launcherForClass(viewControllerClass);
                if (runnableOnLoad != null)
                {
                    launcher.onLoad(runnableOnLoad);
                }

                PPAppUtils.startViewController(Application.context(), launcher);
            }
            else
            {
                PPLog.Log("Could not present activity %s as no context was available. Terminating.", viewControllerClass.toString());
                System.exit(0);
            }
        }
        else if (!topViewControllerIsPresenting())
        {
            // Compares exact classes, so a subclass of the requested class counts as different and
            // gets a new activity.
            if (topViewController.getClass() != viewControllerClass)
            {
                ViewLauncher launcher = ViewLauncher.launcherForClass(viewControllerClass);

                if (runnableOnLoad != null)
                {
                    launcher.onLoad(runnableOnLoad);
                }

                PPAppUtils.startViewController(Application.context(), launcher);
            }
            else
            {
                topViewController.viewWillAppear();

                if (runnableIfLoaded != null)
                {
                    ((RunnableWith<ViewController>) runnableIfLoaded).run(topViewController);
                }
            }
        }
        else
        {
            // If we're busy presenting, try again shortly.
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    // Re-posts itself every 10 ms on the calling thread's looper until the
                    // presented activity's first layout pass clears the flag.
                    PPAppUtils.startViewController(viewControllerClass, runnableOnLoad, runnableIfLoaded);
                }
            }, 10);
        }
    }

    public static void startViewController(final Context context, ViewLauncher launcher)
    {
        startViewController(context, getViewControllerIntent(context, launcher));
    }

    public static void startViewController(final Context context, Intent intent)
    {
        // Marks a presentation as in progress before starting, so touches are swallowed and
        // concurrent startViewController calls retry until the new activity lays out. The current
        // top controller is then dismissed, so the new activity replaces it instead of stacking on
        // it.
        setTopViewControllerIsPresenting(true);
        context.startActivity(intent);

        ViewController topViewController = Application.topViewController();
        if (topViewController != null)
        {
            topViewController.dismissViewController();
        }
    }

    public static void addViewController(final Context context, final Intent intent)
    {
        ViewController topViewController = Application.topViewController();

        // With no top controller, or only the start screen showing, the intent waits until the
        // delegate has returned to the document picker and is then started from the application
        // context. Otherwise it is started on top of the current controller.
        if (topViewController == null || topViewController instanceof StartViewController)
        {
            // Return to the document picker if necessary.
            ((AppDelegate)Application.delegate()).returnToDocumentPicker(
                new RunnableWith<ViewController>()
                {
                    @Override
                    public void run(ViewController topViewController)
                    {
                        Application.context().startActivity(intent);
                    }
                }
            );
        }
        else
        {
            context.startActivity(intent);
        }
    }

    @NonNull
    public static Intent getViewControllerIntent(Context context, ViewLauncher launcher)
    {
        // Each launcher field is wrapped even when null, so all four extras are always present; a
        // null method is dealt with by the receiving activity's onCreate.
        Intent intent = new Intent(context, launcher.cls);
        intent.putExtra(ViewControllerHelper.INIT_METHOD, new ParcelableIntentExtra(launcher.method));
        intent.putExtra(ViewControllerHelper.INIT_ARGUMENTS, new ParcelableIntentExtra(launcher.args));
        intent.putExtra(ViewControllerHelper.INIT_RUNNABLE, new ParcelableIntentExtra(launcher.onInitRunnable));
        intent.putExtra(ViewControllerHelper.LOAD_RUNNABLE, new ParcelableIntentExtra(launcher.onLoadRunnable));

        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context
        // such as the Application.
        if (!(Application.context() instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Records the target's canonical class name; ViewControllerHelper.onDestroy pops the same
        // name when that activity is destroyed.
        ParcelableIntentExtra.pushIntent(launcher.cls.getCanonicalName());
        return intent;
    }

    public static PendingIntent deepLinkPendingIntent(String url)
    {
        Intent intent = new Intent(Application.context(), AppViewController.class);
        intent.setData(Uri.parse(url));

        // Request code 0 with FLAG_ONE_SHOT gives a pending intent usable once, opening
        // AppViewController with the URL as its data.
        return PendingIntent.getActivity(Application.context(), 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Cached icon resource id, filled by the first lookup that has a context.
     */
    private static Integer applicationIcon = null;

    public static int applicationIcon()
    {
        if (applicationIcon == null)
        {
            Context context = Application.context();

            // Without a context the bundled launcher icon is returned but not cached, so a later
            // call retries the lookup.
            if (context == null)
            {
                return R.mipmap.ic_launcher;
            }
            else
            {
                try
                {
                    PackageManager pm = context.getPackageManager();
                    String pkg = context.getPackageName();

                    ApplicationInfo ai = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
                    applicationIcon = ai.icon;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // We shouldn't get here, but just in case
                    applicationIcon = R.mipmap.ic_launcher;
                }
            }
        }

        return applicationIcon;
    }

    public static void showNotification(int id, String title, String text)
    {
        Context context = Application.context();

        // With no context the notification is skipped silently.
        if (context != null)
        {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

            // The large icon is decoded from the app icon. The small icon is the library drawable,
            // and the accent colour is the theme's PrimaryColor, or white if the theme does not
            // set it.
            Bitmap bm = BitmapFactory.decodeResource(context.getResources(), applicationIcon());

            mBuilder.setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.notificationicon)
                    .setLargeIcon(bm)
                    .setColor(PPTheme.currentTheme().colorForKey("PrimaryColor", Color.WHITE))
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(id, mBuilder.build());
        }
    }
}

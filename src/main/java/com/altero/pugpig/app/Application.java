/*
 * Keeps process-wide static state for the app: the application context with its private
 * SharedPreferences, the delegate built from manifest meta-data, and the screen last stored as
 * topViewController. Until initialise runs, context() and preferences() return null, openURL
 * returns false and no delegate is made. initialiseFromActivity runs initialise only while no
 * context is set. openURL passes a URL to Android as a VIEW intent. registerProtocolHandler fills
 * a table that one URLStreamHandlerFactory reads, so java.net.URL can be built for extra schemes.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.altero.pugpig.util.PPLog;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;

/**
 * The app as a whole: its context, its preferences, its delegate, the screen on top, the
 * application notifications and the URL protocol handlers.
 */
public class Application
{
    /**
     * Names of the application lifecycle notifications, one for each stage from launch to
     * termination.
     */
    public static final String DidFinishLaunchingNotification = "ApplicationDidFinishLaunchingNotification";
    public static final String DidBecomeActiveNotification = "ApplicationDidBecomeActiveNotification";
    public static final String WillResignActiveNotification = "ApplicationWillResignActiveNotification";
    public static final String DidEnterBackgroundNotification = "ApplicationDidEnterBackgroundNotification";
    public static final String WillEnterForegroundNotification = "ApplicationWillEnterForegroundNotification";
    public static final String WillTerminateNotification = "ApplicationWillTerminateNotification";

    /** The manifest's application meta-data that names the ApplicationDelegate class. */
    public static final String DelegateMetaDataName = "com.altero.pugpig.app.ApplicationDelegate";

    /**
     * Preferences file name used by the one-argument initialise.
     */
    private static final String DefaultPreferencesName = "Application";

    /**
     * Public, so callers may assign it directly; createDelegate only fills it while it is null.
     */
    public static ApplicationDelegate delegate;
    /**
     * Public and read by topActivity, which accepts it only when it is a live Activity.
     */
    public static ViewController topViewController;

    /**
     * The application context when one exists, else the context passed to initialise; null until
     * initialise runs.
     */
    private static Context context;
    private static SharedPreferences preferences;

    /**
     * Maps a protocol name to its handler class. It is guarded by its own monitor because both
     * registration and the factory's lookups use it.
     */
    private static final HashMap<String, Class<? extends URLStreamHandler>> protocolHandlers = new HashMap<>();
    /**
     * Becomes true at the first install attempt, whether or not that attempt succeeds.
     */
    private static boolean factoryInstalled = false;

    public static void initialise(Context ctx)
    {
        initialise(ctx, DefaultPreferencesName);
    }

    public static void initialise(Context ctx, String preferencesName)
    {
        // The application context is preferred, so a static field does not keep hold of the
        // Activity that was passed in; ctx is kept only when getApplicationContext returns null.
        Context appContext = ctx.getApplicationContext();
        context = (appContext != null) ? appContext : ctx;
        // Calling initialise again replaces context and preferences, for example with another file
        // name, but leaves an existing delegate in place.
        preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        createDelegate();
    }

    public static void initialiseFromActivity(Activity activity)
    {
        // Only the first activity initialises; later ones keep the context and preferences already
        // set.
        if (context == null) {
            initialise(activity);
        }
    }

    /** Creates the delegate named in the manifest, once per process. */
    private static void createDelegate()
    {
        // Keeps one delegate per process even when initialise runs more than once.
        if (delegate == null) {
            try {
                // GET_META_DATA is required for ai.metaData to be filled; without it the name
                // lookup would find nothing.
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                String name = (ai.metaData != null) ? ai.metaData.getString(DelegateMetaDataName) : null;
                if (name != null) {
                    // The named class needs a public no-argument constructor and must implement
                    // ApplicationDelegate. A missing class, a failed construction or a failed cast
                    // is caught below, and the delegate stays null.
                    delegate = (ApplicationDelegate) Class.forName(name).newInstance();
                }
            } catch (Exception e) {
                PPLog.Log("Application: no delegate could be created: %s", e);
            }
        }
    }

    public static Context context()
    {
        return context;
    }

    public static SharedPreferences preferences()
    {
        return preferences;
    }

    public static ApplicationDelegate delegate()
    {
        return delegate;
    }

    public static ViewController topViewController()
    {
        return topViewController;
    }

    /** The screen that is showing: the activity last resumed (topViewController), until it is destroyed. */
    public static Activity topActivity()
    {
        // Only a ViewController that is also an Activity counts; isDestroyed drops one that is
        // still referenced after being torn down.
        Activity activity = (topViewController instanceof Activity) ? (Activity) topViewController : null;
        if ((activity != null) && activity.isDestroyed()) {
            activity = null;
        }
        return activity;
    }

    public static boolean openURL(URL url)
    {
        boolean result = false;
        // A null url, or a call made before initialise, returns false without trying.
        if ((url != null) && (context != null)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toExternalForm()));
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            // initialise normally stores the application context, so this flag is normally added.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                // When no installed app can handle the scheme, ActivityNotFoundException leaves
                // result false; any other exception propagates.
                context.startActivity(intent);
                result = true;
            } catch (ActivityNotFoundException e) {
                PPLog.Log("Application: nothing can open %s", url);
            }
        }
        return result;
    }

    /**
     * Lets java.net.URL accept the protocol, handled by an instance of the given class. The
     * factory is installed once per process; later registrations only add to its table.
     */
    public static void registerProtocolHandler(String protocol, Class<? extends URLStreamHandler> handlerClass)
    {
        synchronized (protocolHandlers) {
            // Registering the same protocol again replaces its class.
            protocolHandlers.put(protocol, handlerClass);
            if (!factoryInstalled) {
                // Set before the attempt, so a failed install is never retried.
                factoryInstalled = true;
                try {
                    // java.net.URL accepts a factory only once per JVM; a second call throws an
                    // Error, which is caught below.
                    URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory()
                    {
                        @Override
                        public URLStreamHandler createURLStreamHandler(String name)
                        {
                            Class<? extends URLStreamHandler> cls;
                            synchronized (protocolHandlers) {
                                // Looks up the protocol name that java.net.URL passes, such as
                                // "tel". Registrations made after the install are found here too.
                                cls = protocolHandlers.get(name);
                            }
                            try {
                                // Creates a new handler on each call. Null, for an unknown
                                // protocol or a class that cannot be instantiated, makes URL fall
                                // back to its built-in handlers.
                                return (cls != null) ? cls.newInstance() : null;
                            } catch (Exception e) {
                                return null;
                            }
                        }
                    });
                } catch (Error e) {
                    // A factory is already installed in this JVM (another app run in it): the
                    // handlers registered through it still come from this table.
                    PPLog.Log("Application: URL stream handler factory already set");
                }
            }
        }
    }
}

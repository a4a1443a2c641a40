// Stand-in for the Urban Airship SDK class com.urbanairship.UAirship (the SDK is not served).
package com.urbanairship;

import android.content.Context;

import com.urbanairship.analytics.Analytics;
import com.urbanairship.push.PushManager;

/**
 * The shared airship made by Autopilot.automaticTakeOff. It keeps the application context, the
 * options it took off with, the analytics events and the push settings it is given.
 */
public class UAirship
{
    private static UAirship sharedAirship;

    private final Context applicationContext;
    private final AirshipConfigOptions options;
    private final Analytics analytics = new Analytics();
    private final PushManager pushManager = new PushManager();

    private UAirship(Context context, AirshipConfigOptions options)
    {
        this.applicationContext = context.getApplicationContext();
        this.options = options;
    }

    static UAirship takeOff(Context context, AirshipConfigOptions options)
    {
        sharedAirship = new UAirship(context, options);
        return sharedAirship;
    }

    /**
     * Null until the app has taken off.
     */
    public static UAirship shared()
    {
        // The SDK throws IllegalStateException instead when take-off was never called.
        return sharedAirship;
    }

    public static Context getApplicationContext()
    {
        return sharedAirship.applicationContext;
    }

    public AirshipConfigOptions getAirshipConfigOptions()
    {
        return options;
    }

    public Analytics getAnalytics()
    {
        return analytics;
    }

    public PushManager getPushManager()
    {
        return pushManager;
    }
}

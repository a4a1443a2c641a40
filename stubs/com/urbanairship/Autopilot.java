// Stand-in for the Urban Airship SDK class com.urbanairship.Autopilot (the SDK is not served).
package com.urbanairship;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app names its Autopilot subclass in an application meta-data entry
 * "com.urbanairship.autopilot". Take-off builds it, asks it for the options, makes the shared
 * UAirship and then tells the autopilot the airship is ready.
 */
public abstract class Autopilot
{
    public static final String AUTOPILOT_META_DATA = "com.urbanairship.autopilot";

    /**
     * Every call takes off again here; the SDK skips it once flying.
     */
    public static void automaticTakeOff(Context context)
    {
        Context appContext = context.getApplicationContext();
        Autopilot autopilot;
        try
        {
            String className = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(AUTOPILOT_META_DATA);
            autopilot = (Autopilot)Class.forName(className).newInstance();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("No usable " + AUTOPILOT_META_DATA + " meta-data in the manifest", e);
        }

        AirshipConfigOptions options = autopilot.createAirshipConfigOptions(appContext);
        UAirship airship = UAirship.takeOff(appContext, options);
        autopilot.onAirshipReady(airship);
    }

    public abstract AirshipConfigOptions createAirshipConfigOptions(Context context);

    public abstract void onAirshipReady(UAirship airship);
}

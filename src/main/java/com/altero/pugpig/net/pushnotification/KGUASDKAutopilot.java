package com.altero.pugpig.net.pushnotification;

import android.content.Context;
import android.support.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Autopilot;
import com.urbanairship.UAirship;
import com.urbanairship.push.notifications.DefaultNotificationFactory;

/**
 * An Urban Airship Autopilot that configures UrbanAirship for automatic takeOff.
 */
public class KGUASDKAutopilot extends Autopilot
{
    /**
     * Creates an AirshipConfigOptions from the push provider settings in the app config.
     *
     * @param context The application context.
     * @return The airship config options.
     */
    @Override
    public AirshipConfigOptions createAirshipConfigOptions(@NonNull Context context)
    {
        // The app config is needed below, and this may run before the app has set itself up.
        Application.initialise(context);
        Dictionary pushDictionary = PPConfig.sharedConfig().pushProviderDictionary();
        // Keys, secrets and the GCM sender come straight from the push provider settings. A
        // missing key gives null to the builder.
        return new AirshipConfigOptions.Builder()
                .setDevelopmentAppKey((String)pushDictionary.objectForKey("Development Key"))
                .setDevelopmentAppSecret((String)pushDictionary.objectForKey("Development Secret"))
                .setProductionAppKey((String)pushDictionary.objectForKey("Production Key"))
                .setProductionAppSecret((String)pushDictionary.objectForKey("Production Secret"))
                .setInProduction(pushDictionary.boolForKey("In Production"))
                .setGcmSender((String)pushDictionary.objectForKey("GCM API Project Number"))
                .setNotificationIcon(PPAppUtils.applicationIcon())
                .build();
    }

    /**
     * Called when an airship instance is ready.
     */
    @Override
    public void onAirshipReady(UAirship airship)
    {
        // User notifications are switched on every time the SDK becomes ready.
        Context applicationContext = UAirship.getApplicationContext();

        // Enable user notifications
        UAirship.shared().getPushManager().setUserNotificationsEnabled(true);

        // Create a notification factory for modifying notifications.
        DefaultNotificationFactory factory = new DefaultNotificationFactory(applicationContext.getApplicationContext());

        // Use the notification bar icon resource
        int notificationIconClearID = applicationContext.getResources().getIdentifier("notificationicon", "drawable", applicationContext.getPackageName());
        factory.setSmallIconId(notificationIconClearID);

        // No large icon
        factory.setLargeIcon(0);

        UAirship.shared().getPushManager().setNotificationFactory(factory);
    }
}

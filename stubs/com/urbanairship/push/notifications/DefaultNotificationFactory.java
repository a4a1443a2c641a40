// Stand-in for the Urban Airship SDK class com.urbanairship.push.notifications.DefaultNotificationFactory (the SDK is not served).
package com.urbanairship.push.notifications;

import android.content.Context;

/**
 * Keeps the context and the icons that push notifications are to be shown with.
 */
public class DefaultNotificationFactory
{
    private final Context context;
    private int smallIconId;
    private int largeIcon;

    public DefaultNotificationFactory(Context context)
    {
        this.context = context;
    }

    public Context getContext()
    {
        return context;
    }

    public void setSmallIconId(int id)
    {
        smallIconId = id;
    }

    public int getSmallIconId()
    {
        return smallIconId;
    }

    public void setLargeIcon(int id)
    {
        largeIcon = id;
    }

    public int getLargeIcon()
    {
        return largeIcon;
    }
}

// Stand-in for the Urban Airship SDK class com.urbanairship.push.PushManager (the SDK is not served).
package com.urbanairship.push;

import com.urbanairship.push.notifications.DefaultNotificationFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the tags, the user notification switch and the notification factory it is given.
 */
public class PushManager
{
    private Set<String> tags = new HashSet<String>();
    private boolean userNotificationsEnabled;
    private DefaultNotificationFactory notificationFactory;

    /**
     * Replaces the tags with a copy of the given set.
     */
    public void setTags(Set<String> tags)
    {
        this.tags = new HashSet<String>(tags);
    }

    public Set<String> getTags()
    {
        return tags;
    }

    public void setUserNotificationsEnabled(boolean enabled)
    {
        userNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled()
    {
        return userNotificationsEnabled;
    }

    public void setNotificationFactory(DefaultNotificationFactory factory)
    {
        notificationFactory = factory;
    }

    public DefaultNotificationFactory getNotificationFactory()
    {
        return notificationFactory;
    }
}

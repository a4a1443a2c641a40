package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.util.Dictionary;

/**
 * A push notification service that the app starts from its push provider settings.
 */
public interface KGPushProvider
{
    /**
     * Starts the provider without settings.
     */
    Object init();

    /**
     * Starts the provider with its settings (the push provider dictionary without "Class").
     */
    Object init(Dictionary options);

    /**
     * Passes a received notification's details to this provider.
     */
    void didReceiveNotification(Dictionary options);
}

/*
 * Collects the push providers added to it, in the order they were added, in one shared instance;
 * it only stores them and calls none of their methods.
 */
package com.altero.pugpig.net.pushnotification;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the push providers that the app has started.
 */
public class KGPushProviderManager
{
    private static KGPushProviderManager sharedInstance;

    private final List<KGPushProvider> providers = new ArrayList<KGPushProvider>();

    public static synchronized KGPushProviderManager sharedInstance()
    {
        if (sharedInstance == null)
        {
            sharedInstance = new KGPushProviderManager();
        }
        return sharedInstance;
    }

    public void addPushProvider(KGPushProvider provider)
    {
        // The same provider added twice is held twice.
        providers.add(provider);
    }
}

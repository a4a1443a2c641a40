package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's push providers and hands each of them the notifications it is given.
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
        providers.add(provider);
    }

    public List<KGPushProvider> pushProviders()
    {
        return providers;
    }

    public void didReceiveNotification(Dictionary options)
    {
        for (KGPushProvider provider : providers)
        {
            provider.didReceiveNotification(options);
        }
    }
}

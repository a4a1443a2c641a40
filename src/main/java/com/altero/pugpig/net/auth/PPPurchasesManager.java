package com.altero.pugpig.net.auth;

import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

public class PPPurchasesManager
{
    private static PPPurchasesManager sharedManager;

    public final ArrayList<PPPugpigAuthorisation> pugpigAuths = new ArrayList<>();

    public static PPPurchasesManager sharedManager()
    {
        if (sharedManager == null) {
            sharedManager = new PPPurchasesManager();
        }
        return sharedManager;
    }

    public static PPPugpigAuthorisation initPugpigAuthorisation(Dictionary providerConfig)
    {
        throw new UnsupportedOperationException("issue 7: PPPurchasesManager.initPugpigAuthorisation");
    }

    /** Sets up the providers from the settings. None are set up until issue 7 lands. */
    public void setup()
    {
    }

    public void setupWithFeed(OPDSFeed feed)
    {
        throw new UnsupportedOperationException("issue 7: PPPurchasesManager.setupWithFeed");
    }

    public String globalAuthCredentials()
    {
        return null;
    }

    public void resetAuthorisationProviders()
    {
        throw new UnsupportedOperationException("issue 7: PPPurchasesManager.resetAuthorisationProviders");
    }

    public Dictionary userInfo()
    {
        throw new UnsupportedOperationException("issue 7: PPPurchasesManager.userInfo");
    }

    public void buySubscription()
    {
        throw new UnsupportedOperationException("issue 7: PPPurchasesManager.buySubscription");
    }
}

package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

public class PugpigAuthorisation
{
    public interface PugpigAuthorisationLoginCompletionHandler
    {
        void run(AuthError error);
    }

    public String userIDParameter;
    public String passwordParameter;

    public String name()
    {
        throw new UnsupportedOperationException("issue 7: PugpigAuthorisation.name");
    }

    public boolean hasLoggedIn()
    {
        throw new UnsupportedOperationException("issue 7: PugpigAuthorisation.hasLoggedIn");
    }

    public void loginWithSubscriberData(Dictionary subscriber, PugpigAuthorisationLoginCompletionHandler completion)
    {
        throw new UnsupportedOperationException("issue 7: PugpigAuthorisation.loginWithSubscriberData");
    }

    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completion)
    {
        throw new UnsupportedOperationException("issue 7: PugpigAuthorisation.requestCredentialsForProductIdentifier");
    }

    public void updateSubscriptionStateIfPossible()
    {
        throw new UnsupportedOperationException("issue 7: PugpigAuthorisation.updateSubscriptionStateIfPossible");
    }
}

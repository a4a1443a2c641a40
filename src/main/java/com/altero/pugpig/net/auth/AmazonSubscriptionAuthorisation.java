package com.altero.pugpig.net.auth;

/**
 * Amazon Appstore subscriptions; like AmazonAuthorisation, the Appstore is not on this machine.
 */
public class AmazonSubscriptionAuthorisation extends AmazonAuthorisation
{
    public AmazonSubscriptionAuthorisation(String authEndpoint, String skuPrefix, String deviceIdentity)
    {
        // Adds nothing, so it behaves exactly as AmazonAuthorisation.
        super(authEndpoint, skuPrefix, deviceIdentity);
    }
}

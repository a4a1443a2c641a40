package com.altero.pugpig.net.auth;

public class AmazonSubscriptionAuthorisation extends AmazonAuthorisation
{
    public AmazonSubscriptionAuthorisation(String authEndpoint, String skuPrefix, String deviceIdentity)
    {
        super(authEndpoint, skuPrefix, deviceIdentity);
    }
}

package com.altero.pugpig.net.auth;

public class AmazonAuthorisation implements Authorisation
{
    public AmazonAuthorisation(String authEndpoint, String skuPrefix, String deviceIdentity)
    {
    }

    public boolean storeIsAvailable()
    {
        throw new UnsupportedOperationException("issue 7: AmazonAuthorisation.storeIsAvailable");
    }

    public String price(String sku)
    {
        throw new UnsupportedOperationException("issue 7: AmazonAuthorisation.price");
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier)
    {
        throw new UnsupportedOperationException("issue 7: AmazonAuthorisation.hasPurchasedProductIdentifier");
    }

    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completion)
    {
        throw new UnsupportedOperationException("issue 7: AmazonAuthorisation.requestCredentialsForProductIdentifier");
    }

    @Override
    public String key()
    {
        throw new UnsupportedOperationException("issue 7: AmazonAuthorisation.key");
    }
}

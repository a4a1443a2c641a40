package com.altero.pugpig.net.auth;

/**
 * Amazon Appstore purchases. The Appstore is not on this machine: it is not available, has no
 * prices, nothing is purchased, and a purchase ends in an AuthError.
 */
public class AmazonAuthorisation implements Authorisation
{
    /**
     * The arguments are not kept.
     */
    public AmazonAuthorisation(String authEndpoint, String skuPrefix, String deviceIdentity)
    {
    }

    public boolean storeIsAvailable()
    {
        // Always false: the Appstore is not on this machine.
        return false;
    }

    public String price(String sku)
    {
        return null;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier)
    {
        return false;
    }

    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completion)
    {
        // The completion runs at once, on the calling thread, with code -2 and no credentials.
        completion.run(productIdentifier, null, null, null, new AuthError(-2));
    }

    @Override
    public String key()
    {
        return "http://schema.pugpig.com/productid/amazon";
    }
}

package com.altero.pugpig.net.auth.google;

import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.Authorisation;

public class GoogleAuthorisation implements Authorisation
{
    public static void setPublicKey(String publicKey)
    {
    }

    public GoogleAuthorisation(String authEndpoint, String skuPrefix, String deviceIdentity)
    {
    }

    public Boolean storeIsAvailable()
    {
        throw new UnsupportedOperationException("issue 7: GoogleAuthorisation.storeIsAvailable");
    }

    public String price(String sku)
    {
        throw new UnsupportedOperationException("issue 7: GoogleAuthorisation.price");
    }

    public double priceValue(String sku)
    {
        throw new UnsupportedOperationException("issue 7: GoogleAuthorisation.priceValue");
    }

    public String priceCurrency(String sku)
    {
        throw new UnsupportedOperationException("issue 7: GoogleAuthorisation.priceCurrency");
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier)
    {
        throw new UnsupportedOperationException("issue 7: GoogleAuthorisation.hasPurchasedProductIdentifier");
    }

    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completion)
    {
        throw new UnsupportedOperationException("issue 7: GoogleAuthorisation.requestCredentialsForProductIdentifier");
    }

    @Override
    public String key()
    {
        throw new UnsupportedOperationException("issue 7: GoogleAuthorisation.key");
    }
}

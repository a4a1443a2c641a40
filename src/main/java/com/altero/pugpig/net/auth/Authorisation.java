package com.altero.pugpig.net.auth;

/**
 * A way to buy or sign in for editions: says what is purchased and asks for credentials.
 */
public interface Authorisation
{
    boolean hasPurchasedProductIdentifier(String productIdentifier);

    /**
     * The completion gets either credentials or an AuthError.
     */
    void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completion);

    String key();
}

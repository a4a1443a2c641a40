package com.altero.pugpig.net.auth;

/**
 * A failed purchase or sign-in, by code: -1 not for sale here, -2 store not available, -3
 * cancelled, -4 the service could not be reached, -5 sign-in refused, -6 not subscribed, -7 not
 * signed in.
 */
public class AuthError extends Exception
{
    private static final String[] Messages = { "This item is not for sale here.", "The store is not available on this device.",
            "Cancelled.", "The service could not be reached.", "The user ID or password is wrong.",
            "There is no subscription for this account.", "Please sign in first." };

    private final int code;

    public AuthError(int code)
    {
        // Code -1 maps to the first message and -7 to the last. Zero, positive codes and codes
        // below -7 get "Authorisation error" followed by the code.
        super((code <= -1 && code >= -Messages.length) ? Messages[-code - 1] : "Authorisation error " + code);
        this.code = code;
    }

    public int code()
    {
        return code;
    }
}

package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

/**
 * Told how a credentials request ended: the credentials, or an error.
 */
public interface AuthCompletionHandler
{
    /**
     * On failure AmazonAuthorisation passes null for the user ID, password and cookie.
     */
    void run(String productIdentifier, String userid, String password, Dictionary loginCookie, AuthError error);
}

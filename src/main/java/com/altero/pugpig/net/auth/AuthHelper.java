package com.altero.pugpig.net.auth;

public class AuthHelper
{
    public static void displayAuthError(AuthError error)
    {
        throw new UnsupportedOperationException("issue 7: AuthHelper.displayAuthError");
    }
}

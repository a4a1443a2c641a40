package com.altero.pugpig.net.auth;

/**
 * A failed purchase or sign-in, by code.
 */
public class AuthError extends Exception
{
    private final int code;

    public AuthError(int code)
    {
        super("Authorisation error " + code);
        this.code = code;
    }

    public int code()
    {
        return code;
    }
}

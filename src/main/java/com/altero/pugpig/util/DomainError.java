package com.altero.pugpig.util;

/**
 * An error of a domain (such as a network or HTTP domain) with a code and further details.
 */
public class DomainError extends Exception
{
    private final String domain;
    private final int code;
    private final Dictionary userInfo;

    public DomainError(String domain, int code, Dictionary userInfo)
    {
        // The message reads as domain then code, e.g. "HTTP 404".
        super(domain + " " + code);
        this.domain = domain;
        this.code = code;
        // userInfo() never returns null.
        this.userInfo = (userInfo != null) ? userInfo : new Dictionary();
    }

    public String domain()
    {
        return domain;
    }

    public int code()
    {
        return code;
    }

    public Dictionary userInfo()
    {
        return userInfo;
    }
}

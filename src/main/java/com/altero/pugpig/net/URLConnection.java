package com.altero.pugpig.net;

public class URLConnection
{
    public URLRequest originalRequest()
    {
        throw new UnsupportedOperationException("issue 3: URLConnection.originalRequest");
    }
}

package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;

public class URLRequest
{
    public URL URL()
    {
        throw new UnsupportedOperationException("issue 3: URLRequest.URL");
    }

    public Dictionary allHTTPHeaderFields()
    {
        throw new UnsupportedOperationException("issue 3: URLRequest.allHTTPHeaderFields");
    }

    public void setHTTPHeaderField(String value, String field)
    {
        throw new UnsupportedOperationException("issue 3: URLRequest.setHTTPHeaderField");
    }
}

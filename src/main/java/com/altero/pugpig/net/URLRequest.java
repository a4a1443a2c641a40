/*
 * Holds the URL and a Dictionary of header fields that URLConnection copies onto the connection.
 * allHTTPHeaderFields returns the live dictionary, so changes made through it reach the request.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/**
 * A GET request: its URL and header fields.
 */
public class URLRequest
{
    private final URL url;
    private final Dictionary headers = new Dictionary();

    public URLRequest(URL url)
    {
        this.url = url;
    }

    public URL URL()
    {
        return url;
    }

    public Dictionary allHTTPHeaderFields()
    {
        return headers;
    }

    public void setHTTPHeaderField(String field, String value)
    {
        headers.setObject(value, field);
    }
}

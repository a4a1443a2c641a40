package com.altero.pugpig.util;

import java.net.MalformedURLException;
import java.net.URL;

public class URLUtils
{
    /** The URL, or null for null or a string that is no URL. */
    public static URL URLWithString(String s)
    {
        if (s == null) {
            return null;
        }
        try {
            // Schemes without a registered handler also give null.
            return new URL(s);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** Compares the URLs by their text, so that no host is looked up. */
    public static boolean URLIsEqualToURL(URL a, URL b)
    {
        return (a == b) || ((a != null) && (b != null) && a.toExternalForm().equals(b.toExternalForm()));
    }
}

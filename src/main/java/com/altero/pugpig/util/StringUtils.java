/*
 * Small string helpers: trimming that passes null through, encoding in which an unknown charset
 * name becomes an IllegalArgumentException, and reading a URL's whole body as text.
 */
package com.altero.pugpig.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

public class StringUtils
{
    public static String stringByTrimmingWhitespaceCharacters(String s)
    {
        return (s == null) ? null : s.trim();
    }

    public static byte[] stringDataUsingEncoding(String s, String encoding)
    {
        try {
            return s.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The body at the URL as UTF-8 text, or null when it can't be read. */
    public static String stringWithContentsOfURL(URL url)
    {
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read blocks until it has bytes or returns -1 at the end, so the loop stops only at
            // the end of the body.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // Decoding once at the end keeps whole any UTF-8 character that was split across two
            // reads.
            return out.toString("UTF-8");
        } catch (IOException e) {
            PPLog.Log("StringUtils: %s not read: %s", url, e.getMessage());
            return null;
        }
    }
}

package com.altero.pugpig.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Lets java.net.URL be built for a scheme that is only ever handed on (such as internal-http),
 * never opened as a connection.
 */
public class PPDummyStreamHandler extends URLStreamHandler
{
    /**
     * Every open fails with an IOException, so reading such a URL ends as an ordinary I/O error.
     */
    @Override
    protected URLConnection openConnection(URL url) throws IOException
    {
        throw new IOException(url.getProtocol() + " URLs are handed on, not opened");
    }
}

package com.altero.pugpig.net;

import java.net.URL;

/**
 * The app's document cache: a URL that already points into the cache is given back as it is,
 * so that cache URLs can be passed again.
 */
public class PPRewritingFileURLCache extends DocumentCache
{
    @Override
    public URL cacheURLForURL(URL url)
    {
        // A file URL is returned unchanged. Otherwise its path would be mapped into the cache
        // directory a second time.
        return ((url != null) && url.getProtocol().equals("file")) ? url : super.cacheURLForURL(url);
    }
}

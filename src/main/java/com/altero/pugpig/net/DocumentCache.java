package com.altero.pugpig.net;

import java.net.URL;

public class DocumentCache
{
    public URL cacheURLForURL(URL url)
    {
        throw new UnsupportedOperationException("issue 3: DocumentCache.cacheURLForURL");
    }
}

package com.altero.pugpig.net;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Where a document's downloaded files are kept: an http(s) URL's path under the document's
 * directory, so that pages keep their relative links.
 */
public class DocumentCache
{
    protected File directory;

    void setDirectory(File directory)
    {
        this.directory = directory;
    }

    public File fileForURL(URL url)
    {
        String path = url.getPath();
        return new File(directory, (path.length() > 1) ? path.substring(1) : "index");
    }

    /** The file URL of the cached copy (keeping the fragment); null for null. */
    public URL cacheURLForURL(URL url)
    {
        if (url == null) {
            return null;
        }
        try {
            URL file = fileForURL(url).toURI().toURL();
            // The fragment is kept by resolving "#ref" against the file URL.
            return (url.getRef() != null) ? new URL(file, "#" + url.getRef()) : file;
        } catch (MalformedURLException e) {
            // A URL that cannot be built gives null, the same as a null argument.
            return null;
        }
    }
}

package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;

import java.net.URL;

/**
 * Editions that are one file (such as a PDF) rather than a list of pages. Once registered, the
 * feed's entries of that kind become documents; their data source is the one downloaded file.
 */
public class SingleFileDocumentType
{
    /**
     * Private and only ever set to true, so once registered it stays registered.
     */
    private static boolean registered = false;

    public static void register()
    {
        registered = true;
    }

    public static boolean isRegistered()
    {
        return registered;
    }

    public static DocumentDataSource dataSource(final Document document)
    {
        // The cached copy of the acquisition URL, worked out once for the data source.
        final URL file = document.cache().cacheURLForURL(document.acquisitionURL());
        return new DocumentDataSource()
        {
            @Override
            public int numberOfPages()
            {
                // One page; every page number gives the same file.
                return 1;
            }

            @Override
            public URL urlForPageNumber(int pageNumber)
            {
                return file;
            }

            @Override
            public int pageNumberForURL(URL url)
            {
                // Compared by external form rather than URL.equals, which may resolve host names.
                // Only the file itself is page 0; anything else is -1.
                return ((url != null) && url.toExternalForm().equals(file.toExternalForm())) ? 0 : -1;
            }
        };
    }
}

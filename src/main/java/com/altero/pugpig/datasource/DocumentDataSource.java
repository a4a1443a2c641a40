package com.altero.pugpig.datasource;

import java.net.URL;

/**
 * The pages of a document, by number and URL.
 */
public interface DocumentDataSource
{
    int numberOfPages();

    /**
     * In Document's page list, numbers run from 0 to numberOfPages() - 1.
     */
    URL urlForPageNumber(int pageNumber);

    /**
     * Document's page list gives -1 when no page matches.
     */
    int pageNumberForURL(URL url);
}

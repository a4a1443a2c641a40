package com.altero.pugpig.datasource;

import java.util.ArrayList;

/**
 * A data source that also knows each page's unique id and properties.
 */
public interface DocumentExtendedDataSource extends DocumentDataSource
{
    String uniqueIdForPageNumber(int pageNumber);

    /**
     * The page's category terms under the scheme, or null when it has none.
     */
    ArrayList propertiesForPageNumber(int pageNumber, String scheme);
}

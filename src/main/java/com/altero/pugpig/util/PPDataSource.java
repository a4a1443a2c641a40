package com.altero.pugpig.util;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;

import java.util.ArrayList;

public class PPDataSource
{
    /**
     * The scheme of the page category that holds the shuffle number.
     */
    public static final String ShuffleScheme = "http://schema.pugpig.com/shuffle";

    /**
     * The shuffle of a virtual page (its "shuffle" category as a number), or -1 for a real page.
     */
    public static int shuffleForPageNumber(DocumentExtendedDataSource dataSource, int pageNumber)
    {
        ArrayList properties = dataSource.propertiesForPageNumber(pageNumber, ShuffleScheme);
        // Only the first property is read. Text that is not an integer also gives -1.
        return ((properties != null) && !properties.isEmpty())
                ? PPStringUtils.intFromString((String) properties.get(0), -1) : -1;
    }
}

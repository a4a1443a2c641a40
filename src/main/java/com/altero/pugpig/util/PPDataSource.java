package com.altero.pugpig.util;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;

public class PPDataSource
{
    public static int shuffleForPageNumber(DocumentExtendedDataSource dataSource, int pageNumber)
    {
        throw new UnsupportedOperationException("issue 3: PPDataSource.shuffleForPageNumber");
    }
}

package com.altero.pugpig.ui;

import com.altero.pugpig.datasource.DocumentDataSource;

public class SearchControl
{
    public String searchTerm()
    {
        throw new UnsupportedOperationException("issue 4: SearchControl.searchTerm");
    }

    public void setDataSource(DocumentDataSource dataSource)
    {
        throw new UnsupportedOperationException("issue 4: SearchControl.setDataSource");
    }
}

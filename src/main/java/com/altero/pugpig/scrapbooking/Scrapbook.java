package com.altero.pugpig.scrapbooking;

import com.altero.pugpig.datasource.DocumentDataSource;

public class Scrapbook
{
    private static UnsupportedOperationException open()
    {
        return new UnsupportedOperationException("issue 5: Scrapbook");
    }

    public Object initWithPath(String path) { throw open(); }
    public DocumentDataSource dataSource() { throw open(); }
    public Object imageStore() { throw open(); }
    public Object paneManagerWithClass(Class paneManagerClass) { throw open(); }
    public void removePageAtIndex(int index) { throw open(); }
    public void clearRenderState() { throw open(); }
}

package com.altero.pugpig.net;

import com.altero.pugpig.datasource.DocumentDataSource;

import java.net.URL;
import java.util.Date;

public class Document
{
    private static UnsupportedOperationException open()
    {
        return new UnsupportedOperationException("issue 3: Document");
    }

    public String uuid() { throw open(); }
    public String name() { throw open(); }
    public String uniqueName() { throw open(); }
    public int state() { throw open(); }
    public float downloadProgress() { throw open(); }
    public Date updatedDate() { throw open(); }
    public Date lastDownloadedDate() { throw open(); }
    public String categoryWithScheme(String scheme) { throw open(); }
    public DocumentDataSource dataSource() { throw open(); }
    public DocumentCache cache() { throw open(); }
    public boolean requiresAuthorisation() { throw open(); }
    public void unAuthorise() { throw open(); }
    public void clearContent() { throw open(); }
    public void downloadURL(URL url) { throw open(); }
    public void addObserver(Object observer, String keyPath, int options, Object context) { throw open(); }
    public void removeObserver(Object observer, String keyPath) { throw open(); }
}

package com.altero.pugpig.net;

import java.net.URL;
import java.util.ArrayList;

public class DocumentManager
{
    public static final String OPDSChangedNotification = "KGOPDSChangedNotification";

    public interface OPDSResponseHandler
    {
        void apply(int newAdditions, Exception error);
    }

    private static DocumentManager sharedManager;
    private String userAgent = "Pugpig";

    public static DocumentManager sharedManager()
    {
        if (sharedManager == null) {
            sharedManager = new DocumentManager();
        }
        return sharedManager;
    }

    public static void setCacheClass(Class<? extends DocumentCache> cacheClass)
    {
    }

    public static void setUseCacheAge(boolean useCacheAge)
    {
    }

    public String userAgent()
    {
        return userAgent;
    }

    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }

    public void setDownloadDelegate(Object delegate)
    {
    }

    public ArrayList<Document> documents()
    {
        return new ArrayList<>();
    }

    public void resumeDownloads()
    {
    }

    public void addDocumentsFromOPDSFeedURL(URL url, OPDSResponseHandler handler)
    {
        throw new UnsupportedOperationException("issue 3: DocumentManager.addDocumentsFromOPDSFeedURL");
    }

    public void addDocumentsFromOPDSFeedURL(URL url, boolean a, boolean b, OPDSResponseHandler handler)
    {
        throw new UnsupportedOperationException("issue 3: DocumentManager.addDocumentsFromOPDSFeedURL");
    }

    public Document documentWithUuid(String uuid)
    {
        throw new UnsupportedOperationException("issue 3: DocumentManager.documentWithUuid");
    }

    public Document currentlyReadingDocument()
    {
        throw new UnsupportedOperationException("issue 3: DocumentManager.currentlyReadingDocument");
    }

    public void setCurrentlyReadingDocument(Document document)
    {
        throw new UnsupportedOperationException("issue 3: DocumentManager.setCurrentlyReadingDocument");
    }

    public void clearRenderState()
    {
        throw new UnsupportedOperationException("issue 3: DocumentManager.clearRenderState");
    }

    public void downloadMostRecentDocument()
    {
        throw new UnsupportedOperationException("issue 3: DocumentManager.downloadMostRecentDocument");
    }

    public void removeAllDocuments()
    {
        throw new UnsupportedOperationException("issue 3: DocumentManager.removeAllDocuments");
    }
}

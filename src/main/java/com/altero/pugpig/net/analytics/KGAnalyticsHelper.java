package com.altero.pugpig.net.analytics;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;

public class KGAnalyticsHelper
{
    private static KGAnalyticsHelper sharedInstance;

    private KGAnalytics analytics;

    public static KGAnalyticsHelper createSharedInstanceWithAnalytics(KGAnalytics analytics)
    {
        sharedInstance = new KGAnalyticsHelper();
        sharedInstance.analytics = analytics;
        return sharedInstance;
    }

    public static KGAnalyticsHelper sharedInstance()
    {
        return sharedInstance;
    }

    public static KGAnalytics customAnalyticsClass(String className, Dictionary settings)
    {
        throw new UnsupportedOperationException("issue 8: KGAnalyticsHelper.customAnalyticsClass");
    }

    public void muteUpdatesForDocument(Document document)
    {
        throw new UnsupportedOperationException("issue 8: KGAnalyticsHelper.muteUpdatesForDocument");
    }

    public void unmuteUpdatesForDocument(Document document)
    {
        throw new UnsupportedOperationException("issue 8: KGAnalyticsHelper.unmuteUpdatesForDocument");
    }

    public void updateTrackedDocumentDownloads()
    {
        throw new UnsupportedOperationException("issue 8: KGAnalyticsHelper.updateTrackedDocumentDownloads");
    }

    public void removeAllObservedDocuments()
    {
        throw new UnsupportedOperationException("issue 8: KGAnalyticsHelper.removeAllObservedDocuments");
    }
}

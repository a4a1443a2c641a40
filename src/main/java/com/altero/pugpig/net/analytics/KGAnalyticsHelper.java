package com.altero.pugpig.net.analytics;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPCustomClassHelper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Creates the analytics classes named in the settings, and reports the downloads of the documents
 * it observes to the analytics: start (state 2), end (state 5 after 2) and failure (state 0 after
 * 2), except for documents whose updates are muted.
 */
public class KGAnalyticsHelper
{
    /**
     * Null until createSharedInstanceWithAnalytics is first called.
     */
    private static KGAnalyticsHelper sharedInstance;

    private KGAnalytics analytics;
    /** Each observed document, with whether it is downloading. */
    private final HashMap<Document, Boolean> observedDocuments = new HashMap<>();
    private final HashSet<Document> mutedDocuments = new HashSet<>();

    public static KGAnalyticsHelper createSharedInstanceWithAnalytics(KGAnalytics analytics)
    {
        // Each call replaces the shared instance. Documents observed by an earlier instance keep
        // that instance as their observer.
        sharedInstance = new KGAnalyticsHelper();
        sharedInstance.analytics = analytics;
        return sharedInstance;
    }

    public static KGAnalyticsHelper sharedInstance()
    {
        return sharedInstance;
    }

    /**
     * An instance of the named class (in this package unless the name is qualified), set up with
     * its settings; null if there is no such analytics class.
     */
    public static KGAnalytics customAnalyticsClass(String className, Dictionary settings)
    {
        KGAnalytics analytics = PPCustomClassHelper.instanceFromName(className, "com.altero.pugpig.net.analytics", KGAnalytics.class);
        if (analytics != null) {
            analytics.init(settings);
        }
        return analytics;
    }

    public synchronized void muteUpdatesForDocument(Document document)
    {
        mutedDocuments.add(document);
    }

    public synchronized void unmuteUpdatesForDocument(Document document)
    {
        mutedDocuments.remove(document);
    }

    /**
     * Starts observing the state of each document that is not observed yet; one whose download
     * has already started is reported as started now.
     */
    public synchronized void updateTrackedDocumentDownloads()
    {
        for (Document document : DocumentManager.sharedManager().documents()) {
            if (!observedDocuments.containsKey(document)) {
                // States 2 and 4 both count as downloading. A document found in either state is
                // reported as started, even though the observer reports a start only on 2.
                boolean downloading = (document.state() == 2) || (document.state() == 4);
                observedDocuments.put(document, downloading);
                document.addObserver(this, "state", 0, null);
                if (downloading && !mutedDocuments.contains(document)) {
                    analytics.trackDownloadStart(document);
                }
            }
        }
    }

    public synchronized void removeAllObservedDocuments()
    {
        // Observers are removed before the map is cleared. Otherwise the documents would go on
        // calling this helper.
        for (Document document : observedDocuments.keySet()) {
            document.removeObserver(this, "state");
        }
        observedDocuments.clear();
        mutedDocuments.clear();
    }

    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
    {
        Document document = (Document) object;
        Object value = (change != null) ? change.objectForKey("new") : null;
        // If the change has no numeric "new" value, the document's current state is read instead.
        int state = (value instanceof Number) ? ((Number) value).intValue() : document.state();
        boolean wasDownloading;
        synchronized (this) {
            // While a document is muted its stored flag is not updated. After unmuting, the next
            // change is judged against the state it had before muting.
            if (!observedDocuments.containsKey(document) || mutedDocuments.contains(document)) {
                return;
            }
            // The value stored is never null, because every observed document is put with a flag.
            // Unboxing the previous value is therefore sound.
            wasDownloading = observedDocuments.put(document, (state == 2) || (state == 4));
        }
        // The analytics are called after the lock is released, so they never run while holding it.
        // For example, 2, 4, 5 reports one start and one end; 4 then 2 reports no start.
        if ((state == 2) && !wasDownloading) {
            analytics.trackDownloadStart(document);
        } else if ((state == 5) && wasDownloading) {
            analytics.trackDownloadEnd(document);
        } else if ((state == 0) && wasDownloading) {
            analytics.trackDownloadFailed(document);
        }
    }
}

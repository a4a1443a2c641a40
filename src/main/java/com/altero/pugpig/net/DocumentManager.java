/*
 * Keeps one process-wide list of documents. The list is read from the state file on the first
 * sharedManager() call and written back by save() after each merge or removal. A feed load has two
 * stages: addDocumentsFromOPDSFeedURL fetches and parses on a new thread, then posts to the main
 * queue, where merge() rebuilds the list and the feed signature and saves them. The list, the
 * current document and the signature are plain fields with no locking; merge runs on the main
 * queue, and neither background thread here reads them. Caches are made through newCache, so the
 * class given to setCacheClass decides how URLs map to files.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.newsstand.PPDownloadDelegate;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Objects;

/**
 * The documents of the feed, in the feed's order, with their states. They are kept in
 * "documents.json" in the app's files directory, so they survive a restart; their content is in
 * the "documents" directory there.
 */
public class DocumentManager
{
    /**
     * merge posts this, with the parsed OPDSFeed as object, only when postChanges was asked for
     * and the new feed signature differs from the stored one.
     */
    public static final String OPDSChangedNotification = "KGOPDSChangedNotification";

    public interface OPDSResponseHandler
    {
        /**
         * Called on the main queue. newAdditions counts documents added plus documents dropped
         * from the list, not only additions. When error is set the feed was not read, and the
         * count is 0.
         */
        void apply(int newAdditions, Exception error);
    }

    /**
     * Created and loaded on the first sharedManager() call.
     */
    private static DocumentManager sharedManager;
    /**
     * newCache makes this class by reflection, so it needs an accessible no-argument constructor.
     */
    private static Class<? extends DocumentCache> cacheClass = DocumentCache.class;
    private static boolean useCacheAge = false;

    private String userAgent = "Pugpig";
    private PPDownloadDelegate downloadDelegate;
    private Document currentlyReadingDocument;
    private final ArrayList<Document> documents = new ArrayList<>();
    /**
     * Signature of the last merged feed: its updated value, then "|id@updated" for each entry in
     * feed order. For example, a feed updated U with entries a (updated x) and b (updated y) gives
     * "U|a@x|b@y". It is saved with the documents, so an unchanged feed read after a restart does
     * not post a change.
     */
    private String feedSignature;

    public static DocumentManager sharedManager()
    {
        if (sharedManager == null) {
            sharedManager = new DocumentManager();
            // load() runs before the first caller gets the manager, so saved documents are already
            // in the list. A missing or unreadable state file leaves the list empty.
            sharedManager.load();
        }
        return sharedManager;
    }

    public static void setCacheClass(Class<? extends DocumentCache> cls)
    {
        cacheClass = cls;
    }

    static DocumentCache newCache(File directory)
    {
        try {
            // Any failure to make the cache becomes an IllegalStateException, so a cache class
            // that cannot be made fails at its first use.
            DocumentCache cache = cacheClass.newInstance();
            cache.setDirectory(directory);
            return cache;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Without the cache age, every feed request asks the server and caches on the way for a fresh copy. */
    public static void setUseCacheAge(boolean use)
    {
        useCacheAge = use;
    }

    static File rootDirectory()
    {
        return new File(Application.context().getFilesDir(), "documents");
    }

    private static File stateFile()
    {
        return new File(Application.context().getFilesDir(), "documents.json");
    }

    public String userAgent()
    {
        return userAgent;
    }

    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }

    public void setDownloadDelegate(PPDownloadDelegate delegate)
    {
        downloadDelegate = delegate;
    }

    public PPDownloadDelegate downloadDelegate()
    {
        return downloadDelegate;
    }

    public ArrayList<Document> documents()
    {
        // Returns the live list, not a copy; changes made through it are what save() writes next.
        return documents;
    }

    public Document documentWithUuid(String uuid)
    {
        // Linear search in list order; the first document with an equal uuid wins.
        for (Document doc : documents) {
            if (doc.uuid().equals(uuid)) {
                return doc;
            }
        }
        return null;
    }

    public Document currentlyReadingDocument()
    {
        return currentlyReadingDocument;
    }

    public void setCurrentlyReadingDocument(Document document)
    {
        currentlyReadingDocument = document;
    }

    /** Documents keep no rendered pages: the page views render afresh on the change notification. */
    public void clearRenderState()
    {
    }

    public void resumeDownloads()
    {
        // Iterates a copy so the loop is unaffected if the list changes during a resume() call.
        for (Document doc : new ArrayList<>(documents)) {
            doc.resume();
        }
    }

    /** Starts downloading the newest (first) document, if it is not downloaded yet. */
    public void downloadMostRecentDocument()
    {
        // Only the document at index 0 is looked at, and only in states 0 or 1; purchaseDocument
        // then chooses between downloading and the purchases manager.
        if (!documents.isEmpty() && ((documents.get(0).state() == 0) || (documents.get(0).state() == 1))) {
            PPDocumentUtils.purchaseDocument(documents.get(0));
        }
    }

    public void removeAllDocuments()
    {
        for (Document doc : documents) {
            if (doc.issue() != null) {
                doc.issue().cancel();
            }
        }
        // The list and signature are cleared and saved before any files go, so the next merge
        // treats every entry as new and every feed as changed.
        documents.clear();
        feedSignature = null;
        currentlyReadingDocument = null;
        save();
        final File root = rootDirectory();
        // The directory is deleted on its own thread so the caller is not held up by file I/O.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                deleteRecursively(root);
            }
        }).start();
    }

    public void addDocumentsFromOPDSFeedURL(URL url, OPDSResponseHandler handler)
    {
        addDocumentsFromOPDSFeedURL(url, false, false, handler);
    }

    /**
     * Reads the feed in the background and merges its editions into the documents, then calls
     * the handler on the main looper with the number of documents added or removed. With
     * postChanges, OPDSChangedNotification (object: the OPDSFeed) is posted when the feed differs
     * from the last one read.
     */
    public void addDocumentsFromOPDSFeedURL(final URL url, boolean forceReload, final boolean postChanges,
            final OPDSResponseHandler handler)
    {
        final URLRequest request = new URLRequest(url);
        request.setHTTPHeaderField("User-Agent", userAgent);
        // no-cache is sent when a reload is forced or the cache age is off; only with useCacheAge
        // true and no force can HTTP caching answer.
        if (forceReload || !useCacheAge) {
            request.setHTTPHeaderField("Cache-Control", "no-cache");
        }
        if (downloadDelegate != null) {
            // The delegate sees the request after the default headers are set, so it can add to
            // them or overwrite them.
            downloadDelegate.willSendRequest(request);
        }
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                OPDSFeed feed = null;
                Exception error = null;
                try {
                    // Fetching and parsing both run off the main thread. Any exception, including
                    // the DomainError for a non-200 status, is logged and handed to the handler.
                    feed = OPDSFeed.parse(new URLConnection(request).loadData(), url);
                } catch (Exception e) {
                    PPLog.Log("DocumentManager: feed %s not read: %s", url, e);
                    error = e;
                }
                final OPDSFeed result = feed;
                final Exception failure = error;
                // Posted even on failure, so the handler is always called on the main queue. With
                // no feed, the document list is left as it was.
                Dispatch.mainQueue().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int changes = (result != null) ? merge(result, postChanges) : 0;
                        if (handler != null) {
                            handler.apply(changes, failure);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Builds the new list in feed order, passing each entry with the existing document of the same
     * uuid to Document.fromEntry. Null results and documents already added are skipped. Example:
     * old list [A, B], feed [C, A]. C is new, so the count goes to 1. B left the feed; in state 0
     * with no issue it is dropped and the count becomes 2, otherwise it is kept and the list is
     * [C, A, B].
     */
    private int merge(OPDSFeed feed, boolean postChanges)
    {
        ArrayList<Document> merged = new ArrayList<>();
        int changes = 0;
        for (OPDSFeed.Entry entry : feed.entries) {
            Document existing = documentWithUuid(entry.id);
            Document doc = Document.fromEntry(entry, existing);
            if ((doc != null) && !merged.contains(doc)) {
                merged.add(doc);
                changes += (existing == null) ? 1 : 0;
            }
        }
        // Documents that left the feed stay only while they hold content.
        for (Document doc : documents) {
            // Kept documents are appended after all feed entries, in their previous relative
            // order.
            if (!merged.contains(doc)) {
                if ((doc.state() == 0) && (doc.issue() == null)) {
                    changes++;
                } else {
                    merged.add(doc);
                }
            }
        }
        documents.clear();
        documents.addAll(merged);
        // String.valueOf turns a null updated value into "null" rather than failing.
        StringBuilder signature = new StringBuilder(String.valueOf(feed.updated));
        for (OPDSFeed.Entry entry : feed.entries) {
            signature.append('|').append(entry.id).append('@').append(entry.updated);
        }
        // The comparison uses the old signature before it is overwritten; a null stored signature
        // counts as a change.
        boolean changed = !Objects.equals(signature.toString(), feedSignature);
        feedSignature = signature.toString();
        // Saved on every merge, even when neither the list nor the signature changed.
        save();
        if (postChanges && changed) {
            NotificationCenter.postNotification(OPDSChangedNotification, feed);
        }
        return changes;
    }

    void save()
    {
        Dictionary root = new Dictionary();
        ArrayList<Dictionary> list = new ArrayList<>();
        for (Document doc : documents) {
            list.add(doc.toDictionary());
        }
        root.setObject(list, "documents");
        root.setObject(feedSignature, "feedSignature");
        try {
            // The whole state is rewritten each time. A failure is only logged, so memory and file
            // can differ until the next successful save.
            Files.write(stateFile().toPath(), root.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            PPLog.Log("DocumentManager: documents not saved: %s", e);
        }
    }

    private void load()
    {
        File file = stateFile();
        if (!file.exists()) {
            return;
        }
        try {
            // Read as UTF-8 to match save().
            Dictionary root = Dictionary.fromJSONString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            feedSignature = (String) root.objectForKey("feedSignature");
            // A missing or mistyped "documents" entry throws and is caught below; documents
            // already added before a failure stay in the list.
            for (Object d : (ArrayList<?>) root.objectForKey("documents")) {
                documents.add(Document.fromDictionary((Dictionary) d));
            }
        } catch (Exception e) {
            PPLog.Log("DocumentManager: documents not read: %s", e);
        }
    }

    static void deleteRecursively(File file)
    {
        // listFiles gives null for a plain file or an unreadable directory, which ends the
        // recursion there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // The result of delete is ignored, so files that cannot be removed are left without
        // notice.
        file.delete();
    }
}

/*
 * Models one feed edition and runs its download lifecycle as an integer state. Each real state
 * change is saved through DocumentManager and then reported to observers. fromEntry creates or
 * refreshes a document from a parsed OPDS entry, toDictionary and fromDictionary store and restore
 * it, and resume restarts work cut off mid-download or mid-clear. download passes the work to an
 * Issue; its issueFinished call moves the state through unpacking to downloaded on the main queue,
 * or back to the state before the download. clearContent deletes files on a background thread and
 * then resets on the main queue.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.documenttype.SingleFileDocumentType;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.KeyValueObservers;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/**
 * An edition of the feed. state(): 0 not downloaded, 1 downloaded with a newer edition in the
 * feed, 2 downloading, 4 unpacking, 5 downloaded, 6 clearing. Observers hear of changes to
 * "state" and "downloadProgress". Its content lives in its cache directory.
 */
public class Document
{
    /**
     * Acquisition types starting with this are read as page lists; any other type is a single-file
     * document.
     */
    public static final String AtomType = "application/atom+xml";

    private String uuid;
    private String name;
    private Date updatedDate;
    private Date lastDownloadedDate;
    private Dictionary categories = new Dictionary();
    private URL acquisitionURL;
    private String acquisitionType;
    private boolean requiresAuthorisation;
    private int state = 0;
    /**
     * Holds only 0, 1 or 5; this state comes back when a download ends without pages.
     */
    private int stateBeforeDownload = 0;
    private float downloadProgress = 0.0f;
    /**
     * Kept in memory only; toDictionary does not store it.
     */
    private String credentials;
    /** The downloaded pages, each a Dictionary with "id", "url" (the feed's URL) and "categories". */
    private ArrayList<Dictionary> pages;
    private DocumentDataSource dataSource;
    private DocumentCache cache;
    private Issue issue;
    private final KeyValueObservers observers = new KeyValueObservers(this);

    public String uuid() { return uuid; }
    public String name() { return name; }
    public int state() { return state; }
    public float downloadProgress() { return downloadProgress; }
    public Date updatedDate() { return updatedDate; }
    public Date lastDownloadedDate() { return lastDownloadedDate; }
    public boolean requiresAuthorisation() { return requiresAuthorisation; }
    public URL acquisitionURL() { return acquisitionURL; }
    /**
     * True for any acquisition type that does not start with AtomType, such as "application/pdf".
     */
    public boolean isSingleFile() { return !acquisitionType.startsWith(AtomType); }
    public Issue issue() { return issue; }

    /** A name fit for a file: the uuid with every other character than letters, digits, '-' and '.' as '_'. */
    public String uniqueName()
    {
        // For example, "urn:uuid:ab/12" becomes "urn_uuid_ab_12".
        return uuid.replaceAll("[^A-Za-z0-9.-]", "_");
    }

    public String categoryWithScheme(String scheme)
    {
        ArrayList<?> terms = (ArrayList<?>) categories.objectForKey(scheme);
        // Only the first term of the scheme is returned; a missing or empty list gives null.
        return ((terms != null) && !terms.isEmpty()) ? (String) terms.get(0) : null;
    }

    public File directory()
    {
        return new File(DocumentManager.rootDirectory(), uniqueName());
    }

    public DocumentCache cache()
    {
        if (cache == null) {
            // Created once per document; the directory comes from the uuid, so the same uuid
            // always maps to the same directory.
            cache = DocumentManager.newCache(directory());
        }
        return cache;
    }

    /** The pages once downloaded (also while a newer edition waits in the feed), else null. */
    public DocumentDataSource dataSource()
    {
        // Built only after a download. issueFinished and clearContent set it back to null so that
        // the next call rebuilds it from the current pages. A new edition marked 0 by fromEntry
        // still has a lastDownloadedDate, so its old pages stay readable.
        if ((dataSource == null) && (lastDownloadedDate != null)) {
            dataSource = isSingleFile() ? SingleFileDocumentType.dataSource(this) : new PageListDataSource();
        }
        return dataSource;
    }

    /** Credentials ("user:password") sent with this document's requests. */
    public void authorise(String credentials)
    {
        this.credentials = credentials;
    }

    public String credentials() { return credentials; }

    public void unAuthorise()
    {
        credentials = null;
    }

    public void addObserver(Object observer, String keyPath, int options, Object context)
    {
        // The options argument is not used.
        observers.add(observer, keyPath, context);
    }

    public void removeObserver(Object observer, String keyPath)
    {
        observers.remove(observer, keyPath);
    }

    public void setState(int newState)
    {
        int old = state;
        // Saving and notifying happen only on a real change; the save comes before observers are
        // told.
        if (old != newState) {
            state = newState;
            DocumentManager.sharedManager().save();
            observers.didChangeValueForKey("state", old, newState);
        }
    }

    public void setDownloadProgress(float progress)
    {
        float old = downloadProgress;
        downloadProgress = progress;
        // Unlike state, progress is reported on every call, even when the value is unchanged.
        observers.didChangeValueForKey("downloadProgress", old, progress);
    }

    /** Starts downloading unless a download runs or the document is clearing. */
    public void download()
    {
        // A non-null issue means a download is running; state 6 means the document is clearing.
        if ((issue == null) && (state != 6)) {
            // Worked through: 5 gives 5, 1 gives 1, and every other state (0, or a restored 2 or
            // 4) gives 0.
            stateBeforeDownload = (state == 1) ? 1 : ((state == 5) ? 5 : 0);
            issue = new Issue(this);
            setDownloadProgress(0.0f);
            setState(2);
            issue.start();
        }
    }

    /** Fetches the asset again in the running download (a retry asked for by the download delegate). */
    public void downloadURL(URL url)
    {
        if (issue != null) {
            // Ignored when no download is running.
            issue.requeue(url);
        }
    }

    /** Called by the issue when it is done: the pages are unpacked, or the old state comes back. */
    public void issueFinished(Issue finished, ArrayList<Dictionary> downloadedPages)
    {
        // A call from an issue that is no longer current, because clearContent cancelled it or a
        // new download replaced it, is ignored.
        if (finished != issue) {
            return;
        }
        issue = null;
        if (downloadedPages == null) {
            // Null pages means the download did not complete, so the state from before it comes
            // back.
            setState(stateBeforeDownload);
            return;
        }
        // setState saves before pages and lastDownloadedDate are set, so the new values reach
        // storage with the next save, normally the move to 5.
        setState(4);
        pages = downloadedPages;
        lastDownloadedDate = new Date();
        dataSource = null;
        setDownloadProgress(1.0f);
        // Unpacked: the state moves on after the "unpacking" state has been seen.
        Dispatch.mainQueue().post(new Runnable()
        {
            @Override
            public void run()
            {
                // Moves on only if nothing changed the state meanwhile, so a clearContent that set
                // 6 is not overwritten.
                if (state == 4) {
                    setState(5);
                }
            }
        });
    }

    /** Removes the downloaded content: state 6 while the files are deleted, then 0. */
    public void clearContent()
    {
        // A second clear while one is running is ignored.
        if (state == 6) {
            return;
        }
        if (issue != null) {
            // Setting issue to null makes the cancelled Issue's later issueFinished fail the
            // identity check.
            issue.cancel();
            issue = null;
        }
        setState(6);
        // The directory is worked out now, on the calling thread, from the current uuid.
        final File dir = directory();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Files are deleted off the main thread; the fields are reset on the main queue,
                // the same queue that issueFinished uses to complete.
                DocumentManager.deleteRecursively(dir);
                Dispatch.mainQueue().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        pages = null;
                        lastDownloadedDate = null;
                        dataSource = null;
                        // Set directly, so only the change to state 0 is reported, not the
                        // progress reset.
                        downloadProgress = 0.0f;
                        setState(0);
                    }
                });
            }
        }).start();
    }

    /**
     * Takes the feed entry's values. A downloaded document whose updated date changed goes to
     * state 0 while its content stays, so the caller can tell a new edition from an old one.
     */
    static Document fromEntry(OPDSFeed.Entry entry, Document doc)
    {
        // A prefix match accepts the plain acquisition rel and its sub-rels, such as
        // ".../acquisition/buy".
        Dictionary link = entry.linkWithRelPrefix("http://opds-spec.org/acquisition");
        if (link == null) {
            return null;
        }
        String type = (String) link.objectForKey("type");
        type = (type != null) ? type : "";
        // A missing type becomes "", which is not Atom. Non-Atom types are accepted only while
        // SingleFileDocumentType is registered; otherwise null is returned and the entry is
        // skipped.
        if (!type.startsWith(AtomType) && !SingleFileDocumentType.isRegistered()) {
            return null;
        }
        if (doc == null) {
            doc = new Document();
            // The uuid is set only on creation; an existing document keeps its own.
            doc.uuid = entry.id;
        } else if (((doc.state == 5) || (doc.state == 1)) && !Objects.equals(doc.updatedDate, entry.updated)) {
            doc.setState(0);
        }
        doc.name = entry.title;
        doc.updatedDate = entry.updated;
        doc.categories = entry.categories;
        doc.acquisitionURL = (URL) link.objectForKey("href");
        doc.acquisitionType = type;
        // Any rel other than the exact plain acquisition rel, such as ".../acquisition/buy", marks
        // the document as needing authorisation.
        doc.requiresAuthorisation = !"http://opds-spec.org/acquisition".equals(link.objectForKey("rel"));
        return doc;
    }

    Dictionary toDictionary()
    {
        Dictionary d = new Dictionary();
        d.setObject(uuid, "uuid");
        d.setObject(name, "name");
        // Dates are stored as epoch milliseconds or null; date() reads them back from any Number.
        d.setObject((updatedDate != null) ? updatedDate.getTime() : null, "updated");
        d.setObject((lastDownloadedDate != null) ? lastDownloadedDate.getTime() : null, "lastDownloaded");
        d.setObject(categories, "categories");
        d.setObject(acquisitionURL, "acquisitionURL");
        d.setObject(acquisitionType, "acquisitionType");
        d.setObject(requiresAuthorisation, "requiresAuthorisation");
        d.setInteger(state, "state");
        d.setInteger(stateBeforeDownload, "stateBeforeDownload");
        d.setObject(pages, "pages");
        return d;
    }

    @SuppressWarnings("unchecked")
    static Document fromDictionary(Dictionary d)
    {
        Document doc = new Document();
        doc.uuid = (String) d.objectForKey("uuid");
        doc.name = (String) d.objectForKey("name");
        doc.updatedDate = date(d.objectForKey("updated"));
        doc.lastDownloadedDate = date(d.objectForKey("lastDownloaded"));
        Dictionary categories = (Dictionary) d.objectForKey("categories");
        doc.categories = (categories != null) ? categories : new Dictionary();
        doc.acquisitionURL = URLUtils.URLWithString((String) d.objectForKey("acquisitionURL"));
        doc.acquisitionType = (String) d.objectForKey("acquisitionType");
        doc.requiresAuthorisation = d.boolForKey("requiresAuthorisation");
        // The state is restored as a raw value, without saving or notifying; resume decides what
        // to do with 2, 4 or 6.
        doc.state = d.integerForKey("state");
        doc.stateBeforeDownload = d.integerForKey("stateBeforeDownload");
        doc.pages = (ArrayList<Dictionary>) d.objectForKey("pages");
        return doc;
    }

    private static Date date(Object millis)
    {
        // Accepts any Number, so a stored Integer or Long both work; anything else gives null.
        return (millis instanceof Number) ? new Date(((Number) millis).longValue()) : null;
    }

    /** Interrupted downloads start again; an interrupted clearing finishes. */
    void resume()
    {
        // Worked through: stored state 2 with a saved state of 5 sets state to 5, so download
        // records 5 again and restarts at 2.
        if ((state == 2) || (state == 4)) {
            state = stateBeforeDownload;
            download();
        } else if (state == 6) {
            // Leaving 6 first lets clearContent get past its own guard and run the deletion again.
            state = 5;
            clearContent();
        }
    }

    /** The downloaded pages, in the cache: their URLs are the cache's file URLs. */
    private class PageListDataSource implements DocumentExtendedDataSource
    {
        @Override
        public int numberOfPages()
        {
            return (pages != null) ? pages.size() : 0;
        }

        @Override
        public URL urlForPageNumber(int pageNumber)
        {
            // Maps the page's stored feed URL to the cache's local URL for it.
            return cache().cacheURLForURL(URLUtils.URLWithString((String) pages.get(pageNumber).objectForKey("url")));
        }

        @Override
        public int pageNumberForURL(URL url)
        {
            if (url != null) {
                // The fragment is dropped, so ".../p1.html#top" is compared as ".../p1.html". It
                // can match either the local cache URL or the remote one; the first match wins,
                // and no match or a null url gives -1.
                String wanted = url.toExternalForm().split("#")[0];
                for (int i = 0; i < numberOfPages(); i++) {
                    String remote = (String) pages.get(i).objectForKey("url");
                    if (wanted.equals(urlForPageNumber(i).toExternalForm()) || wanted.equals(remote)) {
                        return i;
                    }
                }
            }
            return -1;
        }

        @Override
        public String uniqueIdForPageNumber(int pageNumber)
        {
            return (String) pages.get(pageNumber).objectForKey("id");
        }

        @Override
        public ArrayList propertiesForPageNumber(int pageNumber, String scheme)
        {
            Dictionary pageCategories = (Dictionary) pages.get(pageNumber).objectForKey("categories");
            // Returns the page's term list for the scheme, or null when the page has no
            // categories.
            return (pageCategories != null) ? (ArrayList) pageCategories.objectForKey(scheme) : null;
        }
    }
}

/*
 * Tracks one document download with counters. start queues the acquisition URL, a page list that
 * arrives queues one asset per page, and each asset's outcome returns through assetFinished on the
 * main looper. total and completed give the progress; outstanding counts assets still lacking a
 * final outcome, and finish runs when it reaches zero. finish hands the collected page
 * dictionaries, or null after any failure, to Document.issueFinished. A failure the delegate takes
 * for retry stays outstanding until requeue sends it again.
 */
package com.altero.pugpig.net.newsstand;

import android.util.Base64;

import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.DomainError;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The download of one document (its name is the document's uuid): the page list, then each
 * page, or the single file. Each request goes past the download delegate's willSendRequest; a
 * failed asset is offered to its connectionDidFailWithError, which may ask for it again through
 * Document.downloadURL. DownloadCompletedNotification is posted when the issue is done.
 */
public class Issue
{
    public static final String DownloadCompletedNotification = "KGIssueDownloadCompletedNotification";

    public String name;
    private final Document document;
    /**
     * Assets whose failure the delegate took for retry; they are still counted in outstanding.
     */
    private final ArrayList<AssetDownload> awaitingRetry = new ArrayList<>();
    /**
     * One dictionary per page with "id", "url" and "categories", in page-list order.
     */
    private final ArrayList<Dictionary> pages = new ArrayList<>();
    private int total = 0;
    private int completed = 0;
    private int outstanding = 0;
    private boolean failed = false;
    private boolean cancelled = false;

    public Issue(Document document)
    {
        this.document = document;
        this.name = document.uuid();
    }

    public String name()
    {
        return name;
    }

    public boolean failed()
    {
        return failed;
    }

    public void start()
    {
        addAsset(document.acquisitionURL(), !document.isSingleFile());
    }

    public void cancel()
    {
        // Only stops reacting to finished assets: queued requests are not withdrawn here, and
        // finish never runs afterwards.
        cancelled = true;
    }

    private void addAsset(URL url, boolean isPageList)
    {
        // Both counters rise before the request is queued, so its completion can never find them
        // not yet counted.
        total++;
        outstanding++;
        send(new AssetDownload(this, url, document.cache().fileForURL(url), isPageList));
    }

    private void send(AssetDownload asset)
    {
        URLRequest request = new URLRequest(asset.url);
        request.setHTTPHeaderField("User-Agent", DocumentManager.sharedManager().userAgent());
        if (document.credentials() != null) {
            // Basic authorisation is the Base64 of "userid:password"; NO_WRAP keeps a line break
            // out of the header.
            request.setHTTPHeaderField("Authorization", "Basic " + Base64.encodeToString(
                    StringUtils.stringDataUsingEncoding(document.credentials(), "UTF-8"), Base64.NO_WRAP));
        }
        PPDownloadDelegate delegate = DocumentManager.sharedManager().downloadDelegate();
        if (delegate != null) {
            // The delegate may change the request before it is queued.
            delegate.willSendRequest(request);
        }
        Library.sharedLibrary().enqueue(new AssetURLConnection(request, asset));
    }

    /** Sends an asset that failed again, when the delegate asked for a retry. */
    public void requeue(URL url)
    {
        for (AssetDownload asset : awaitingRetry) {
            // Matched by URL text; only the first match is sent again, and an unknown URL does
            // nothing.
            if (asset.url.toExternalForm().equals(url.toExternalForm())) {
                awaitingRetry.remove(asset);
                send(asset);
                return;
            }
        }
    }

    void assetFinished(AssetURLConnection connection, Exception error)
    {
        if (cancelled) {
            return;
        }
        AssetDownload asset = connection.newsstandAssetDownload;
        if ((error == null) && asset.isPageList) {
            error = readPageList(asset);
        } else if ((error == null) && (pages.isEmpty())) {
            addPage(document.uuid(), asset.url, new Dictionary());
        }
        if (error == null) {
            completed++;
            outstanding--;
            // Example: a page list naming 3 pages makes total 4, so when the list itself completes
            // the progress is 1/4 = 0.25.
            document.setDownloadProgress((float) completed / (float) total);
        } else {
            PPLog.Log("Issue %s: %s failed: %s", name, asset.url, error);
            PPDownloadDelegate delegate = DocumentManager.sharedManager().downloadDelegate();
            if ((delegate != null) && delegate.connectionDidFailWithError(connection, error)) {
                // Returning here leaves outstanding unchanged, so finish waits for the retry.
                awaitingRetry.add(asset);
                return;
            }
            failed = true;
            outstanding--;
        }
        // readPageList already raised outstanding for every page before the page list's own
        // decrement, so a list with pages never reaches zero here early.
        if (outstanding == 0) {
            finish();
        }
    }

    private Exception readPageList(AssetDownload asset)
    {
        try {
            OPDSFeed list = OPDSFeed.parse(Files.readAllBytes(asset.file.toPath()), asset.url);
            for (OPDSFeed.Entry entry : list.entries) {
                Dictionary link = entry.linkWithRelPrefix("alternate");
                if (link != null) {
                    addPage(entry.id, (URL) link.objectForKey("href"), entry.categories);
                    addAsset((URL) link.objectForKey("href"), false);
                }
            }
            // A page list with no "alternate" links yields error code 2 and is handled like a
            // failed asset.
            return pages.isEmpty() ? new DomainError("KGDocumentErrorDomain", 2, null) : null;
        } catch (Exception e) {
            // Read or parse errors are returned as the asset's error rather than thrown.
            return e;
        }
    }

    private void addPage(String id, URL url, Dictionary categories)
    {
        Dictionary page = new Dictionary();
        page.setObject(id, "id");
        page.setObject(url.toExternalForm(), "url");
        page.setObject(categories, "categories");
        pages.add(page);
    }

    private void finish()
    {
        if (failed) {
            Dictionary info = new Dictionary();
            info.setObject(document.uuid(), "KGDocumentUUID");
            DomainError error = new DomainError("KGDocumentErrorDomain", 1, info);
            String title = PPStringUtils.getLocalizedString("pugpig_alert_download_failed_title", "Download failed");
            String message = String.format(PPStringUtils.getLocalizedString("pugpig_alert_download_failed_message",
                    "%s could not be downloaded."), document.name());
            PPDownloadDelegate delegate = DocumentManager.sharedManager().downloadDelegate();
            // The alert is shown unless a delegate returns false; with no delegate it is always
            // shown.
            if ((delegate == null) || delegate.shouldDisplayError(error, title, message)) {
                new AlertView(title, message, null, PPStringUtils.getLocalizedString("pugpig_button_ok", "OK")).show();
            }
        }
        document.issueFinished(this, failed ? null : pages);
        NotificationCenter.postNotification(DownloadCompletedNotification, this);
    }
}

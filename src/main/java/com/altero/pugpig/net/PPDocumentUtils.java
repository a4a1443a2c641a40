package com.altero.pugpig.net;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.util.Dispatch;

/**
 * What the app does with a document: download it (free, authorised, or through the purchases
 * manager), archive it, and ask about its state.
 */
public class PPDocumentUtils
{
    public static void archiveDocument(Document document)
    {
        // The archive is tracked before the content is cleared.
        KGAnalyticsManager.sharedInstance().trackArchive(document);
        document.clearContent();
    }

    /** Whether the document may be downloaded: it is free or has credentials (its own or global). */
    public static boolean isAuthorised(Document document)
    {
        return !document.requiresAuthorisation() || (document.credentials() != null)
                || (PPPurchasesManager.sharedManager().globalAuthCredentials() != null);
    }

    public static boolean canDownloadAutomatically(Document document)
    {
        // This excludes states 5 and 6, and the document must also be authorised. A null document
        // gives false.
        return (document != null) && (document.state() != 5) && (document.state() != 6) && isAuthorised(document);
    }

    public static void autoDownloadDocument(Document document)
    {
        KGAnalyticsManager.sharedInstance().trackAutoDownloadStart(document);
        document.download();
    }

    public static void downloadDocument(Document document)
    {
        KGAnalyticsManager.sharedInstance().trackDownloadAction(document);
        document.download();
    }

    /** Downloads a free or authorised document; any other goes to the purchases manager. */
    public static void purchaseDocument(Document document)
    {
        if (isAuthorised(document)) {
            downloadDocument(document);
        } else {
            // The purchases manager's "purchaseDocument" method is called by name, so renaming
            // that method breaks this call.
            Dispatch.performSelector(PPPurchasesManager.sharedManager(), "purchaseDocument", document);
        }
    }

    /** Opens the way to reading: a document not downloaded (or with a newer edition) is fetched. */
    public static void previewDocument(Document document)
    {
        if ((document.state() == 0) || (document.state() == 1)) {
            purchaseDocument(document);
        }
    }

    public static boolean downloadFailed(Document document)
    {
        // A document with no issue has not failed.
        return (document.issue() != null) && document.issue().failed();
    }

    public static DocumentDataSource dataSource(Document document)
    {
        return document.dataSource();
    }

    public static boolean hasCustomDataSource(Document document)
    {
        // Only a single-file document counts as having a custom data source.
        return document.isSingleFile();
    }

    public static boolean isDownloaded(Document document)
    {
        // Only states 5 and 1 count as downloaded.
        return (document.state() == 5) || (document.state() == 1);
    }

    public static void setState(Document document, int state)
    {
        document.setState(state);
    }
}

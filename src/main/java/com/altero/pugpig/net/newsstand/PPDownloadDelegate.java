/*
 * Decides whether a failed asset download is retried and whether a download error is shown to the
 * user, and adds auth headers to outgoing requests. A failed connection is traced to its Document
 * and requeued up to a per-path limit, while HTTP 401/403 failures on documents needing
 * authorisation are recorded in authFailedDocuments. That record hides the matching error in
 * shouldDisplayError, and when the issue's download-completed notification arrives,
 * downloadCompleted unauthorises the document and purchases it once more.
 */
package com.altero.pugpig.net.newsstand;

import android.os.Build;
import android.util.Base64;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.URLConnection;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.DomainError;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

public class PPDownloadDelegate {
    /**
     * Retry counts keyed by the asset URL's path alone, so the host and query play no part in
     * matching.
     */
    private final Dictionary failedDownloadURLs = new Dictionary();
    /**
     * Auth-failure state keyed by document UUID: absent means no failure seen, 1 means a failure
     * awaits a credential renewal, 2 means the renewal has already been tried.
     */
    private final Dictionary authFailedDocuments = new Dictionary();

    public PPDownloadDelegate() {
        NotificationCenter.addObserver(this, "downloadCompleted", Issue.DownloadCompletedNotification, null);
    }

    /**
     * Returns true only when the asset has been scheduled for another download, false when the
     * failure is final or the connection cannot be matched to a document.
     */
    public boolean connectionDidFailWithError(URLConnection urlConnection, Exception error) {
        if (urlConnection == null)
            return false;

        final Document failingDoc = documentForConnection((AssetURLConnection) urlConnection);
        if (failingDoc == null)
            return false;

        if (error != null && error instanceof DomainError) {
            // If we have an auth fail, then we have to try and re-authenticate
            final DomainError dError = (DomainError) error;
            if (dError.domain().equals("HTTP") && (dError.code() == 401 || dError.code() == 403) && failingDoc.requiresAuthorisation()) {
                // Only the first auth failure sets 1; an entry already at 2 stays 2, so a failure
                // after the renewal is neither re-recorded nor hidden from the user.
                if(authFailedDocuments.objectForKey(failingDoc.uuid()) == null)
                {
                    authFailedDocuments.setInteger(1, failingDoc.uuid());
                    PPLog.Log("Document %s did not authenticate", failingDoc.uuid());
                    KGAnalyticsManager.sharedInstance().trackDownloadError(failingDoc, "Document did not authenticate");
                }
            }
        }

        final URL assetURL = urlConnection.originalRequest().URL();
        final String badURLPath = assetURL.getPath();

        if (!NetworkReachability.isNetworkReachable()) {
            PPLog.Log("No network, so asset failed: %s", badURLPath);
            return false;
        }
        // If the download has already failed, then don't requeue, as the download is already dead
        else if (PPDocumentUtils.downloadFailed(failingDoc)) {
            PPLog.Log("Download already failed, so asset failed: %s", badURLPath);
            return false;
        } else {
            // If an unseen path reads as 0, failures store 1, 2 and 3 and are requeued; the next
            // one reads 3, reports to analytics and gives up, so each path gets three retries.
            final int retries = failedDownloadURLs.integerForKey(badURLPath);
            PPLog.Log("Asset failing (attempt %d): %s (error: %s)", retries, badURLPath, error != null ? error.getLocalizedMessage() : "(null)");
            if (retries >= 3) {
                KGAnalyticsManager.sharedInstance().trackDownloadError(failingDoc, PPStringUtils.machineFormat("%s %s", error != null ? error.getLocalizedMessage() : "(null)", assetURL));
                return false;
            } else {
                failedDownloadURLs.setInteger(retries + 1, badURLPath);
                PPLog.Log("Asset retrying (attempt %d): %s", 1 + retries, badURLPath);
                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run() {
                        requeueAsset(assetURL, failingDoc);
                    }
                });
                return true;
            }
        }
    }

    private void requeueAsset(URL assetURL, Document doc) {
        if (doc != null && assetURL != null) {
            doc.downloadURL(assetURL);
        }
    }

    /**
     * Returns false, hiding the error, for document errors whose document awaits renewal (state 1)
     * or is the one the app delegate is cancelling; every other error is shown.
     */
    public boolean shouldDisplayError(Exception error, String errorTitle, String errorMessage) {
        if (error != null && error instanceof DomainError) {
            final DomainError domainError = (DomainError) error;
            if (domainError.domain().equals("KGDocumentErrorDomain") && domainError.userInfo() != null) {
                String docUUID = (String) domainError.userInfo().objectForKey("KGDocumentUUID");
                if (docUUID != null) {
                    Object authFailCount = authFailedDocuments.objectForKey(docUUID);
                    if (authFailCount != null && (Integer) authFailCount == 1)
                        // We are going to try and re-authenticate the purchase, so don't display the error
                        return false;

                    final AppDelegate appDelegate = (AppDelegate)Application.delegate();
                    final Document documentBeingCancelled = appDelegate.documentBeingCancelled.get();
                    if(documentBeingCancelled != null && documentBeingCancelled.uuid().equals(docUUID))
                    {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public void willSendRequest(URLRequest theRequest) {
        // Asks for an uncompressed body on API level 19 and below.
        if (Build.VERSION.SDK_INT <= 19) {
            theRequest.setHTTPHeaderField("Accept-Encoding", "identity");
        }

        AppDelegate appDelegate = (AppDelegate)Application.delegate();
        if (appDelegate.activeGlobalAuthCredentials() != null && theRequest.allHTTPHeaderFields().objectForKey("Authorization") == null) {
            if(appDelegate.activeEndpoint() != null)
            {
                URL activeEndpointURL = URLUtils.URLWithString(appDelegate.activeEndpoint());
                // Credentials go only to the active endpoint's host, so requests to other hosts
                // never carry them.
                if(activeEndpointURL != null && theRequest.URL().getHost().equals(activeEndpointURL.getHost()))
                {
                    // Builds a Basic header from the UTF-8 bytes of the credential string; NO_WRAP
                    // keeps line breaks out of the header value.
                    String authHeaderValue = Base64.encodeToString(StringUtils.stringDataUsingEncoding(appDelegate.activeGlobalAuthCredentials(), "UTF-8"), Base64.NO_WRAP);
                    authHeaderValue = PPStringUtils.machineFormat("Basic %s", authHeaderValue);
                    theRequest.setHTTPHeaderField("Authorization", authHeaderValue);
                }
            }
        }
    }

    /**
     * Follows connection, then asset download, then issue, and looks the document up by the
     * issue's name; any missing link gives null.
     */
    private Document documentForConnection(AssetURLConnection asset) {
        AssetDownload assetDownload = asset.newsstandAssetDownload;
        if (assetDownload != null) {
            Issue issue = assetDownload.issue;
            if (issue != null) {
                return DocumentManager.sharedManager().documentWithUuid(issue.name);
            }
        }
        return null;
    }

    /**
     * Called by name through the observer registered in the constructor, which is why it looks
     * unused.
     */
    @SuppressWarnings("unused")
    void downloadCompleted(Notification notification)
    {
        ((AppDelegate)Application.delegate()).clearOldEditions();

        // Old editions are cleared on every completion; the renewal below is checked only while
        // some auth failure is recorded.
        if(authFailedDocuments.count() > 0)
        {
            Issue issue = (Issue) notification.object();
            final Document completedDoc = DocumentManager.sharedManager().documentWithUuid(issue.name());
            if(completedDoc != null) {
                Object failedRetryCount = authFailedDocuments.objectForKey(completedDoc.uuid());
                if (failedRetryCount != null && (Integer) failedRetryCount == 1) {
                    // In the unlikely event someone has updated their auth details fast enough to know that previous network requests have
                    // completed in error, try one more refetch of the product
                    PPLog.Log("Attempting to renew credentials for %s", completedDoc.uuid());
                    completedDoc.unAuthorise();
                    // Moving to state 2 before purchasing allows one renewal per document and
                    // stops shouldDisplayError from hiding later errors.
                    authFailedDocuments.setInteger(2, completedDoc.uuid());

                    Dispatch.mainQueue().post(new Runnable() {
                        @Override
                        public void run() {
                            PPDocumentUtils.purchaseDocument(completedDoc);
                        }
                    });
                }
                else
                {
                    // A document in state 2 has its entry dropped once its download completes, so
                    // a later auth failure starts again at 1.
                    authFailedDocuments.removeObjectForKey(completedDoc.uuid());
                }
            }
        }
    }
}

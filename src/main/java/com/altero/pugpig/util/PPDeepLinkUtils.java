/*
 * Turns deep-link strings into Uris and opens the document page that a link points to. Loading
 * first refreshes the OPDS feed from the active endpoint, then a background task fetches the
 * linked page and reads the edition ID from its DCTERMS.isPartOf meta tag. Back on the main
 * thread, a document in state 5 opens at the cached copy of the URL. A document that can download
 * automatically is previewed and watched until state 5 or a 60-second timeout. Otherwise the app
 * returns to the document picker and opens the link in the browser helper, and any exception shows
 * the splash screen.
 */
package com.altero.pugpig.util;

import android.net.Uri;
import android.os.AsyncTask;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.AppDelegate;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPDeepLinkUtils
{
    public static final String STORE_FRONT = "storefront";
    public static final String LOGIN = "login";
    public static final String CONTENT = "content";
    public static final String DOWNLOAD = "download";
    public static final String SUBSCRIBE = "subscribe";
    public static final String ACCOUNT = "account";
    public static final String SETTINGS = "settings";
    public static final String SCRAPBOOK = "scrapbook";
    public static final String EDITION_ID_PARAM = "editionID";
    public static final String TITLE_URL_PARAM = "title";
    public static final String INDEX_URL_PARAM = "index";
    public static final String PAGE_URL_PARAM = "pageURL";
    public static final String PROVIDER_URL_PARAM = "provider";
    public static final String PUSH_TRIGGER_FLAG = "triggered_by_push";

    /**
     * Set to null after the document opens, so openURL acts only once across the immediate,
     * observer and timeout paths.
     */
    URL url;

    public static Uri deepLinkReceivedUri(String link)
    {
        if ( link == null )
            return null;

        // Adding "?" when none is present lets a bare "://download" link pass the check below.
        link += (link.contains("?") ? "&" : "?");

        if ( link.contains("://" + DOWNLOAD + "?") )
        {
            link += (link.contains("?") ? "&" : "?");
            link += PUSH_TRIGGER_FLAG;

            return Uri.parse(link);
        }
        return null;
    }

    public static Uri deepLinkClickedUri(String link)
    {
        if ( link == null )
            return null;

        link += (link.contains("?") ? "" : "?");
        link = link.replace("://" + DOWNLOAD + "?", "://" + CONTENT + "?"); // replace download with content for deep links opening in app

        return Uri.parse(link);
    }

    /**
     * True only means the URL parsed and the constructor returned, which includes the no-endpoint
     * case; the later steps run asynchronously and their outcome is not reported here.
     */
    public static boolean loadDeepLink(Uri uri)
    {
        try
        {
            PPLog.Log("DeepLinkDownloader: Link = %s", uri);
            new PPDeepLinkUtils(new URL(uri.toString()));
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    private PPDeepLinkUtils(URL url)
    {
        this.url = url;

        // Compiled once on first use and shared; group 1 captures the content value,
        // case-insensitively.
        if ( dctermsIsPartOfPattern == null )
            dctermsIsPartOfPattern = Pattern.compile("<meta\\s+name=\\\"DCTERMS.isPartOf\\\"\\s+content=\\\"([^\"]+)\\\"\\s*/?>", Pattern.CASE_INSENSITIVE);

        final AppDelegate delegate = (AppDelegate) Application.delegate();
        final URL opds = URLUtils.URLWithString(delegate.activeEndpoint());
        if (opds == null)
        {
            PPLog.Log("DeepLinkDownloader: No endpoint found, aborting");
            delegate.showSplashScreen();
            return;
        }

        // Created before the feed request so the callback can execute it; it runs whether or not
        // the request returned an error.
        final DownloadTask task = new DownloadTask();

        DocumentManager manager = DocumentManager.sharedManager();
        manager.addDocumentsFromOPDSFeedURL(opds, new DocumentManager.OPDSResponseHandler() {
            public void apply(int newAdditions, Exception error) {
                PPLog.Log("DeepLinkDownloader: OPDS new additions = %s, error = %s", newAdditions, error);
                delegate.setOPDSUpdated(opds, error);
                task.execute();
            }
        });
    }

    private class DownloadTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... voids)
        {
            String editionID = null;

            try
            {
                // Runs off the main thread; any exception is logged and null is returned.
                final String html = StringUtils.stringWithContentsOfURL(url);
                if (html != null)
                {
                    final Matcher matcher = dctermsIsPartOfPattern.matcher(html);
                    if (matcher.find())
                    {
                        editionID = matcher.group(1);
                        PPLog.Log("DeepLinkDownloader: Edition ID = %s", editionID);
                    }
                }
            }
            catch (Exception ex)
            {
                PPLog.Log("DeepLinkDownloader: Exception %s", ex);
            }

            return editionID;
        }

        @Override
        protected void onPostExecute(String editionID)
        {
            final AppDelegate delegate = (AppDelegate) Application.delegate();

            try
            {
                final Document doc = DocumentManager.sharedManager().documentWithUuid(editionID);
                if (doc != null && doc.state() == 5)
                    openURL(doc);
                else if (PPDocumentUtils.canDownloadAutomatically(doc))
                {
                    // The observer is added before the preview starts, so state changes during the
                    // preview reach observeValueForKeyPath; the timeout opens the document after
                    // 60 seconds if state 5 never arrives.
                    doc.addObserver(this, "state", 1, null);
                    PPDocumentUtils.previewDocument(doc);
                    Dispatch.performSelectorAfterDelay(this, "documentTimeout", doc, 60);
                }
                else
                    delegate.returnToDocumentPicker(new RunnableWith<ViewController>()
                                                    {
                                                        public void run(ViewController parm)
                                                        {
                                                            // Opens the original link, not a cache URL.
                                                            PPBrowserHelper.openURL(url);
                                                        }
                                                    });
            }
            catch (Exception ex)
            {
                delegate.showSplashScreen();
            }
        }

        private void openURL(Document doc)
        {
            if (url != null)
            {
                // Cancels the pending documentTimeout request, so the document is not opened a
                // second time.
                Dispatch.cancelPreviousPerformRequest(this);

                try
                {
                    doc.removeObserver(this, "state");
                }
                catch (NullPointerException ex)
                {
                    // This can happen sometimes, so simply allow it
                }

                final AppDelegate delegate = (AppDelegate) Application.delegate();
                // Maps the link to the document's cached copy; the page number is looked up only
                // for the log.
                final URL cacheURL = doc.cache().cacheURLForURL(url);
                PPLog.Log("DeepLinkDownloader: Cache URL = %s", cacheURL);
                PPLog.Log("DeepLinkDownloader: Page number = %s", doc.dataSource().pageNumberForURL(cacheURL));
                delegate.openDocument(doc, cacheURL);
                url = null;
            }
        }

        /**
         * Called through the observer registration; other keys and other states are ignored.
         */
        public void observeValueForKeyPath(String key, Object object, Dictionary change, Object parm)
        {
            if (key.equals("state"))
            {
                Document doc = (Document)object;
                if (doc.state() == 5)
                    openURL(doc);
            }
        }

        /**
         * Called by name after the delay; opens the document even if it never reached state 5.
         */
        private void documentTimeout(Document doc)
        {
            PPLog.Log("DeepLinkDownloader: Timeout, opening anyway");
            openURL(doc);
        }
    }

    static Pattern dctermsIsPartOfPattern;
}

/*
 * Acts as the application-wide controller for a publication reader: it sets up services at launch,
 * fetches the OPDS feed of documents, decides which screen to show and routes deep links.
 * didFinishLaunching runs init once and then subscribes to auth, feed, resume and pause
 * notifications; those handlers drive refreshDocuments, showSplashScreen and
 * returnToDocumentPicker. Screen changes go through a queue of weak activity references:
 * registerActivity and unregisterActivity keep it current, and resetActivityStack finishes every
 * activity whose exact class is not in an allowed list before a new view controller is started.
 * Endpoint choice, font size, night mode, archive and download preferences and per-document open
 * dates persist in user defaults, and the active endpoint and open dates are also cached in
 * fields. reset chains delayed calls that archive documents, wait until none is still clearing and
 * then pick an endpoint again.
 */
package com.altero.pugpig.products;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ApplicationDelegate;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.app.ParcelableIntentExtra;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.documentfilters.PPAllDocumentFilter;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.documentfilters.PPDownloadedDocumentFilter;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.PPRewritingFileURLCache;
import com.altero.pugpig.net.SandboxReset;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.net.newsstand.PPDownloadDelegate;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.net.pushnotification.KGPushProviderManager;
import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.userdetailscapture.UserCaptureRulesManager;
import com.altero.pugpig.ui.userdetailscapture.UserDetailsViewController;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPDummyStreamHandler;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPUserDefaults;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AppDelegate implements ApplicationDelegate
{
    public static boolean isAutomatedTesting = false;
    /**
     * Guards init. init is public, so without this flag a second call would register handlers,
     * push providers and analytics classes again.
     */
    private boolean initialised = false;

    /**
     * Key in PPUserDefaults holding the epoch milliseconds of the last refresh. setLastUpdated
     * writes it and updateRefreshedAgoLabel reads it.
     */
    private static final String kLastUpdatedAtKey = "lastUpdatedAt";

    /**
     * UserDefaults key holding the uuid of the feed's primary document. setOPDSUpdated writes it,
     * newDocument reads it and openDocument removes it once that document is opened, so it marks
     * an edition that has not been opened yet.
     */
    private static final String newDocumentKey = "PPNewDocumentUUID";

    /**
     * Copied from config in init. It chooses between picker-based navigation and going straight to
     * a document or the splash screen, throughout this class.
     */
    public boolean hasDocumentPicker;

    /**
     * When set, updateRefreshedAgoLabel rewrites its text with the time since the last refresh.
     * updateCurrentDocument sets it back to null.
     */
    public TextView refreshedAgoLabel;
    /**
     * Assigned in init only when the config names a provider class that can be instantiated;
     * otherwise it stays null and the user details capture setup adds nothing.
     */
    public KGPushProvider pushProvider;
    /**
     * True from the OPDS request in refreshDocumentsAndDownload until its response handler runs;
     * isLoading exposes it.
     */
    private boolean loading;
    /**
     * Config flag read in init. When it is set, the network is reachable and a primary document
     * uuid is stored, the refresh handler opens that document instead of returning to the picker.
     */
    private boolean shouldAutomaticallyOpenLatestDocument;
    /**
     * Last filter chosen in the picker, kept here so a new picker instance can restore it; reset
     * sets it back to 0.
     */
    private int _docPickerFilterIndex = 0;
    private Dictionary _docPickerPosition;
    /**
     * Snapshot of the global credentials in user:pass form. authChangeNotification compares new
     * values against it, and authorisedURLfromURL injects it only when it splits into exactly two
     * parts.
     */
    private String activeGlobalAuthCredentials;

    /**
     * True from the start of reset until finishReset has removed every document.
     */
    private boolean resetting = false;

    /**
     * Kept up to date by onResume and onPause through application notifications. It gates
     * auto-opening a new document and the splash screen shown when the activity stack empties.
     */
    private boolean isAppInForeground = false;

    public WeakReference<Document> documentBeingCancelled = new WeakReference<Document>(null);

    /**
     * Created only when scrapbooking is enabled in config and null otherwise, which is why the
     * render-state code checks it before use.
     */
    private Scrapbook _scrapbook;

    /**
     * In-memory copy of the KGActiveEndpoint value. activeEndpoint fills it lazily and
     * setActiveEndpoint keeps it in step with user defaults.
     */
    private String cachedActiveEndpoint = null;

    /**
     * True for half a second after a font size or night mode change. While it is set, a further
     * change of either kind is refused.
     */
    private boolean pagedDocControlBusy = false;

    /**
     * Holds a deep link that arrived while no activity existed. It is kept only until the splash
     * screen callback hands it over and clears it.
     */
    private Uri deepLink = null;

    /**
     * Tells unregisterActivity that closeApp asked for the stack to empty, so it must not bring
     * the splash screen back.
     */
    private boolean isClosingApp = false;
    /**
     * Weak references to live activities in registration order. The concurrent queue lets
     * unregisterActivity remove entries while it iterates, and the weak references let finished
     * activities be collected even if they were never unregistered.
     */
    private ConcurrentLinkedQueue<WeakReference<Activity>> activityStack = new ConcurrentLinkedQueue<>();

    /**
     * Runs the launch steps in a fixed order: sandbox reset hook, crash-restart check, one-time
     * init, then the notification observers, the user agent suffix and resuming downloads.
     */
    public void didFinishLaunching()
    {
        SandboxReset.sharedInstance().onApplicationCreate(Application.context());
        handleRestartingFromCrash();
        init();

        // Handler methods are named by string, so these names must keep matching
        // authChangeNotification, feedChangedNotification, onResume and onPause in this class.
        NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);
        NotificationCenter.addObserver(this, "feedChangedNotification", DocumentManager.OPDSChangedNotification,
                null);
        NotificationCenter.addObserver(this, "onResume", Application.DidBecomeActiveNotification, null);
        NotificationCenter.addObserver(this, "onPause", Application.WillResignActiveNotification, null);

        // Appends the device class to the existing agent. For example, an agent A becomes "A on
        // tablet" when the theme does not report a phone.
        String userAgent = String.format("%s on %s",
            DocumentManager.sharedManager().userAgent(),
            PPTheme.currentTheme().isPhone() ? "phone" : "tablet"
        );
        DocumentManager.sharedManager().setUserAgent(userAgent);

        DocumentManager.sharedManager().resumeDownloads();
    }

    public boolean appIsInForeground() { return isAppInForeground; }
    /**
     * onResume and onPause are reached by name through the observers registered in
     * didFinishLaunching, not called directly.
     */
    protected void onResume() { isAppInForeground = true; }
    protected void onPause() { isAppInForeground = false; }

    /**
     * Order inside the guarded block matters. The push provider must exist before the user details
     * block tests it for PPUserData, the analytics helper must exist before the custom analytics
     * loop, and purchases must be set up before their credentials are snapshotted.
     */
    public void init()
    {
        if (!initialised) {
            Application.registerProtocolHandler("internal-http", PPDummyStreamHandler.class);
            Application.registerProtocolHandler("internal-https", PPDummyStreamHandler.class);
            Application.registerProtocolHandler("external-http", PPDummyStreamHandler.class);
            Application.registerProtocolHandler("external-https", PPDummyStreamHandler.class);

            // Read display options from PPConfig
            hasDocumentPicker = PPConfig.sharedConfig().enableDocPicker();
            shouldAutomaticallyOpenLatestDocument = PPConfig.sharedConfig().enableAutoDocumentOpen();

            // Set up application settings
            PPAppUtils.registerProtocolHandler("tel");

            // Log version info to log
            PPConfig config = PPConfig.sharedConfig();

            PPLog.Log("Pugpig %s", PPConfig.versionName());

            // Setup KGPushProvider
            KGPushProviderManager pushManager = KGPushProviderManager.sharedInstance();
            // The dictionary's Class entry names the provider class; the remaining entries are
            // that provider's settings. A null or empty dictionary, or a missing or empty class
            // name, means no provider is set up.
            Dictionary pushClasses = config.pushProviderDictionary();
            if (pushClasses == null || pushClasses.map().isEmpty()) {
                // Push notification settings are not available
            } else {
                String className = (String)pushClasses.objectForKey("Class");
                if (className == null || className.equals("")) {
                    // KGPushProvider class is missing, do nothing
                } else {
                    className = StringUtils.stringByTrimmingWhitespaceCharacters(className);

                    // Class is removed before the dictionary goes to the provider's init, so the
                    // provider receives only its own settings.
                    pushClasses.removeObjectForKey("Class");

                    // Resolves the trimmed class name, passing the push notification package along
                    // with it. A null result means nothing is initialised or added to the push
                    // manager.
                    pushProvider =
                        PPCustomClassHelper.instanceFromName(className,
                            "com.altero.pugpig.net.pushnotification", KGPushProvider.class);
                    if (pushProvider != null) {
                        pushProvider.init(pushClasses);
                        pushManager.addPushProvider(pushProvider);
                    }
                }
            }

            // Point the application preferences at the global Pugpig preferences
            resetUserPreferencesToGlobalName();

            // Setup analytics
            KGAnalyticsManager am = KGAnalyticsManager.sharedInstance();
            // Analytics are switched on here only when config disables opt-out; otherwise the
            // manager's enabled state is left as it is.
            if (!config.enableAnalyticsOptOut()) {
                am.setEnabled(true);
            }

            // Set up the document cache
            DocumentManager.setCacheClass(PPRewritingFileURLCache.class);

            // Register any content fonts defined in the theme
            PPTheme.currentTheme().registerContentFonts();

            // Enable scrapbooking, if specified
            if (config.enableScrapbooking()) {
                // The scrapbook is stored under the "scrapbook" path. This is the only place
                // _scrapbook is assigned.
                _scrapbook = (Scrapbook)(new Scrapbook()).initWithPath("scrapbook");
            }

            // The helper has to exist before the loop below, which asks it to build each custom
            // analytics class.
            KGAnalyticsHelper.createSharedInstanceWithAnalytics(KGAnalyticsManager.sharedInstance());

            // Setup external analytics & document observer classes
            Dictionary allClasses = config.analyticsDictionary();
            if (allClasses != null) {
                if (!allClasses.map().isEmpty()) {
                    // Each key names an analytics class and maps to that class's settings
                    // dictionary. Classes that cannot be built come back null and are skipped.
                    for (String key : allClasses.allKeys()) {
                        String className = StringUtils.stringByTrimmingWhitespaceCharacters(key);
                        KGAnalytics ka =
                                KGAnalyticsHelper.customAnalyticsClass(className,
                                        (Dictionary)allClasses.objectForKey(className));
                        if (ka != null) {
                            am.addAnalytics(ka);
                        }
                    }
                }
            }

            // User details capture
            if (config.userDetails() != null) {
                // Depends on pushProvider being assigned earlier in this method. With no provider
                // the instanceof test is false, and the capture rules are not added even when
                // userDetails is configured.
                if (pushProvider instanceof PPUserData) {
                    // The push provider is acting as user data too, setup the ui capture
                    am.addAnalytics(new UserCaptureRulesManager().initWithParameters(
                            (Dictionary)config.userDetails().objectForKey("Rules")));
                }
            }

            // Set app name and version for analytics
            KGAnalyticsManager.sharedInstance().setAppName(Application.context().getString(R.string.app_name));
            KGAnalyticsManager.sharedInstance().setVersion(
                PPStringUtils.machineFormat("%s (Android PP %s rev %s)",
                    PPAppUtils.versionName(), PPConfig.versionString(),
                    PPConfig.versionBuild()
                )
            );

            // Setup purchases
            PPPurchasesManager.sharedManager().setup();
            // Read after setup() so the snapshot comes from the configured purchases manager.
            // authChangeNotification later compares fresh values against it.
            activeGlobalAuthCredentials = PPPurchasesManager.sharedManager().globalAuthCredentials();

            // Setup promo slots
            PromoSlotsManager.sharedInstance();

            // Get document management up
            DocumentManager.setUseCacheAge(true);
            // Raises the library's parallel connection limit to 8 through the reflective helper
            // below.
            setSimultaneousConnectionLimit(8);

            DocumentManager.sharedManager().setDownloadDelegate(new PPDownloadDelegate());

            // Set up browser
            PPBrowserHelper.linksOpenInExternalBrowser = config.openLinksInExternalBrowser();

            // check if this is the first run or not
            UserDefaults ud = new UserDefaults();
            // The flag is read before it is written, so trackFirstRun fires on the first init ever
            // and later launches read true.
            boolean hasRunOnce = ud.boolForKey("PPHasRunOnce");
            ud.setBool(true, "PPHasRunOnce");
            ud.synchronize();

            if (!hasRunOnce) {
                KGAnalyticsManager.sharedInstance().trackFirstRun();
            }

            initialised = true;
        }
    }

    /**
     * Replaces Application's private static preferences field so app preferences go to the shared
     * "Pugpig.Application" store. If the field is absent or inaccessible, the exceptions are
     * swallowed and the previous preferences stay in place.
     */
    private void resetUserPreferencesToGlobalName () {

        //Use reflection to forcibly set Application's static preferences to the shared Pugpig preferences
        try {
            Field prefs = Application.class.getDeclaredField("preferences");
            prefs.setAccessible(true);
            prefs.set(null, Application.context().getSharedPreferences(
                    "Pugpig.Application", Context.MODE_PRIVATE));
        } catch (NoSuchFieldException e) {}
        catch (IllegalAccessException e) {}

    }

    //Called when the application becomes active
    public void didBecomeActive() {}

    //Called when the application resigns active
    public void willResignActive() {}

    /**
     Called when the app goes into background mode
     */
    public void didEnterBackground()
    {
        KGAnalyticsManager.sharedInstance().trackApplicationDidEnterBackground();
    }

    /**
     Called when the app has resumed from backgrounding
     */
    public void willEnterForeground()
    {
        KGAnalyticsManager.sharedInstance().trackApplicationWillEnterForeground();
    }

    /**
     * Returns the document whose uuid setOPDSUpdated stored as primary. It returns null when no
     * uuid is stored, when openDocument has already cleared it, or when the manager no longer
     * knows that uuid.
     */
    public Document newDocument()
    {
        Document doc = null;
        UserDefaults userDefaults = new UserDefaults();
        String uuid = userDefaults.stringForKey(newDocumentKey);
        if (uuid != null) {
            doc = DocumentManager.sharedManager().documentWithUuid(uuid);
        }
        return doc;
    }

    /**
     * Plain refresh that does not force the newest document to download. authChangeNotification
     * also schedules it by name.
     */
    public void refreshDocuments()
    {
        // Grab latest from OPDS feed (if reachable)
        refreshDocumentsAndDownload(false);
    }

    /**
     * Fetches the OPDS feed for the active endpoint. When the response arrives it records the
     * primary document, navigates, optionally starts downloading the newest document, and
     * re-decides the state of documents that were downloaded before the fetch.
     */
    public void refreshDocumentsAndDownload(boolean download)
    {
        // Grab latest from OPDS feed (if reachable)
        final URL url = URLUtils.URLWithString(activeEndpoint());

        // Check config length and if no valid absolute protocol URL exists
        if ((PPConfig.sharedConfig().endpoints() == null ||
                PPConfig.sharedConfig().endpoints().size() == 0) &&
                (url == null || url.getHost().length() == 0)) {

            AlertView alert = new AlertView("No OPDS Feed", "The config seems to be missing an OPDS endpoint.",
                    null, PPStringUtils.getLocalizedString("pugpig_button_ok", "OK"), (String) null);
            alert.show();

        } else if (url != null) {
            loading = true;
            // Backup list of downloaded documents
            // On a completed OPDS download, compare the list to see if any have updated.
            final ArrayList<HashMap<String, Object>> downloadedDocumentProperties = new ArrayList<>();

            for (final Document downloadedDoc : DocumentManager.sharedManager().documents())
            {
                if (PPDocumentUtils.isDownloaded(downloadedDoc))
                {
                    HashMap<String, Object> properties = new HashMap<>();
                    properties.put("uuid", downloadedDoc.uuid());

                    if (downloadedDoc.updatedDate() != null) {
                        properties.put("updatedDate", downloadedDoc.updatedDate());
                    }

                    downloadedDocumentProperties.add(properties);
                }
            }

            DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(url, false, true, new DocumentManager.OPDSResponseHandler() {
                public void apply(int newAdditions, Exception error) {

                    // Runs even when the fetch failed; the error is passed on so it is tracked for
                    // analytics.
                    setOPDSUpdated(url, error);
                    loading = false;

                    // Only show the splash screen if there's no document picker
                    if (!hasDocumentPicker) {
                        showSplashScreen();
                    } else {
                        // Otherwise open the new document or return to the document picker
                        final Document doc = newDocument();
                        // Auto-open needs all three: the config flag, a reachable network and a
                        // stored primary document.
                        final boolean openNow = shouldAutomaticallyOpenLatestDocument &&
                                NetworkReachability.isNetworkReachable() && doc != null;

                        PPLog.Log("AppDelegate: %s -> %s", openNow, doc != null ? doc.uniqueName() : "(null)");

                        // Navigation is posted to the main queue after 100 ms. If openNow is true
                        // but the app is in the background, nothing is opened and the picker is
                        // not shown either.
                        Dispatch.mainQueue().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (openNow) {
                                    if(appIsInForeground()) {
                                        PPDocumentUtils.previewDocument(doc);
                                        openDocument(doc);
                                    }
                                } else {
                                    returnToDocumentPicker();
                                }
                            }
                        }, 100);

                    }

                    // Only refreshDocumentsAndDownload(true) reaches this; refreshDocuments passes
                    // false.
                    if (download) {
                        //download the most recent document - this will force the document manager to start downloading new documents
                        DocumentManager.sharedManager().downloadMostRecentDocument();
                    }

                    //now loop through downloaded document list
                    for (HashMap<String, Object> docProperties : downloadedDocumentProperties) {
                        final Document downloadedDoc = DocumentManager.sharedManager().documentWithUuid((String) docProperties.get("uuid"));

                        //if state is 0, the downloaded doc may have been updated
                        if (downloadedDoc != null && downloadedDoc.state() == 0) {
                            // The state is checked again inside the posted runnable, because it
                            // can change before the main queue runs it.
                            Dispatch.mainQueue().post(new Runnable() {
                                @Override
                                public void run() {
                                    //state can only be checked once a datasource is available
                                    if (downloadedDoc.state() == 0 && PPDocumentUtils.dataSource(downloadedDoc) != null) {

                                        // Muting wraps the setState call below so analytics
                                        // receives no updates for this state change; the unmute
                                        // follows it.
                                        KGAnalyticsHelper.sharedInstance().muteUpdatesForDocument(downloadedDoc);

                                        Date newUpdatedDate = downloadedDoc.updatedDate();

                                        Date updatedDate = (Date) docProperties.get("updatedDate");
                                        //Only show 'New Edition' if there is no previous updatedDate or newUpdatedDate is after it
                                        if (updatedDate != null && newUpdatedDate.compareTo(updatedDate) <= 0) {
                                            //Update to 'On My Ipad'
                                            PPDocumentUtils.setState(downloadedDoc, 5);
                                        } else {
                                            //Sets to a New Edition State
                                            PPDocumentUtils.setState(downloadedDoc, 1);
                                        }
                                        KGAnalyticsHelper.sharedInstance().unmuteUpdatesForDocument(downloadedDoc);
                                    }
                                }
                            });
                        }
                    }


                }
            });
        }
    }

    /**
     * Bookkeeping after each fetch. It remembers the primary document for auto-open, refreshes
     * tracked downloads, notifies listeners about downloading documents and the changed set, names
     * the feed for analytics and lets each auth provider refresh its subscription state.
     */
    public void setOPDSUpdated(URL url, Exception error) {
        // Store the primary document uuid in user defaults

        Document primaryDoc = primaryDocument();
        // When no primary document is found, the previously stored uuid stays as it was instead of
        // being cleared.
        if (primaryDoc != null) {
            UserDefaults userDefaults = new UserDefaults();
            userDefaults.setObject(primaryDoc.uuid(), newDocumentKey);
            userDefaults.synchronize();
        }

        KGAnalyticsHelper.sharedInstance().updateTrackedDocumentDownloads();

        KGAnalyticsManager.sharedInstance().trackOPDSFeedChecked(url.toString());
        if (error != null) {
            KGAnalyticsManager.sharedInstance().trackOPDSFeedError(error.getLocalizedMessage());
        }

        DocumentNotificationManager.sharedManager().notifyAllDownloading();

        NotificationCenter.postNotification("PPDocumentSetChanged", null);

        // The fetched URL serves as the endpoint key, so the analytics feed name comes from the
        // configured endpoint whose URL string equals it.
        setActiveEndpointName(url.toString());

        // Notify all-auth providers that the OPDS feed has been successfully parsed
        for (PPPugpigAuthorisation pugpigAuth : PPPurchasesManager.sharedManager().pugpigAuths) {
            pugpigAuth.updateSubscriptionStateIfPossible();
        }
    }

    /**
     * Picks the first document whose attributes category carries a primary property. Without a
     * picker it falls back to the first document, so it returns null only with no documents, or
     * with a picker and no marked document.
     */
    private Document primaryDocument()
    {
        Document primaryDoc = null;

        ArrayList<Document> documents = DocumentManager.sharedManager().documents();
        if ((documents != null) && (documents.size() > 0)) {
            for (Document doc : documents) {
                String attr = doc.categoryWithScheme("http://schema.pugpig.com/attributes");
                if ((attr != null) && !attr.isEmpty()) {
                    // The attributes value is a Pugpig property string parsed into a dictionary;
                    // only the presence of the primary key matters, not its value.
                    Dictionary properties = PPStringUtils.dictionaryFromPugpigPropertyString(attr);
                    if (properties.objectForKey("primary") != null) {
                        primaryDoc = doc;
                        break;
                    }
                }
            }

            // Don't default to the first edition if the publisher wants a document picker
            if (!PPConfig.sharedConfig().enableDocPicker()) {
                // If no primary document has been set (doing the normal feed of issues case)
                // use the first document as the primary one
                if (primaryDoc == null) {
                    primaryDoc = documents.get(0);
                }
            }
        }

        return primaryDoc;
    }

    public void openDocument(Document document)
    {
        openDocument(document, null);
    }

    /**
     * Keeps only the start, picker and document activities and records the open time used by
     * clearOldEditions. It clears the new-document marker if this is that document, then chooses
     * how to show it.
     */
    public void openDocument(final Document document, final URL pageURL)
    {
        resetActivityStack(StartViewController.class, DocumentPickerViewController.class, DocumentViewController.class);
        updateLastOpenedDateForDocument(document);

        UserDefaults userDefaults = new UserDefaults();

        String uuid = userDefaults.stringForKey(newDocumentKey);
        // The stored uuid may be null. equals then returns false and the defaults are left
        // untouched.
        if (document.uuid().equals(uuid)) {
            userDefaults.remove(newDocumentKey);
            userDefaults.synchronize();
        }

        // Documents with a custom data source are not rendered in a document view. The picker is
        // shown, and the data source's first page URL, number 0, goes to the browser helper.
        if (PPDocumentUtils.hasCustomDataSource(document))
        {
            final DocumentDataSource dataSource = document.dataSource();
            // Open the first URL of the data source
            returnToDocumentPicker(new RunnableWith<ViewController>() {
                @Override
                public void run(ViewController vc) {
                    PPBrowserHelper.openURL(dataSource.urlForPageNumber(0));
                }
            });
        } else {
            PPAppUtils.startViewController(
                    DocumentViewController.class,
                    new RunnableWith<DocumentViewController>() {
                        @Override
                        public void run(DocumentViewController vc) {
                            vc.openDocument(document, pageURL);

                            // Without a picker, opening a document while the network is reachable
                            // counts as a refresh, so the last-updated time and the label are
                            // updated.
                            if ((!hasDocumentPicker) && (NetworkReachability.isNetworkReachable())) {
                                setLastUpdated();
                                updateRefreshedAgoLabel();
                            }
                        }
                    });
        }
    }

    public boolean isLoading()
    {
        return loading;
    }

    /**
     * Rebuilds the picker filters from config. Without filterProviders it installs All, Downloaded
     * and any dynamic grouped filters; otherwise it builds each configured class, and it always
     * ends with at least one filter.
     */
    public void addFiltersToManager(PPDocumentPickerFilterManager filterManager) {
        // The index is captured before reset and restored at the end, so rebuilding the filters
        // keeps the user's selected position.
        int lastSelectedFilterIdx = filterManager.currentFilterIndex();
        filterManager.reset();

        boolean didAddFilter = false;

        ArrayList<Dictionary> filterProviders = PPConfig.sharedConfig().filterProviders();
        if (filterProviders == null) {

            filterManager.addFilter(new PPAllDocumentFilter());
            filterManager.addFilter(new PPDownloadedDocumentFilter());

            PPGroupedDocumentFilter.addDynamicFiltersToManager(filterManager);
            didAddFilter = true;

        } else {
            for (Dictionary filter : filterProviders) {
                String filterClassName = (String) filter.objectForKey("Class");

                if (filterClassName != null) {
                    filterClassName = filterClassName.trim();
                }

                PPDocumentFilter newFilter =
                        PPCustomClassHelper.instanceFromName(filterClassName, PPDocumentFilter.class);

                if (newFilter != null) {
                    // A grouped filter entry whose only key is Class expands into dynamic filters
                    // instead of being added itself. didAddFilter takes the dynamic result only
                    // while it is still false, so it never goes from true back to false.
                    if ((newFilter instanceof PPGroupedDocumentFilter) && (filter.count() == 1)) {
                        boolean didAddDynamicFilter = PPGroupedDocumentFilter.addDynamicFiltersToManager(filterManager);

                        if (!didAddFilter) {
                            didAddFilter = didAddDynamicFilter;
                        }
                    } else {
                        newFilter.initWithParameters(filter);
                        filterManager.addFilter(newFilter);
                        didAddFilter = true;
                    }
                }
            }
        }

        // Guarantees at least one filter, for example when every configured class failed to load.
        if (!didAddFilter) {
            filterManager.addFilter(new PPAllDocumentFilter());
        }

        filterManager.setCurrentFilterIndex(lastSelectedFilterIdx);
    }

    public String activeGlobalAuthCredentials() { return activeGlobalAuthCredentials; }

    public int docPickerFilterIndex() { return _docPickerFilterIndex; }

    public Dictionary docPickerPosition() { return _docPickerPosition; }

    public URL authorisedURLfromURL(URL url)
    {
        if (activeGlobalAuthCredentials != null) {
            URL activeEndpointURL = URLUtils.URLWithString(activeEndpoint());

            if (activeEndpointURL != null && activeEndpointURL.getUserInfo() == null) {
                if ((activeEndpointURL != null) && url.getHost().equals(activeEndpointURL.getHost())) {
                    // Add the current global
                    String[] creds = activeGlobalAuthCredentials.split(":");
                    // Credentials that split into any count other than two, such as a password
                    // containing a colon, leave the URL unchanged.
                    if (creds.length == 2) {
                        String newLoc = url.getProtocol() + "://";
                        newLoc += activeGlobalAuthCredentials + "@";
                        newLoc += url.getHost();
                        if (url.getPort() != -1) {
                            newLoc += ":" + url.getPort();
                        }
                        newLoc += url.getFile();
                        if (url.getRef() != null) {
                            newLoc += "#" + url.getRef();
                        }

                        url = URLUtils.URLWithString(newLoc);
                    }
                }
            }
        }

        return url;
    }

    /**
     * Intent extra keys set before launching the settings or account screens. The index variants
     * pass -1 when no particular option is requested.
     */
    static final String SettingsMenuIndex = "MENU_OPTION_INDEX";
    static final String SettingsMenuTitle = "MENU_OPTION_TITLE";

    public boolean showSettings() {
        return showSettings(-1);
    }

    public boolean showSettings(int menuOptionIndex) {
        ViewLauncher vl = ViewLauncher.launcherForClass(SettingsViewController.class);
        Intent intentFor = PPAppUtils.getViewControllerIntent(Application.context(), vl);
        intentFor.putExtra(SettingsMenuIndex, menuOptionIndex);

        return showSettings(intentFor);
    }

    private boolean showSettingsTitle(String title) {
        ViewLauncher vl = ViewLauncher.launcherForClass(SettingsViewController.class);
        Intent intentFor = PPAppUtils.getViewControllerIntent(Application.context(), vl);
        intentFor.putExtra(SettingsMenuTitle, title);

        return showSettings(intentFor);
    }

    private boolean showSettings(Intent intentFor) {

        showSettingsActivity(SettingsViewController.class, intentFor);
        return true;
    }

    /**
     * Any open detail screen is finished first. An existing instance of exactly cls gets the new
     * intent through setIntent instead of being restarted; otherwise everything except start,
     * picker, document and scrapbook activities is finished and the new screen is added.
     */
    private void showSettingsActivity(Class<? extends SettingsViewController> cls, Intent intentFor) {
        Activity detailActivity = runningActivityOfType(DetailViewController.class);

        if (detailActivity != null) {
            detailActivity.finish();
        }

        Activity settingsActivity = runningActivityOfType(cls);

        if (settingsActivity != null) {
            //Reuse the existing instance with the new intent
            settingsActivity.setIntent(intentFor);
        } else {
            //Close any other view controllers sitting above, then add the settings view controller
            resetActivityStack(StartViewController.class, DocumentPickerViewController.class, DocumentViewController.class, ScrapbookingViewController.class);
            PPAppUtils.addViewController(Application.context(), intentFor);
        }
    }

    public boolean showAccount()
    {
        return showAccount(-1);
    }

    private boolean showAccount(Intent intentFor)
    {
        showSettingsActivity(AccountViewController.class, intentFor);
        return true;
    }

    private boolean showAccount(int menuOptionIndex)
    {
        ViewLauncher vl = ViewLauncher.launcherForClass(AccountViewController.class);
        Intent intentFor = PPAppUtils.getViewControllerIntent(Application.context(), vl);
        intentFor.putExtra(SettingsMenuIndex, menuOptionIndex);

        return showAccount(intentFor);
    }

    private boolean showAccountForTitle(String title) {
        ViewLauncher vl = ViewLauncher.launcherForClass(AccountViewController.class);
        Intent intentFor = PPAppUtils.getViewControllerIntent(Application.context(), vl);
        intentFor.putExtra(SettingsMenuTitle, title);

        return showAccount(intentFor);
    }

    /**
     * Translates a provider name into its position in pugpigAuths, matched without regard to case.
     * For example, a match on the second provider opens account option 1; a null name or no match
     * opens the account screen with no option.
     */
    public void showAccountForProvider(String provider) {
        if (provider != null) {
            int idx = 0;

            for (PPPugpigAuthorisation auth : PPPurchasesManager.sharedManager().pugpigAuths) {
                if (provider.equalsIgnoreCase(auth.name())) {
                    showAccount(idx);
                    return;
                }

                idx++;
            }
        }

        showAccount();
    }

    /**
     * Passes _scrapbook, which is null unless scrapbooking is enabled in config.
     */
    public boolean openScrapbook()
    {
        resetActivityStack(StartViewController.class, DocumentPickerViewController.class,
                ScrapbookingViewController.class);
        PPAppUtils.startViewController(ScrapbookingViewController.class,
                new RunnableWith<ScrapbookingViewController>() {
                    @Override
                    public void run(ScrapbookingViewController vc) {
                        vc.openScrapbook(_scrapbook);
                    }
                }
        );

        return true;
    }

    public Scrapbook scrapbook()
    {
        return _scrapbook;
    }

    public boolean returnToDocumentPicker()
    {
        return returnToDocumentPicker(null);
    }

    /**
     * With a picker, only start and picker activities remain and the runnable is handed to the
     * picker. Without one, the runnable is not used: the first document is opened only if it is in
     * state 5 or 1, and otherwise updateCurrentDocument runs.
     */
    public boolean returnToDocumentPicker(final RunnableWith<ViewController> runnable)
    {
        if (hasDocumentPicker) {
            resetActivityStack(StartViewController.class, DocumentPickerViewController.class);
            PPAppUtils.startViewController(DocumentPickerViewController.class, runnable);

        } else {
            resetActivityStack(StartViewController.class, DocumentViewController.class);
            // go directly to opening the first document, maybe shown to the user
            Document document = null;
            if ((DocumentManager.sharedManager().documents() != null)) {
                if (DocumentManager.sharedManager().documents().size() > 0) {
                    document = DocumentManager.sharedManager().documents().get(0);
                }
            }
            if ((document != null) && ((document.state() == 5) || (document.state() == 1))) {
                openDocument(document);
            } else {
                updateCurrentDocument();
            }
        }

        return true;
    }

    public void setDocPickerFilterIndex(int index) { _docPickerFilterIndex = index; }

    public void setDocPickerPosition(Dictionary position) { _docPickerPosition = position; }

    /**
     * Each call schedules itself again 10 seconds later whether or not a label is set, so once
     * started the label keeps updating.
     */
    public void updateRefreshedAgoLabel()
    {
        // Keep refreshing the string, every 10 seconds
        PPDispatchUtils.performNewSelectorAfterDelay(this, "updateRefreshedAgoLabel", null, 10);

        // Update any label that has registered to be updated
        if (refreshedAgoLabel != null) {
            PPUserDefaults userDefaults = new PPUserDefaults();

            // The stored value is the epoch time written by setLastUpdated; getRelativeStringSince
            // turns it into the displayed text.
            long milliSecondsSinceUpdate = userDefaults.longForKey(kLastUpdatedAtKey);
            String refreshed = PPStringUtils.getRelativeStringSince(milliSecondsSinceUpdate);
            refreshedAgoLabel.setText(refreshed);
        }
    }

    /**
     * Without an active endpoint it falls back to pickEndpoint. Otherwise it tracks the refresh
     * against the document being read and returns to the splash screen, which refreshes the
     * picker. It always returns true.
     */
    public boolean updateCurrentDocument()
    {
        // Kick off a full refresh & download
        URL url = URLUtils.URLWithString(activeEndpoint());
        if (url == null) {
            pickEndpoint();
        } else {
            Document document = DocumentManager.sharedManager().currentlyReadingDocument();
            if (document != null) {
                KGAnalyticsManager.sharedInstance().trackRefreshAction(document);
            }

            // Clearing the label stops text updates until a label is assigned again, while the
            // scheduled calls keep running.
            refreshedAgoLabel = null;

            showSplashScreen();
        }
        return true;
    }

    //Records the current time as the last update time
    private void setLastUpdated()
    {
        // Written to PPUserDefaults rather than UserDefaults, the same store
        // updateRefreshedAgoLabel reads from.
        PPUserDefaults userDefaults = new PPUserDefaults();

        long milliSecondsSinceUpdate = new Date().getTime();
        userDefaults.setLong(milliSecondsSinceUpdate, kLastUpdatedAtKey);

        userDefaults.synchronize();
    }

    /*
     * Update the connection count limit of the Library. The setter is not accessible,
     * so it is invoked via reflection; the string duplicates the method name inside
     * Library.class and breaks if that method changes.
     */
    private static void setSimultaneousConnectionLimit(int max) {
        // Any failure, such as the method being absent, is only printed, and the library's limit
        // is not changed.
        try {
            Method setConnectionCountLimitMethod =
                    Library.class.getDeclaredMethod("setActiveConnectionCountLimit", int.class);

            setConnectionCountLimitMethod.setAccessible(true);

            setConnectionCountLimitMethod.invoke(Library.sharedLibrary(), max);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The notification object carries the new feed, and purchases are configured from it before
     * any navigation happens.
     */
    protected void feedChangedNotification(Notification notification)
    {
        final OPDSFeed feed = (OPDSFeed)notification.object();
        PPPurchasesManager.sharedManager().setupWithFeed(feed);

        // Without a document picker, go straight to the splash screen
        if (!hasDocumentPicker) {
            setLastUpdated();
            updateRefreshedAgoLabel();
            showSplashScreen();
        } else {
            returnToDocumentPicker();
        }
    }

    protected void authChangeNotification()
    {
        String newAuthStr = PPPurchasesManager.sharedManager().globalAuthCredentials();

        // Null-safe equality: both values null counts as unchanged, and exactly one null counts as
        // changed.
        boolean same = ((newAuthStr == null) && (activeGlobalAuthCredentials == null));
        same = same || ((newAuthStr != null) && (activeGlobalAuthCredentials != null)
                && newAuthStr.equals(activeGlobalAuthCredentials));

        // A change is stored immediately and the document refresh runs by name 2 seconds later.
        // User properties go to analytics on every notification, whether or not anything changed.
        if (!same) {
            // Auth has changed, store it and refresh the documents
            activeGlobalAuthCredentials = newAuthStr;

            // Refresh the documents in a couple of seconds
            PPDispatchUtils.performNewSelectorAfterDelay(this, "refreshDocuments", null, 2);
        }

        KGAnalyticsManager.sharedInstance().setCustomUserProperties(
                PPPurchasesManager.sharedManager().userInfo());
    }

    /**
     * Takes the SIM country first and then the preferred locale's country, and upper-cases the
     * result; for example, a SIM reporting gb gives GB. The result is an empty string when neither
     * source has a country.
     */
    protected String deviceCountryCode()
    {
        String countryCode = null;

        // See if we can get an ISO country code we can use
        TelephonyManager tm = (TelephonyManager)Application.context().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            countryCode = tm.getSimCountryIso();
        }

        // OK if we haven't found one, then use locale
        if ((countryCode == null) || countryCode.isEmpty()) {
            countryCode = currentLocale().getCountry();
        }

        if (countryCode != null) {
            countryCode = countryCode.toUpperCase(Locale.getDefault());
        }
        return countryCode;
    }

    private Locale currentLocale() {
        // API 24 and later expose a locale list whose first entry is the preferred locale; older
        // versions only have the single deprecated field.
        if (Build.VERSION.SDK_INT >= 24) {
            return Application.context().getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            return Application.context().getResources().getConfiguration().locale;
        }
    }

    /**
     * Chooses an endpoint only when none is active: a single configured endpoint is used directly,
     * several are matched by autoselect conditions, and the feed picker is shown if nothing
     * matches. Once an endpoint is known it names the feed and returns to the picker, and a
     * refresh runs in every case.
     */
    public void pickEndpoint()
    {
        if (activeEndpoint() == null) {
            // Do we have a config available?
            ArrayList<Dictionary> endpoints = PPConfig.sharedConfig().endpoints();
            if ((endpoints != null) && (endpoints.size() > 0)) {
                // Have multiple endpoints?
                if (endpoints.size() == 1) {
                    // There is only one, use that
                    setActiveEndpoint((String)endpoints.get(0).objectForKey("URL"));
                } else {
                    // Go through them until there is a match
                    String countryCode = deviceCountryCode();
                    Dictionary autoendpoint = null;
                    UserDefaults userDefaults = new UserDefaults();
                    boolean hasRunOnce = userDefaults.boolForKey("PPEndpointWasSelected");
                    boolean isFirstRun = !hasRunOnce;

                    // Iterate through looking for an appropriate endpoint
                    for (Dictionary endpoint : endpoints) {

                        String condition = (String)endpoint.objectForKey("Autoselect Conditions");

                        if (condition == null) {
                            continue;
                        }

                        boolean allowed = true;
                        // firstrun: conditions only count before an endpoint has ever been stored,
                        // because setActiveEndpoint always sets PPEndpointWasSelected.
                        if (condition.contains("firstrun:") && (!isFirstRun)) {
                            allowed = false;
                        }

                        // A country match wins at once, while a * match is only a fallback and a
                        // later * entry replaces an earlier one. Example with country FR: entries
                        // *, DE, FR select FR; entries *, DE select *.
                        if (condition.contains(countryCode) && allowed) {
                            autoendpoint = endpoint;
                            break;
                        } else if (condition.contains("*") && allowed) {
                            autoendpoint = endpoint;
                        }
                    }

                    if (autoendpoint != null) {
                        setActiveEndpoint((String)autoendpoint.objectForKey("URL"));
                    } else {
                        // Show the feed picker
                        showFeedPicker();
                    }
                }
            }
        }

        // Browse to document picker and fetch document list
        if (activeEndpoint() != null) {
            // Runs whether the endpoint was just chosen or was already stored. When the feed
            // picker was shown instead, this is skipped but refreshDocuments below still runs.
            setActiveEndpointName(activeEndpoint());
            returnToDocumentPicker();
        }

        // With no active endpoint this reaches refreshDocumentsAndDownload with a null URL, which
        // fetches nothing.
        refreshDocuments();
    }

    public void resetActiveEndpoint(String activeEndpoint)
    {
        setActiveEndpoint(activeEndpoint);
        showSplashScreen();
    }


    /**
     * Marks an endpoint as selected even when the value is null, as happens in reset and in
     * activeEndpoint's validation.
     */
    public void setActiveEndpoint(String activeEndpoint)
    {
        UserDefaults userDefaults = new UserDefaults();

        userDefaults.setObject(activeEndpoint, "KGActiveEndpoint");
        userDefaults.setBool(true, "PPEndpointWasSelected");
        userDefaults.synchronize();

        cachedActiveEndpoint = activeEndpoint;
    }

    /**
     * With a single configured endpoint its name is used whatever URL is passed. With several, the
     * name comes from the one whose URL equals the argument, and analytics gets Default when
     * nothing matches.
     */
    private void setActiveEndpointName(String activeEndpoint)
    {
        String name = null;
        ArrayList<Dictionary> endpoints = PPConfig.sharedConfig().endpoints();
        if (endpoints.size() == 1) {
            name = (String)endpoints.get(0).objectForKey("Name");
        } else {
            for (Dictionary endpoint : endpoints) {

                String url = (String)endpoint.objectForKey("URL");
                if (url.equals(activeEndpoint)) {
                    name = (String)endpoint.objectForKey("Name");
                    break;
                }
            }
        }

        KGAnalyticsManager.sharedInstance().setFeedName(name != null ? name : "Default");
    }

    /**
     * Loads the stored endpoint once and discards it if config no longer lists that URL. The
     * discard also clears the stored value, so the next call reads null from defaults.
     */
    public String activeEndpoint()
    {
        if (cachedActiveEndpoint == null) {
            UserDefaults userDefaults = new UserDefaults();
            cachedActiveEndpoint = userDefaults.stringForKey("KGActiveEndpoint");

            // Check if active endpoint is valid
            if (cachedActiveEndpoint != null) {
                ArrayList<Dictionary> endpoints = PPConfig.sharedConfig().endpoints();
                boolean stillValid = false;
                if (endpoints != null) {
                    for (Dictionary endpoint : endpoints) {
                        String endpointURL = (String)endpoint.objectForKey("URL");

                        if ((endpointURL != null) && cachedActiveEndpoint.equals(endpointURL)) {
                            stillValid = true;
                            break;
                        }
                    }
                }

                // If still not valid, clear active endpoint value
                if (!stillValid) {
                    setActiveEndpoint(null);
                }
            }
        }

        return cachedActiveEndpoint;
    }

    public boolean isResetting() { return resetting; }

    /**
     * Starts a chain of delayed calls by name: clearAllDocuments after 2 s, then finishReset every
     * 2 s until no document is in state 6, then pickEndpoint 2 s later if a view controller is on
     * top.
     */
    public void reset()
    {
        resetting = true;
        setActiveEndpoint(null);

        KGAnalyticsHelper.sharedInstance().removeAllObservedDocuments();
        PPPurchasesManager.sharedManager().resetAuthorisationProviders();
        PPPurchasesManager.sharedManager().setup();

        setDocPickerFilterIndex(0);

        // Go to splash screen, then clear the documents 2 seconds from now
        showSplashScreen();
        PPDispatchUtils.performNewSelectorAfterDelay(this, "clearAllDocuments", null, 2);
    }

    private void clearAllDocuments()
    {
        // Iterates over a clone, so archiving can change the manager's list without disturbing
        // this loop.
        ArrayList<Document> documents = (ArrayList)DocumentManager.sharedManager().documents().clone();
        for (int i = 0; i < documents.size(); i++) {
            final Document document = documents.get(i);

            PPDocumentUtils.archiveDocument(document);
        }
        finishReset();
    }

    private void finishReset()
    {
        // Polls again 2 s later while any document is still in state 6. resetting stays true until
        // the else branch runs.
        if (clearingDocuments()) {
            PPDispatchUtils.performNewSelectorAfterDelay(this, "finishReset", null, 2);
        } else {
            DocumentManager.sharedManager().removeAllDocuments();
            PromoSlotsManager.sharedInstance().removeAllPromos();

            if (Application.topViewController() != null) {
                PPDispatchUtils.performNewSelectorAfterDelay(this, "pickEndpoint", null, 2);
            }

            resetting = false;
        }
    }

    /**
     * Reports whether any document is still in state 6, which finishReset waits for before
     * removing documents.
     */
    private boolean clearingDocuments()
    {
        boolean result = false;

        ArrayList<Document> documents = (ArrayList)DocumentManager.sharedManager().documents().clone();
        for (int i = 0; i < documents.size(); i++) {
            Document document = documents.get(i);

            if (document.state() == 6) {
                result = true;
                break;
            }
        }

        return result;
    }

    public void captureUserDetails()
    {
        // Starts the activity straight from the application context, without resetting the
        // activity stack.
        ViewLauncher vl = ViewLauncher.launcherForClass(UserDetailsViewController.class);
        Application.context().startActivity(PPAppUtils.getViewControllerIntent(Application.context(), vl));
    }

    public void showSplashScreen()
    {
        // Finishes everything except start activities, then starts one whose callback refreshes
        // the document picker.
        resetActivityStack(StartViewController.class);
        PPAppUtils.startViewController(StartViewController.class,
                null,
                new RunnableWith<StartViewController>() {
            @Override
            public void run(StartViewController vc) {
                vc.refreshDocumentPicker();
            }
        });
    }

    public void showSubscribe()
    {
        // Goes through the picker path, and the callback asks the purchases manager by name to buy
        // the default subscription half a second later.
        returnToDocumentPicker(new RunnableWith<ViewController>() {
            @Override
            public void run(ViewController vc) {
                // Wait 500ms (for navigation complete), then open the default subscription
                PPDispatchUtils.performNewSelectorAfterDelay(
                        PPPurchasesManager.sharedManager(), "buySubscription", null, 0.5);
            }
        });
    }

    public void showFeedPicker()
    {
        // Keeps start and feed picker activities so the feed picker sits directly above the splash
        // screen.
        resetActivityStack(StartViewController.class, FeedPickerViewController.class);
        PPAppUtils.startViewController(FeedPickerViewController.class);
    }

    private void handleRestartingFromCrash()
    {
        // Reads the top activity's launch intent. When both restart extras are present and the
        // parcelled method is null, the splash screen is shown; a non-null method leaves the
        // current screen as it is.
        Activity anyActivity = Application.topActivity();
        Intent intent = anyActivity.getIntent();
        if (intent.hasExtra("initMethod") &&
                intent.hasExtra("initArguments")) {
            ParcelableIntentExtra parcelable =
                    intent.getParcelableExtra("initMethod");
            Method initMethod = (Method) parcelable.object();
            if (initMethod == null) { // restarting from scratch
                showSplashScreen();
            } // else we're doing a warm start of the application
        }
    }

    /**
     * Returns the index of the first configured size not smaller than the stored size. Example
     * with sizes 12, 14, 16: stored 14 gives 1, stored 15 gives 2, and stored 20 is above all
     * sizes and gives the last index 2; an empty list gives -1.
     */
    public int contentFontSize()
    {
        UserDefaults userDefaults = new UserDefaults();

        int index;
        float settingsFontSize = userDefaults.floatForKey("fontSize");
        ArrayList<Float> availableFontSizes = PPConfig.sharedConfig().fontSizes();

        for (index = 0; index < availableFontSizes.size(); index++) {
            float size = availableFontSizes.get(index);
            if (settingsFontSize <= size) {
                return index;
            }
        }
        // larger than all available sizes, return the last index
        return index - 1;
    }

    /**
     * Sets the busy flag and clears it by name half a second later. This spaces out font and night
     * mode changes.
     */
    private void pagedDocControlRequestStart() {
        pagedDocControlBusy = true;
        PPDispatchUtils.performNewSelectorAfterDelay(this, "pagedDocControlRequestDone", null, 0.5);
    }

    private void pagedDocControlRequestDone() {
        pagedDocControlBusy = false;
    }

    /**
     * requestFontIndex must be within the configured sizes, or get throws. Returns false while
     * busy or when that size is already stored; otherwise it clears render state, stores the size,
     * tracks it (14 becomes "14.00"), posts the change notification and starts the busy window.
     */
    public boolean setContentFontSize(int requestFontIndex)
    {
        boolean result = false;

        if (!pagedDocControlBusy) {

            UserDefaults userDefaults = new UserDefaults();
            float settingsFontSize = userDefaults.floatForKey("fontSize");
            float targetFontSize = PPConfig.sharedConfig().fontSizes().get(requestFontIndex);

            if (settingsFontSize != targetFontSize) {
                DocumentManager.sharedManager().clearRenderState();
                if (_scrapbook != null) {
                    _scrapbook.clearRenderState();
                }

                userDefaults.setFloat(targetFontSize, "fontSize");
                userDefaults.synchronize();

                KGAnalyticsManager.sharedInstance().trackTextResize(
                        PPStringUtils.machineFormat("%.2f", targetFontSize));
                NotificationCenter.postNotification("PPTextSizeChangeNotification", null);

                pagedDocControlRequestStart();

                result = true;
            }
        }

        return result;
    }

    /**
     * Same busy and no-change rules as setContentFontSize: it returns true only when the stored
     * mode actually flips.
     */
    public boolean setNightMode(boolean newNightMode)
    {
        boolean result = false;

        if (!pagedDocControlBusy) {

            UserDefaults userDefaults = new UserDefaults();
            boolean nightMode = userDefaults.boolForKey("KGNightMode");

            if (nightMode != newNightMode) {
                DocumentManager.sharedManager().clearRenderState();
                if (_scrapbook != null) {
                    _scrapbook.clearRenderState();
                }

                userDefaults.setBool(newNightMode, "KGNightMode");
                userDefaults.synchronize();

                NotificationCenter.postNotification("PPNightModeChangeNotification", null);

                pagedDocControlRequestStart();

                result = true;
            }
        }

        return result;
    }

    /**
     * Uses the config default unless the user has stored a value; a stored value, including 0,
     * takes precedence.
     */
    public int autoArchiveDuration() {
        UserDefaults userDefaults = new UserDefaults();

        int duration = PPConfig.sharedConfig().defaultAutoArchiveDuration();
        if (userDefaults.keyExists("PPAutoArchiveDuration")) {
            duration = userDefaults.integerForKey("PPAutoArchiveDuration");
        }

        return duration;
    }

    public void setAutoArchiveDuration(int autoArchiveDuration) {
        UserDefaults userDefaults = new UserDefaults();

        userDefaults.setInteger(autoArchiveDuration, "PPAutoArchiveDuration");
        userDefaults.synchronize();
    }

    /**
     * A duration of zero or less turns auto-archiving off. Otherwise content is cleared for
     * downloaded documents whose last use falls before now minus the duration.
     */
    public void clearOldEditions() {
        int daysToKeepEditions = autoArchiveDuration();
        if (daysToKeepEditions > 0) {

            final long millisecondsInDay = 24 * 60 * 60 * 1000;
            // Example: 7 days gives 604,800,000 ms. The product is computed in long because
            // millisecondsInDay is long.
            long durationInUnixTime = daysToKeepEditions * millisecondsInDay;
            final Date cutoffDate = new Date(System.currentTimeMillis() - durationInUnixTime);
            for (final Document doc : DocumentManager.sharedManager().documents()) {
                // Documents that were never downloaded are skipped.
                if (doc.lastDownloadedDate() != null) {

                    Date lastUsedDate = doc.lastDownloadedDate();
                    Date lastOpenedDate = lastOpenedDateForDocument(doc);
                    // Last use is the later of download and open time. For example, a document
                    // downloaded 10 days ago and opened 2 days ago survives a 7-day duration.
                    if ((lastOpenedDate != null) && lastOpenedDate.after(lastUsedDate)) {
                        lastUsedDate = lastOpenedDate;
                    }

                    if (lastUsedDate.before(cutoffDate)) {
                        PPLog.Log("Auto-archiving expired document %s, last accessed on %s",
                                doc.uuid(), lastUsedDate.toString());
                        doc.clearContent();
                    }
                }
            }
        }
    }

    /**
     * Lazily loaded copy of PPDocumentLastOpenedDates, mapping a uuid to a list of
     * epoch-millisecond strings, of which only the first entry is read.
     */
    private Dictionary documentLastOpenedDates;

    /**
     * Also initialises the cache, which updateLastOpenedDateForDocument relies on. An absent or
     * empty list, an unparsable string or a 0 timestamp all give null.
     */
    private Date lastOpenedDateForDocument(Document doc) {
        if (documentLastOpenedDates == null) {
            UserDefaults userDefaults = new UserDefaults();
            documentLastOpenedDates = userDefaults.dictionaryForKey("PPDocumentLastOpenedDates");
        }
        if (documentLastOpenedDates == null) {
            documentLastOpenedDates = new Dictionary();
        }

        @SuppressWarnings("unchecked")
        ArrayList<String> timestamps =
                (ArrayList<String>)documentLastOpenedDates.objectForKey(doc.uuid());

        Date date = null;
        if ((timestamps != null) && (timestamps.size() > 0)) {
            long timestamp = PPStringUtils.longFromString(timestamps.get(0), 0);
            if (timestamp != 0) {
                date = new Date(timestamp);
            }
        }

        return date;
    }

    /**
     * The first call loads the cache. The entry for doc is replaced with the current time, uuids
     * the document manager no longer has are pruned, and the whole map is saved.
     */
    private void updateLastOpenedDateForDocument(Document doc) {
        lastOpenedDateForDocument(doc);

        ArrayList<String> timestamps = new ArrayList<String>();
        timestamps.add(String.valueOf((new Date()).getTime()));
        documentLastOpenedDates.setObject(timestamps, doc.uuid());

        HashSet<String> docUuids = new HashSet<String>();
        for (Document existingDoc : DocumentManager.sharedManager().documents()) {
            docUuids.add(existingDoc.uuid());
        }

        for (String datedDocUuid : documentLastOpenedDates.allKeys()) {
            if (!docUuids.contains(datedDocUuid)) {
                documentLastOpenedDates.removeObjectForKey(datedDocUuid);
            }
        }

        UserDefaults userDefaults = new UserDefaults();
        userDefaults.setObject(documentLastOpenedDates, "PPDocumentLastOpenedDates");
        userDefaults.synchronize();
    }

    public boolean allowMobileAutomaticDownloads() {
        UserDefaults userDefaults = new UserDefaults();

        // The setting defaults to allowed until the user stores a choice.
        boolean allowed = true;

        if (userDefaults.keyExists("PPMobileAutomaticDownloads")) {
            allowed = userDefaults.boolForKey("PPMobileAutomaticDownloads");
        }

        return allowed;
    }

    public void setAllowMobileAutomaticDownloads(boolean allowMobileAutomaticDownloads) {
        UserDefaults userDefaults = new UserDefaults();

        userDefaults.setBool(allowMobileAutomaticDownloads, "PPMobileAutomaticDownloads");
        userDefaults.synchronize();
    }

    /**
     * Like the mobile setting, Wi-Fi downloads count as allowed until a choice is stored.
     */
    public boolean allowWifiAutomaticDownloads() {
        UserDefaults userDefaults = new UserDefaults();

        boolean allowed = true;

        if (userDefaults.keyExists("PPWifiAutomaticDownloads")) {
            allowed = userDefaults.boolForKey("PPWifiAutomaticDownloads");
        }

        return allowed;
    }

    public void setAllowWifiAutomaticDownloads(boolean allowWifiAutomaticDownloads) {
        UserDefaults userDefaults = new UserDefaults();

        userDefaults.setBool(allowWifiAutomaticDownloads, "PPWifiAutomaticDownloads");
        userDefaults.synchronize();
    }

    /**
     * Records the click and always returns true; unlike promoSlotExecute it does not follow the
     * promo's link.
     */
    public boolean promoSlotClick(PromoSlot promoSlot)
    {
        KGAnalyticsManager.sharedInstance().trackPromoClicked(promoSlot.identifier());
        return true;
    }

    public void promoSlotExecute(PromoSlot promoSlot)
    {
        KGAnalyticsManager.sharedInstance().trackPromoClicked(promoSlot.identifier());
        this.handleDeepLink(promoSlot.link());
    }

    public boolean handleDeepLink(URL url) {
        // A null URL is not handled; otherwise its external form is parsed as a Uri and handled by
        // the overload below.
        return (url != null) && handleDeepLink(Uri.parse(url.toExternalForm()));
    }

    /**
     * Returns true when the link is recognised, even if its action waits until the app has
     * started. Links without a host are rejected.
     */
    public boolean handleDeepLink(Uri deepLink) {
        boolean result = false;

        if ((deepLink != null) && (deepLink.getHost() != null)) {
            PPLog.Log("AppDelegate: handleDeepLink: %s", deepLink.toString());

            // handle normal internet links
            if (deepLink.getScheme().equals("http") || deepLink.getScheme().equals("https")) {
                String path = deepLink.getPath();
                if ((path == null) || (path.length() == 0) || path.equals("/")) {
                    deepLink = Uri.parse("pugpig://storefront");
                } else {
                    // go to the content view and try to open
                    resetActivityStack(StartViewController.class);
                    final Uri contentDeepLink = deepLink;
                    PPAppUtils.startViewController(
                            StartViewController.class,
                            new RunnableWith<StartViewController>() {
                                @Override
                                public void run(StartViewController vc) {
                                    vc.contentDeepLink = contentDeepLink;
                                }
                            });

                    // assume this will be resolved OK
                    result = true;
                }
            }

            // Reached only for non-web schemes or the rewritten storefront link; an unknown host
            // leaves result false.
            if (!result) {
                // handle pugpig: protocol links,
                // starting with the storefront
                switch (deepLink.getHost()) {
                    case "content":
                        result = true;
                        if (appAlreadyRunning(deepLink)) {
                            String editionID = deepLink.getQueryParameter("editionID");
                            String pageURL = deepLink.getQueryParameter("pageURL");
                            Document document = DocumentManager.sharedManager().documentWithUuid(editionID);
                            if (document != null) {
                                openDocument(document, URLUtils.URLWithString(pageURL));
                            }
                        }
                        break;
                    case "storefront":
                        result = true;
                        if (appAlreadyRunning(deepLink)) {
                            returnToDocumentPicker();
                        }
                        break;
                    case "scrapbook":
                        result = true;
                        if (appAlreadyRunning(deepLink)) {
                            openScrapbook();
                        }
                        break;
                    case "login":
                    case "account":
                        result = true;
                        if (appAlreadyRunning(deepLink)) {
                            // changed settings or account
                            int index = PPStringUtils.intFromString(deepLink.getQueryParameter("index"), -1);
                            // lookup by title?
                            String title = deepLink.getQueryParameter("title");
                            String provider = deepLink.getQueryParameter("provider");
                            // or direct query
                            if ((index < 0) && (title == null) && (provider == null)) {
                                provider = deepLink.getQuery();
                            }
                            if (index >= 0) {
                                showAccount(index);
                            } else if (provider != null) {
                                showAccountForProvider(provider);
                            } else if (title != null) {
                                showAccountForTitle(title);
                            } else { // special case for login links, perform immediate login
                                if (deepLink.getHost().equals("login") && (PPPurchasesManager.sharedManager().pugpigAuths.size() == 1)) {
                                    showAccount(0); // immediate login, if there's a single auth provider
                                } else {
                                    showAccount();
                                }
                            }
                        }
                        break;
                    case "settings":
                        result = true;
                        if (appAlreadyRunning(deepLink)) {
                            // changed settings
                            int index = PPStringUtils.intFromString(deepLink.getQueryParameter("index"), -1);
                            // lookup by title?
                            String title = deepLink.getQueryParameter("title");
                            // Settings links use an index before a title, then fall back to the
                            // settings screen with index -1.
                            if (index >= 0) {
                                showSettings(index);
                            } else if (title != null) {
                                showSettingsTitle(title);
                            } else {
                                showSettings();
                            }
                        }
                        break;
                    case "subscribe":
                        result = true;
                        if (appAlreadyRunning(deepLink)) {
                            showSubscribe();
                        }
                        break;
                    case "download":
                        // The link goes to DownloadService as intent data. Unlike the other hosts
                        // it skips appAlreadyRunning, so it also runs when no activity is open.
                        result = true;
                        Intent intent = new Intent(Application.context(), DownloadService.class);
                        intent.setData(deepLink);
                        Application.context().startService(intent);
                        break;
                }
            }
        }

        return result;
    }

    /**
     * With no top activity it stores the link, shows the splash screen and hands the link over as
     * delayedDeepLink. It returns false so the caller defers its own action.
     */
    private boolean appAlreadyRunning(Uri deepLink) {
        boolean result = true;

        // check for if the app is running already
        if (Application.topActivity() == null) {
            this.deepLink = deepLink; // process in splash screen

            // app starting, show the splash screen and wait for notifications
            resetActivityStack(StartViewController.class);
            PPAppUtils.startViewController(
                    StartViewController.class,
                    new RunnableWith<StartViewController>() {
                        @Override
                        public void run(StartViewController vc) {
                            // The link is read from the field when the callback runs and the field
                            // is then cleared, so it is delivered only once.
                            vc.delayedDeepLink = AppDelegate.this.deepLink;
                            AppDelegate.this.deepLink = null;
                        }
                    }
            );
            result = false;
        }

        return result;
    }

    /**
     * Closes the app via ending the current activities
     */
    public void closeApp() {
        // The flag stops unregisterActivity from showing the splash screen once the last activity
        // is gone. resetActivityStack with no classes finishes every registered activity.
        isClosingApp = true;
        resetActivityStack();
    }


    /**
     * Maintains a collection of weak references to the currently known activity stack,
     * updated by registering and unregistering activities as they open and close.
     */
    public void registerActivity(@NonNull Activity view) {
        activityStack.add(new WeakReference<>(view));
    }

    /**
     * Removes the entry for view and any cleared references. When nothing remains, an app in the
     * foreground that was not closing shows the splash screen, and the closing flag is reset for
     * next time.
     */
    public void unregisterActivity(@NonNull Activity view) {
        for (WeakReference<Activity> weakReference : activityStack) {
            if ((weakReference == null) || (weakReference.get() == null)) {
                // clean up released references
                activityStack.remove(weakReference);
            } else if (view == weakReference.get()) {
                activityStack.remove(weakReference);
            }
        }

        if (activityStack.size() == 0) {
            if (!isClosingApp && appIsInForeground()) {
                showSplashScreen();
            }
            isClosingApp = false;
        }

    }

    /**
     * Finds a registered, still referenced activity of exactly this class type
     */
    private Activity runningActivityOfType(Class<? extends Activity> cls) {

        // Compares exact runtime classes, so subclasses of cls are not found; the first registered
        // match is returned.
        Activity activity = null;

        for (WeakReference<Activity> weakReference : activityStack) {
            if ((weakReference != null) && (weakReference.get() != null)) {
                Class activityClass = weakReference.get().getClass();
                if (activityClass.equals(cls)) {
                    activity = weakReference.get();
                    break;
                }
            }
        }

        return activity;
    }


    /**
     * Finishes any previously started activities, except those of the specified classes
     *
     * @param cls activity classes to be allowed to stay open
     */
    private void resetActivityStack(Class<? extends Activity>... cls) {
        // Activities are only finished here. Their entries leave the queue when unregisterActivity
        // is called for them or when their references are found cleared.
        for (WeakReference<Activity> weakReference : activityStack) {
            Activity activity = (weakReference == null) ? null : weakReference.get();
            if ((activity != null) && !activityClassIsAllowed(cls, activity)) {
                activity.finish();
            }
        }
    }


    /**
     * Uses exact class equality, so an allowed parent class does not keep a subclass open; an
     * empty list allows nothing.
     */
    private boolean activityClassIsAllowed(Class<? extends Activity> allowed[], Activity activity) {
        boolean valid = false;

        if (activity != null) {
            for (Class allowedClass : allowed) {
                if (allowedClass.equals(activity.getClass())) {
                    valid = true;
                }
            }
        }
        return valid;
    }
}

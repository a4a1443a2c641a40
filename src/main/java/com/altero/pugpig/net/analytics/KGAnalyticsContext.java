/*
 * Setters record the app, feed, version, subscriber state and custom properties. Every setScreen
 * and setPageViewInPageControl form goes through one private setScreen, which replaces screen,
 * document, scrapbook and page control together. context() and screenNameForPage read that stored
 * state to build event data for subclasses.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * The context that analytics report against: app, feed and version, subscriber state, custom
 * properties, and the current screen with its document or scrapbook and page. Every event is
 * accepted and does nothing here; back ends extend this class and call super for each.
 */
public class KGAnalyticsContext implements KGAnalytics
{
    /**
     * False until setEnabled; nothing in this class checks it, so subclasses read isEnabled.
     */
    private boolean enabled = false;
    private String appName;
    private String feedName;
    private String version;
    private boolean subscriberState;
    /**
     * Never null: both property setters substitute an empty Dictionary for null, so context() can
     * iterate it directly.
     */
    private Dictionary customUserProperties = new Dictionary();
    private Dictionary customScreenProperties = new Dictionary();
    private String screen;
    private Document document;
    private Scrapbook scrapbook;
    private PagedDocControl pageControl;

    @Override
    public Object init(Dictionary configDict)
    {
        // The configuration dictionary is ignored here; both init forms return this, so a subclass
        // can override either one.
        return init();
    }

    @Override
    public Object init()
    {
        return this;
    }

    @Override
    public void setEnabled(boolean val)
    {
        enabled = val;
    }

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public void setFeedName(String feed)
    {
        feedName = feed;
    }

    @Override
    public void setAppName(String name)
    {
        appName = name;
    }

    @Override
    public void setVersion(String version)
    {
        this.version = version;
    }

    @Override
    public void setSubscriberState(boolean subscribed)
    {
        subscriberState = subscribed;
    }

    @Override
    public void setCustomUserProperties(Dictionary dict)
    {
        customUserProperties = (dict != null) ? dict : new Dictionary();
    }

    public Dictionary customUserProperties()
    {
        return customUserProperties;
    }

    public void setCustomScreenProperties(Dictionary dict)
    {
        customScreenProperties = (dict != null) ? dict : new Dictionary();
    }

    public Dictionary customScreenProperties()
    {
        return customScreenProperties;
    }

    @Override
    public void setScreen(String uri)
    {
        // A bare screen clears any document, scrapbook and page control from the previous screen.
        setScreen(uri, null, null, null);
    }

    @Override
    public void setScreen(String screen, Document document)
    {
        setScreen(screen, document, null, null);
    }

    @Override
    public void setScreen(String screen, Scrapbook scrapbook)
    {
        setScreen(screen, null, scrapbook, null);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl)
    {
        // Keeps the current screen, document and scrapbook; only the page control changes.
        setScreen(screen, document, scrapbook, pageControl);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl control, Document doc)
    {
        // Keeps the screen, sets the document and clears any scrapbook.
        setScreen(screen, doc, null, control);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl control, Scrapbook scrapbook)
    {
        // Keeps the screen, sets the scrapbook and clears any document.
        setScreen(screen, null, scrapbook, control);
    }

    private void setScreen(String screen, Document document, Scrapbook scrapbook, PagedDocControl pageControl)
    {
        // All four fields are replaced on each call, so nothing from the previous screen carries
        // over.
        this.screen = screen;
        this.document = document;
        this.scrapbook = scrapbook;
        this.pageControl = pageControl;
    }

    /** The name of the page shown: the document's name and the page number, from 1. */
    public String screenNameForPage(PagedDocControl pageControl, Document doc)
    {
        // Name order: the given document's name, else "Scrapbook" if the stored scrapbook is set,
        // else the stored screen. The page comes from the pageControl argument, not the stored
        // one. A document named "Issue" with pageNumber() 0 gives "Issue/page 1".
        String name = (doc != null) ? doc.name() : ((scrapbook != null) ? "Scrapbook" : screen);
        return (pageControl != null) ? String.format("%s/page %d", name, pageControl.pageNumber() + 1) : name;
    }

    /** The current context, one entry for each part that is known. */
    public Dictionary context()
    {
        Dictionary context = new Dictionary();
        context.setObject(appName, "app");
        context.setObject(version, "version");
        context.setObject(feedName, "feed");
        // Always "yes" or "no", never missing.
        context.setObject(subscriberState ? "yes" : "no", "subscriber");
        context.setObject(screen, "screen");
        if (document != null) {
            context.setObject(document.uuid(), "edition_id");
            context.setObject(document.name(), "edition");
        }
        if (scrapbook != null) {
            context.setObject("scrapbook", "collection");
        }
        if (pageControl != null) {
            // The page is 1-based and stored as a string.
            context.setObject(String.valueOf(pageControl.pageNumber() + 1), "page");
        }
        // Custom screen properties are copied last, so one with a built-in key such as "screen"
        // replaces that entry.
        for (String key : customScreenProperties.allKeys()) {
            context.setObject(customScreenProperties.objectForKey(key), key);
        }
        return context;
    }

    @Override
    public void trackOPDSFeedPushNoAction()
    {
    }

    @Override
    public void trackFirstRun()
    {
    }

    @Override
    public void trackApplicationWillEnterForeground()
    {
    }

    @Override
    public void trackApplicationDidEnterBackground()
    {
    }

    @Override
    public void trackDocumentOpen(Document doc)
    {
    }

    @Override
    public void trackArchive(Document doc)
    {
    }

    @Override
    public void trackPreviewOpen(Document doc)
    {
    }

    @Override
    public void trackDownloadAction(Document doc)
    {
    }

    @Override
    public void trackRefreshAction(Document doc)
    {
    }

    @Override
    public void trackSubscriptionAction()
    {
    }

    @Override
    public void trackUserDataCapture()
    {
    }

    @Override
    public void trackPreviewAction(Document doc)
    {
    }

    @Override
    public void trackUpdateAction(Document doc)
    {
    }

    @Override
    public void trackBuyAction(Document doc)
    {
    }

    /**
     * The parameter is named shown, whatever the method name says; back ends go by its value.
     */
    @Override
    public void trackNavigatorHidden(boolean shown)
    {
    }

    @Override
    public void trackNavigatorItemClicked()
    {
    }

    @Override
    public void trackTableOfContentsHidden(boolean shown)
    {
    }

    @Override
    public void trackTableOfContentsItemClicked()
    {
    }

    @Override
    public void trackSearchPerformed(SearchControl searchBar)
    {
    }

    @Override
    public void trackSearchOpened()
    {
    }

    @Override
    public void trackSoundPlayerOpened()
    {
    }

    @Override
    public void trackSoundStarted(String fileName)
    {
    }

    @Override
    public void trackSoundStopped(String fileName)
    {
    }

    @Override
    public void trackShareOpened()
    {
    }

    @Override
    public void trackProductTapped(String productId)
    {
    }

    @Override
    public void trackProductShared(String productId)
    {
    }

    @Override
    public void trackProductShopped(String productId)
    {
    }

    @Override
    public void trackFilterClicked(String filter)
    {
    }

    @Override
    public void trackShare(PagedDocControl controller, String shareButton, boolean buttonMask)
    {
    }

    @Override
    public void trackPromoClicked(String promoId)
    {
    }

    @Override
    public void trackSubscriptionPurchase(String productIdentifier, String currencyCode, double price, String transactionID, String store)
    {
    }

    @Override
    public void trackSingleIssuePurchase(String productIdentifier, String currencyCode, double price, String transactionID, String store)
    {
    }

    @Override
    public void trackSubscriptionChosen(String subscriptionID)
    {
    }

    @Override
    public void trackLogin()
    {
    }

    @Override
    public void trackLoginFailedWithError(AuthError error)
    {
    }

    @Override
    public void trackLogout()
    {
    }

    @Override
    public void trackUserDataCaptureFailedWithError(Exception error)
    {
    }

    @Override
    public void trackUserDataCaptureSkipped()
    {
    }

    @Override
    public void trackAutoDownloadStart(Document doc)
    {
    }

    @Override
    public void trackAutoDownloadEnd(Document doc)
    {
    }

    @Override
    public void trackAutoDownloadFailed(Document doc)
    {
    }

    @Override
    public void trackDownloadStart(Document doc)
    {
    }

    @Override
    public void trackDownloadEnd(Document doc)
    {
    }

    @Override
    public void trackDownloadFailed(Document doc)
    {
    }

    @Override
    public void trackDownloadCancelled(Document doc)
    {
    }

    @Override
    public void trackDownloadError(Document doc, String error)
    {
    }

    @Override
    public void trackBackgroundDownloadDeferred()
    {
    }

    /**
     * The form without a document is a separate method, so a subclass overriding only one form
     * misses events sent through the other.
     */
    @Override
    public void trackBackgroundEvent(String eventName, Document doc, ArrayList<String> passedParams)
    {
    }

    @Override
    public void trackBackgroundEvent(String eventName, ArrayList<String> passedParams)
    {
    }

    @Override
    public void trackBackgroundPushReceived()
    {
    }

    @Override
    public void trackAddToScrapbook(Scrapbook scrapbook)
    {
    }

    @Override
    public void trackRemoveFromScrapbook(Scrapbook scrapbook)
    {
    }

    @Override
    public void trackFullScreenImage(String imageID)
    {
    }

    /**
     * The form without currentScreen leaves the screen to the back end, which can take it from
     * context().
     */
    @Override
    public void trackCurrentScreenEvent(String eventName, String currentScreen, ArrayList<String> passedParams)
    {
    }

    @Override
    public void trackCurrentScreenEvent(String eventName, ArrayList<String> passedParams)
    {
    }

    @Override
    public void trackWishlistAdd(String productID)
    {
    }

    @Override
    public void trackWishlistClear(String wishlistID)
    {
    }

    @Override
    public void trackWishlistShare(String wishlistID)
    {
    }

    @Override
    public void trackWishlistRemove(String productID)
    {
    }

    @Override
    public void trackViewWillAppear(ViewController controller)
    {
    }

    @Override
    public void trackViewWillDisappear(ViewController controller)
    {
    }

    @Override
    public void trackCustomHTMLInteraction(String custom)
    {
    }

    @Override
    public void trackTextResize(String textResize)
    {
    }

    @Override
    public void trackExternalLinkOpened(String externalLink)
    {
    }

    @Override
    public void trackOPDSFeedChecked(String opdsFeedUrl)
    {
    }

    /**
     * As with trackOPDSFeedChecked, only the feed URL string is passed; no error detail reaches
     * the back end.
     */
    @Override
    public void trackOPDSFeedError(String opsFeedUrl)
    {
    }
}

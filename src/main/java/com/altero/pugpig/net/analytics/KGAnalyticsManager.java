/*
 * Sends each analytics call on to several analytics at once. Every override first makes the same
 * call on the KGAnalyticsContext superclass and then repeats it, with the same arguments, on each
 * analytics registered through addAnalytics, in the order they were added. The list to forward to
 * comes from analyticsList(), which is empty while isEnabled() is false. So disabling stops only
 * the forwarding: the superclass call is still made. An analytics added later receives only the
 * calls made after it was added.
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
 * The analytics that the app reports to: it keeps the context itself and hands every call on to
 * each analytics added to it, while it is enabled.
 */
public class KGAnalyticsManager extends KGAnalyticsContext
{
    /**
     * Set only by sharedInstance() on its first call and never replaced, so every caller after
     * that works with the same manager and the same list of analytics.
     */
    private static KGAnalyticsManager sharedInstance;

    /**
     * The registered analytics in the order they were added. Nothing in this class removes an
     * entry or checks for duplicates, so the list only grows.
     */
    private final ArrayList<KGAnalytics> analytics = new ArrayList<>();

    public static KGAnalyticsManager sharedInstance()
    {
        // The first call creates the manager and later calls return it. Analytics added through
        // one caller are therefore forwarded to for calls made by any other caller.
        if (sharedInstance == null) {
            sharedInstance = new KGAnalyticsManager();
        }
        return sharedInstance;
    }

    public void addAnalytics(KGAnalytics newAnalytics)
    {
        // Adding the same analytics twice makes it receive every forwarded call twice. Nothing is
        // replayed to a new analytics, so it never learns feed names, app names, screens or events
        // that were set before it was added.
        analytics.add(newAnalytics);
    }

    /** The analytics to hand a call to: none while disabled. */
    private ArrayList<KGAnalytics> analyticsList()
    {
        // Returns a new list rather than the field, so each forwarding loop walks a snapshot. An
        // analytics added while a call is being forwarded does not change the loop under way and
        // only gets later calls. While disabled the list is empty, so every loop body is skipped.
        return isEnabled() ? new ArrayList<>(analytics) : new ArrayList<KGAnalytics>();
    }

    /** The screen becomes the scrapbook's navigator. */
    public void setScreenScrapbookNavigator(Scrapbook scrapbook)
    {
        // Goes through this class's own setScreen(String, Scrapbook) override. The superclass is
        // told, and every analytics receives setScreen with the name "Scrapbook" and this
        // scrapbook.
        setScreen("Scrapbook", scrapbook);
    }

    public void setCustomScreenProperties(Dictionary dict)
    {
        // Unlike the other methods this one carries no @Override, but it still updates the
        // superclass first, in the same order as every other method here.
        super.setCustomScreenProperties(dict);
        for (KGAnalytics a : analyticsList()) {
            // Only analytics that are themselves KGAnalyticsContext instances receive the
            // properties. Any other analytics in the list is skipped without error, so it never
            // sees custom screen properties.
            if (a instanceof KGAnalyticsContext) {
                ((KGAnalyticsContext) a).setCustomScreenProperties(dict);
            }
        }
    }

    @Override
    public void setFeedName(String feed)
    {
        // Superclass first, then each analytics in the snapshot. If one analytics throws, the
        // exception leaves this method and the analytics after it are not told. The same holds for
        // every forwarding method below.
        super.setFeedName(feed);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.setFeedName(feed);
        }
    }

    @Override
    public void setAppName(String name)
    {
        // The name is passed on exactly as given, null included; no method in this class checks or
        // trims its arguments.
        super.setAppName(name);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.setAppName(name);
        }
    }

    @Override
    public void setVersion(String version)
    {
        // Like the app name, the version string is not parsed or compared here; each analytics
        // gets the caller's string.
        super.setVersion(version);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.setVersion(version);
        }
    }

    @Override
    public void setSubscriberState(boolean subscribed)
    {
        // Forwarded each time it is called, even if the value has not changed, since the manager
        // compares nothing with earlier calls.
        super.setSubscriberState(subscribed);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.setSubscriberState(subscribed);
        }
    }

    @Override
    public void setCustomUserProperties(Dictionary dict)
    {
        // The same Dictionary object goes to the superclass and to every analytics, not a copy. A
        // change one receiver makes to it is seen by the receivers after it.
        super.setCustomUserProperties(dict);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.setCustomUserProperties(dict);
        }
    }

    @Override
    public void setScreen(String uri)
    {
        // setScreen has three overloads here: a string alone, with a Document, or with a
        // Scrapbook. Each one forwards the same overload, so an analytics receives exactly the
        // form the caller used.
        super.setScreen(uri);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.setScreen(uri);
        }
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl)
    {
        // The page-view overloads follow the same rule as setScreen: the plain, Document and
        // Scrapbook forms each reach the analytics unchanged.
        super.setPageViewInPageControl(pageControl);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.setPageViewInPageControl(pageControl);
        }
    }

    @Override
    public void setScreen(String screen, Document document)
    {
        super.setScreen(screen, document);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.setScreen(screen, document);
        }
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl control, Document doc)
    {
        // The control and document are handed on as the same references; no lookup of the current
        // page happens here.
        super.setPageViewInPageControl(control, doc);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.setPageViewInPageControl(control, doc);
        }
    }

    @Override
    public void setScreen(String screen, Scrapbook scrapbook)
    {
        super.setScreen(screen, scrapbook);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.setScreen(screen, scrapbook);
        }
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl control, Scrapbook scrapbook)
    {
        // The scrapbook form mirrors the Document form.
        super.setPageViewInPageControl(control, scrapbook);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.setPageViewInPageControl(control, scrapbook);
        }
    }

    @Override
    public void trackOPDSFeedPushNoAction()
    {
        // An event without arguments, so every analytics gets a plain notification with nothing to
        // check.
        super.trackOPDSFeedPushNoAction();
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackOPDSFeedPushNoAction();
        }
    }

    @Override
    public void trackFirstRun()
    {
        // Forwarded on every call. The manager keeps no flag of its own, so a second call is
        // reported again.
        super.trackFirstRun();
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackFirstRun();
        }
    }

    @Override
    public void trackApplicationWillEnterForeground()
    {
        // Foreground and background arrive as separate calls, and nothing here pairs them or keeps
        // state between them.
        super.trackApplicationWillEnterForeground();
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackApplicationWillEnterForeground();
        }
    }

    @Override
    public void trackApplicationDidEnterBackground()
    {
        super.trackApplicationDidEnterBackground();
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackApplicationDidEnterBackground();
        }
    }

    @Override
    public void trackDocumentOpen(Document doc)
    {
        // Each document event passes the caller's Document reference to every analytics unchanged,
        // including null.
        super.trackDocumentOpen(doc);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackDocumentOpen(doc);
        }
    }

    @Override
    public void trackArchive(Document doc)
    {
        super.trackArchive(doc);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackArchive(doc);
        }
    }

    @Override
    public void trackPreviewOpen(Document doc)
    {
        super.trackPreviewOpen(doc);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackPreviewOpen(doc);
        }
    }

    @Override
    public void trackDownloadAction(Document doc)
    {
        // The download, refresh, preview, update and buy actions below report what the user
        // tapped. The download progress events come later, through trackDownloadStart and the
        // methods after it.
        super.trackDownloadAction(doc);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackDownloadAction(doc);
        }
    }

    @Override
    public void trackRefreshAction(Document doc)
    {
        super.trackRefreshAction(doc);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackRefreshAction(doc);
        }
    }

    @Override
    public void trackSubscriptionAction()
    {
        // Reports only that a subscription action happened. Product, price and store details come
        // through trackSubscriptionPurchase.
        super.trackSubscriptionAction();
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackSubscriptionAction();
        }
    }

    @Override
    public void trackUserDataCapture()
    {
        super.trackUserDataCapture();
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackUserDataCapture();
        }
    }

    @Override
    public void trackPreviewAction(Document doc)
    {
        super.trackPreviewAction(doc);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackPreviewAction(doc);
        }
    }

    @Override
    public void trackUpdateAction(Document doc)
    {
        super.trackUpdateAction(doc);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackUpdateAction(doc);
        }
    }

    @Override
    public void trackBuyAction(Document doc)
    {
        super.trackBuyAction(doc);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackBuyAction(doc);
        }
    }

    @Override
    public void trackNavigatorHidden(boolean shown)
    {
        // The boolean is forwarded as given, and every analytics receives the same value.
        super.trackNavigatorHidden(shown);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackNavigatorHidden(shown);
        }
    }

    @Override
    public void trackNavigatorItemClicked()
    {
        super.trackNavigatorItemClicked();
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackNavigatorItemClicked();
        }
    }

    @Override
    public void trackTableOfContentsHidden(boolean shown)
    {
        super.trackTableOfContentsHidden(shown);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackTableOfContentsHidden(shown);
        }
    }

    @Override
    public void trackTableOfContentsItemClicked()
    {
        super.trackTableOfContentsItemClicked();
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackTableOfContentsItemClicked();
        }
    }

    @Override
    public void trackSearchPerformed(SearchControl searchBar)
    {
        // The search control itself is forwarded, so each analytics reads whatever it needs from
        // that control.
        super.trackSearchPerformed(searchBar);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackSearchPerformed(searchBar);
        }
    }

    @Override
    public void trackSearchOpened()
    {
        super.trackSearchOpened();
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackSearchOpened();
        }
    }

    @Override
    public void trackSoundPlayerOpened()
    {
        super.trackSoundPlayerOpened();
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackSoundPlayerOpened();
        }
    }

    @Override
    public void trackSoundStarted(String fileName)
    {
        // The file name is forwarded as given. Start and stop calls are not paired here, so each
        // analytics sees exactly the sequence the callers make.
        super.trackSoundStarted(fileName);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackSoundStarted(fileName);
        }
    }

    @Override
    public void trackSoundStopped(String fileName)
    {
        super.trackSoundStopped(fileName);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackSoundStopped(fileName);
        }
    }

    @Override
    public void trackShareOpened()
    {
        super.trackShareOpened();
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackShareOpened();
        }
    }

    @Override
    public void trackProductTapped(String productId)
    {
        // Tapped, shared and shopped each take a product ID string and are forwarded separately;
        // this class does not link them.
        super.trackProductTapped(productId);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackProductTapped(productId);
        }
    }

    @Override
    public void trackProductShared(String productId)
    {
        super.trackProductShared(productId);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackProductShared(productId);
        }
    }

    @Override
    public void trackProductShopped(String productId)
    {
        super.trackProductShopped(productId);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackProductShopped(productId);
        }
    }

    @Override
    public void trackFilterClicked(String filter)
    {
        super.trackFilterClicked(filter);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackFilterClicked(filter);
        }
    }

    @Override
    public void trackShare(PagedDocControl controller, String shareButton, boolean buttonMask)
    {
        // All three arguments go through unchanged. The boolean is not interpreted here.
        super.trackShare(controller, shareButton, buttonMask);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackShare(controller, shareButton, buttonMask);
        }
    }

    @Override
    public void trackPromoClicked(String promoId)
    {
        super.trackPromoClicked(promoId);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackPromoClicked(promoId);
        }
    }

    @Override
    public void trackSubscriptionPurchase(String productIdentifier, String currencyCode, double price, String transactionID, String store)
    {
        // The price is a double forwarded as given, with no rounding or currency conversion. The
        // currency code, transaction ID and store string pass through untouched.
        super.trackSubscriptionPurchase(productIdentifier, currencyCode, price, transactionID, store);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackSubscriptionPurchase(productIdentifier, currencyCode, price, transactionID, store);
        }
    }

    @Override
    public void trackSingleIssuePurchase(String productIdentifier, String currencyCode, double price, String transactionID, String store)
    {
        // Same arguments as a subscription purchase, forwarded as a separate event so that each
        // analytics can tell the two apart.
        super.trackSingleIssuePurchase(productIdentifier, currencyCode, price, transactionID, store);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackSingleIssuePurchase(productIdentifier, currencyCode, price, transactionID, store);
        }
    }

    @Override
    public void trackSubscriptionChosen(String subscriptionID)
    {
        super.trackSubscriptionChosen(subscriptionID);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackSubscriptionChosen(subscriptionID);
        }
    }

    @Override
    public void trackLogin()
    {
        super.trackLogin();
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackLogin();
        }
    }

    @Override
    public void trackLoginFailedWithError(AuthError error)
    {
        // Every analytics receives the same AuthError, whose code() tells the failure apart. For
        // example -5 carries the message for a refused user ID or password.
        super.trackLoginFailedWithError(error);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackLoginFailedWithError(error);
        }
    }

    @Override
    public void trackLogout()
    {
        super.trackLogout();
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackLogout();
        }
    }

    @Override
    public void trackUserDataCaptureFailedWithError(Exception error)
    {
        // Takes any Exception, not only AuthError. Its type and message reach each analytics
        // unchanged.
        super.trackUserDataCaptureFailedWithError(error);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackUserDataCaptureFailedWithError(error);
        }
    }

    @Override
    public void trackUserDataCaptureSkipped()
    {
        super.trackUserDataCaptureSkipped();
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackUserDataCaptureSkipped();
        }
    }

    @Override
    public void trackAutoDownloadStart(Document doc)
    {
        // The auto-download start, end and failure events are separate from the manual download
        // events that follow. Both kinds are forwarded without any check on their order.
        super.trackAutoDownloadStart(doc);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackAutoDownloadStart(doc);
        }
    }

    @Override
    public void trackAutoDownloadEnd(Document doc)
    {
        super.trackAutoDownloadEnd(doc);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackAutoDownloadEnd(doc);
        }
    }

    @Override
    public void trackAutoDownloadFailed(Document doc)
    {
        super.trackAutoDownloadFailed(doc);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackAutoDownloadFailed(doc);
        }
    }

    @Override
    public void trackDownloadStart(Document doc)
    {
        // Nothing here checks that an end, failure, cancel or error follows a start for the same
        // document. Each analytics sees exactly the calls made.
        super.trackDownloadStart(doc);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackDownloadStart(doc);
        }
    }

    @Override
    public void trackDownloadEnd(Document doc)
    {
        super.trackDownloadEnd(doc);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackDownloadEnd(doc);
        }
    }

    @Override
    public void trackDownloadFailed(Document doc)
    {
        super.trackDownloadFailed(doc);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackDownloadFailed(doc);
        }
    }

    @Override
    public void trackDownloadCancelled(Document doc)
    {
        super.trackDownloadCancelled(doc);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackDownloadCancelled(doc);
        }
    }

    @Override
    public void trackDownloadError(Document doc, String error)
    {
        // The error is a string here, unlike the AuthError and Exception taken by the sign-in and
        // data-capture failures.
        super.trackDownloadError(doc, error);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackDownloadError(doc, error);
        }
    }

    @Override
    public void trackBackgroundDownloadDeferred()
    {
        super.trackBackgroundDownloadDeferred();
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackBackgroundDownloadDeferred();
        }
    }

    @Override
    public void trackBackgroundEvent(String eventName, Document doc, ArrayList<String> passedParams)
    {
        // The params list reaches every analytics as the same object, not a copy. A null document
        // or list is passed on as it is.
        super.trackBackgroundEvent(eventName, doc, passedParams);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackBackgroundEvent(eventName, doc, passedParams);
        }
    }

    @Override
    public void trackBackgroundEvent(String eventName, ArrayList<String> passedParams)
    {
        // The overload without a document forwards to the matching overload.
        super.trackBackgroundEvent(eventName, passedParams);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackBackgroundEvent(eventName, passedParams);
        }
    }

    @Override
    public void trackBackgroundPushReceived()
    {
        super.trackBackgroundPushReceived();
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackBackgroundPushReceived();
        }
    }

    @Override
    public void trackAddToScrapbook(Scrapbook scrapbook)
    {
        // Adding to and removing from a scrapbook are separate events, and no count of items is
        // kept here.
        super.trackAddToScrapbook(scrapbook);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackAddToScrapbook(scrapbook);
        }
    }

    @Override
    public void trackRemoveFromScrapbook(Scrapbook scrapbook)
    {
        super.trackRemoveFromScrapbook(scrapbook);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackRemoveFromScrapbook(scrapbook);
        }
    }

    @Override
    public void trackFullScreenImage(String imageID)
    {
        super.trackFullScreenImage(imageID);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackFullScreenImage(imageID);
        }
    }

    @Override
    public void trackCurrentScreenEvent(String eventName, String currentScreen, ArrayList<String> passedParams)
    {
        // The explicit-screen form and the form without a screen name each forward to their own
        // overload. This class does not fill in the current screen.
        super.trackCurrentScreenEvent(eventName, currentScreen, passedParams);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackCurrentScreenEvent(eventName, currentScreen, passedParams);
        }
    }

    @Override
    public void trackCurrentScreenEvent(String eventName, ArrayList<String> passedParams)
    {
        super.trackCurrentScreenEvent(eventName, passedParams);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackCurrentScreenEvent(eventName, passedParams);
        }
    }

    @Override
    public void trackWishlistAdd(String productID)
    {
        // Add and remove take a product ID, while clear and share below take a wishlist ID.
        super.trackWishlistAdd(productID);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackWishlistAdd(productID);
        }
    }

    @Override
    public void trackWishlistClear(String wishlistID)
    {
        super.trackWishlistClear(wishlistID);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackWishlistClear(wishlistID);
        }
    }

    @Override
    public void trackWishlistShare(String wishlistID)
    {
        super.trackWishlistShare(wishlistID);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackWishlistShare(wishlistID);
        }
    }

    @Override
    public void trackWishlistRemove(String productID)
    {
        super.trackWishlistRemove(productID);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackWishlistRemove(productID);
        }
    }

    @Override
    public void trackViewWillAppear(ViewController controller)
    {
        // The view controller is forwarded as the same reference on appear and on disappear, so an
        // analytics can match the two calls.
        super.trackViewWillAppear(controller);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackViewWillAppear(controller);
        }
    }

    @Override
    public void trackViewWillDisappear(ViewController controller)
    {
        super.trackViewWillDisappear(controller);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackViewWillDisappear(controller);
        }
    }

    @Override
    public void trackCustomHTMLInteraction(String custom)
    {
        super.trackCustomHTMLInteraction(custom);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackCustomHTMLInteraction(custom);
        }
    }

    @Override
    public void trackTextResize(String textResize)
    {
        // The text-resize value is a string forwarded as given, not parsed into a number here.
        super.trackTextResize(textResize);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackTextResize(textResize);
        }
    }

    @Override
    public void trackExternalLinkOpened(String externalLink)
    {
        super.trackExternalLinkOpened(externalLink);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackExternalLinkOpened(externalLink);
        }
    }

    @Override
    public void trackOPDSFeedChecked(String opdsFeedUrl)
    {
        // Checked and error events each carry the feed URL string exactly as the caller passed it.
        super.trackOPDSFeedChecked(opdsFeedUrl);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackOPDSFeedChecked(opdsFeedUrl);
        }
    }

    @Override
    public void trackOPDSFeedError(String opsFeedUrl)
    {
        super.trackOPDSFeedError(opsFeedUrl);
        for (KGAnalytics analytics : analyticsList()) {
            analytics.trackOPDSFeedError(opsFeedUrl);
        }
    }
}

/*
 * Implements the analytics interface by passing each call to the KGAnalyticsContext superclass and
 * then writing a readable line to PPLog. Most methods first check isEnabled, so when disabled
 * nothing reaches the superclass or the log. trackFirstRun, trackDownloadError, the
 * user-data-capture methods and the view appear/disappear methods skip that check. Each method
 * calls super before logging, so screen details read from context() show the state the superclass
 * has just updated. Custom events are turned into text by parameterString, and screen context by
 * stringFromDictionary.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;

import java.util.ArrayList;

// Analytics that just write calls to the log

public class KGLogAnalytics extends KGAnalyticsContext implements KGAnalytics {
    /**
     * Starts true, so a new instance logs until setEnabled(false) is called. Guards read it
     * through isEnabled() rather than directly, so a subclass overriding isEnabled changes every
     * guarded method at once.
     */
    private boolean _enabled = true;


    /**
     * Logs a startup line, then returns whatever the superclass init returns, unchanged.
     */
    public Object init() {
        PPLog.Log("KGLogAnalytics: Log analytics running");
        return super.init();
    }

    @Override
    public void setAppName(String appName) {
        // When disabled, returns before super is called, so the superclass keeps its previous app
        // name as well as skipping the log.
        if (!isEnabled()) return;
        super.setAppName(appName);

        PPLog.Log("KGLogAnalytics: APP NAME: %s", appName);
    }

    @Override
    public void setCustomUserProperties(Dictionary props) {
        if (!isEnabled()) return;
        // A null argument is treated as an empty Dictionary, so the comparison and log below never
        // dereference null. Passing null after an empty set is therefore a no-op, because the maps
        // compare equal.
        if (props == null) {
            props = new Dictionary();
        }

        // If we're re-setting the same as previously set, no need to log it
        if (props.map().equals(customUserProperties().map())) { return; }

        // The superclass stores the new properties before the log line, so the duplicate check on
        // the next call compares against these values.
        super.setCustomUserProperties(props);

        // A newline is chosen when there is at least one entry, so the dictionary's text starts on
        // its own line; an empty dictionary gets a single space, keeping the line short.
        PPLog.Log("KGLogAnalytics: CUSTOM USER PROPERTIES:%s%s",
                (props.count() > 0) ? "\n" : " ", props);
    }

    @Override
    public void setCustomScreenProperties(Dictionary props) {
        if (!isEnabled()) return;
        // Same null-to-empty rule as the user properties, so a null set after an empty set is
        // skipped by the equality check below.
        if (props == null) {
            props = new Dictionary();
        }

        // If we're re-setting the same as previously set, no need to log it
        if (props.map().equals(customScreenProperties().map())) { return; }

        // Stored before logging so the next call's duplicate check sees these properties.
        super.setCustomScreenProperties(props);

        PPLog.Log("KGLogAnalytics: CUSTOM SCREEN PROPERTIES:%s%s",
                (props.count() > 0) ? "\n" : " ", props);
    }

    @Override
    public void trackSingleIssuePurchase(String productIdentifier, String currencyCode, double price, String transactionID, String store) {
        if (!isEnabled()) return;
        super.trackSingleIssuePurchase(productIdentifier, currencyCode, price, transactionID, store);

        // Price is logged as the raw double passed in, with no currency formatting; currencyCode
        // is logged as its own separate field.
        PPLog.Log("KGLogAnalytics: PURCHASE:\n%s\n PRICE:\n%s\n CURRENCY:\n%s\n TRANSACTION_ID:\n%s\n STORE:\n%s\n",
                productIdentifier, price, currencyCode, transactionID, store);
    }

    @Override
    public void trackSubscriptionPurchase(String productIdentifier, String currencyCode, double price, String transactionID, String store) {
        if (!isEnabled()) return;
        super.trackSubscriptionPurchase(productIdentifier, currencyCode, price, transactionID, store);

        // Uses the same format string as single-issue purchases, so the two kinds of purchase
        // produce identical log text and can't be told apart in the log.
        PPLog.Log("KGLogAnalytics: PURCHASE:\n%s\n PRICE:\n%s\n CURRENCY:\n%s\n TRANSACTION_ID:\n%s\n STORE:\n%s\n",
                productIdentifier, price, currencyCode, transactionID, store);
    }


    @Override
    public void setFeedName(String feedName) {
        if (!isEnabled()) return;
        super.setFeedName(feedName);
        // The feed name is logged under an OPDS label, which is the same wording used by the OPDS
        // feed events further down.
        PPLog.Log("KGLogAnalytics: EVENT: OPDS Name: %s", feedName);
    }



    public void setScreen(String screenName) {
        if (!isEnabled()) return;
        // Super updates the context first, and the details line below reads context() afterwards,
        // so it shows the new screen's values rather than the previous ones.
        super.setScreen(screenName);
        PPLog.Log("KGLogAnalytics: SCREEN: %s", screenName);
        // stringFromDictionary walks context() without a null check, so this relies on the
        // superclass always returning a Dictionary.
        PPLog.Log("KGLogAnalytics: SCREEN DETAILS: %s", stringFromDictionary(context()));
    }

    /**
     * Same flow as the name-only overload, but the document is handed to the superclass so it can
     * add document-based entries to the context.
     */
    public void setScreen(String screenName, Document doc) {
        if (!isEnabled()) return;
        super.setScreen(screenName, doc);
        PPLog.Log("KGLogAnalytics: SCREEN: %s", screenName);
        PPLog.Log("KGLogAnalytics: SCREEN DETAILS: %s", stringFromDictionary(context()));
    }

    /**
     * Same flow as the other setScreen overloads, with the scrapbook passed to the superclass.
     */
    public void setScreen(String screenName, Scrapbook scrapbook) {
        if (!isEnabled()) return;
        super.setScreen(screenName, scrapbook);
        PPLog.Log("KGLogAnalytics: SCREEN: %s", screenName);
        PPLog.Log("KGLogAnalytics: SCREEN DETAILS: %s", stringFromDictionary(context()));
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl) {
        if (!isEnabled()) return;
        // Delegates to the two-argument form with no document. The cast fixes which overload the
        // null argument selects. The callee repeats the enabled check, so the guard here only
        // avoids the extra call.
        setPageViewInPageControl(pageControl, (Document) null);
    }


    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl, Document doc) {
        if (!isEnabled()) return;
        // Super runs first so that screenNameForPage and context() below reflect this page. doc
        // may be null when called through the one-argument form.
        super.setPageViewInPageControl(pageControl, doc);

        PPLog.Log("KGLogAnalytics: SCREEN: %s", screenNameForPage(pageControl, doc));
        PPLog.Log("KGLogAnalytics: SCREEN DETAILS: %s", stringFromDictionary(context()));
    }


    //*************************************************
    // Track
    //*************************************************

    public void trackArchive(Document doc) {
        if (!isEnabled()) return;
        super.trackArchive(doc);

        // doc.name() is dereferenced, so every Document-taking track method here needs a non-null
        // doc. trackDownloadError is the only one that checks for null.
        PPLog.Log("KGLogAnalytics: EVENT: Archive: %s", doc.name());
    }

    public void trackDownloadAction(Document doc) {
        if (!isEnabled()) return;
        super.trackDownloadAction(doc);

        PPLog.Log("KGLogAnalytics: EVENT: Download Pressed: %s", doc.name());
    }

    public void trackUpdateAction(Document doc) {
        if (!isEnabled()) return;
        super.trackUpdateAction(doc);

        PPLog.Log("KGLogAnalytics: EVENT: Update Pressed: %s", doc.name());
    }

    public void trackDocumentOpen(Document doc) {
        if (!isEnabled()) return;
        super.trackDocumentOpen(doc);

        PPLog.Log("KGLogAnalytics: EVENT: Edition Opened: %s", doc.name());
    }

    public void trackPreviewAction(Document doc) {
        if (!isEnabled()) return;
        super.trackPreviewAction(doc);

        PPLog.Log("KGLogAnalytics: EVENT: Preview Pressed: %s", doc.name());
    }

    public void trackPreviewOpen(Document doc) {
        if (!isEnabled()) return;
        super.trackPreviewOpen(doc);

        PPLog.Log("KGLogAnalytics: EVENT: Preview Opened: %s", doc.name());
    }


    public void trackBuyAction(Document doc) {
        if (!isEnabled()) return;
        super.trackBuyAction(doc);

        PPLog.Log("KGLogAnalytics: EVENT: Buy Pressed: %s", doc.name());
    }

    public void trackRefreshAction(Document doc) {
        if (!isEnabled()) return;
        super.trackRefreshAction(doc);

        PPLog.Log("KGLogAnalytics: EVENT: Refresh Pressed: %s", doc.name());
    }

    public void trackSubscriptionAction() {
        if (!isEnabled()) return;
        super.trackSubscriptionAction();

        PPLog.Log("KGLogAnalytics: EVENT: Subscription Pressed");
    }

    public void trackSubscriptionChosen(String productIdentifier) {
        if (!isEnabled()) return;
        super.trackSubscriptionChosen(productIdentifier);

        PPLog.Log("KGLogAnalytics: EVENT: Subscription Chosen: %s", productIdentifier);
    }

    public void trackExternalLinkOpened(String link) {
        if (!isEnabled()) return;
        super.trackExternalLinkOpened(link);

        PPLog.Log("KGLogAnalytics: EVENT: External Link Opened: %s", link);
    }

    public void trackFullScreenImage(String imageID) {
        if (!isEnabled()) return;
        super.trackFullScreenImage(imageID);

        PPLog.Log("KGLogAnalytics: EVENT: Full Screen Image: %s", imageID);
    }

    public void trackTableOfContentsHidden(boolean didHide) {
        if (!isEnabled()) return;
        super.trackTableOfContentsHidden(didHide);

        // Maps the flag to the word logged: true gives HIDDEN and false gives SHOWN.
        PPLog.Log("KGLogAnalytics: EVENT: Table of Contents %s", didHide ? "HIDDEN" : "SHOWN");
    }

    public void trackTableOfContentsItemClicked() {
        if (!isEnabled()) return;
        super.trackTableOfContentsItemClicked();

        PPLog.Log("KGLogAnalytics: EVENT: Table Of Contents Item Clicked");
    }

    public void trackNavigatorHidden(boolean didHide) {
        if (!isEnabled()) return;
        super.trackNavigatorHidden(didHide);

        PPLog.Log("KGLogAnalytics: EVENT: Navigator %s", didHide ? "HIDDEN" : "SHOWN");
    }

    public void trackNavigatorItemClicked() {
        if (!isEnabled()) return;
        super.trackNavigatorItemClicked();

        PPLog.Log("KGLogAnalytics: EVENT: Navigator Item Clicked");
    }

    public void trackShareOpened() {
        if (!isEnabled()) return;
        super.trackShareOpened();

        PPLog.Log("KGLogAnalytics: EVENT: Shared Opened");
    }

    @Override
    public void trackAddToScrapbook(Scrapbook scrapbook) {
        if (!isEnabled()) return;
        super.trackAddToScrapbook(scrapbook);

        PPLog.Log("KGLogAnalytics: EVENT: Add to Scrapbook");
    }

    @Override
    public void trackRemoveFromScrapbook(Scrapbook scrapbook) {
        if (!isEnabled()) return;
        super.trackRemoveFromScrapbook(scrapbook);

        PPLog.Log("KGLogAnalytics: EVENT: Remove from Scrapbook");
    }

    public void trackCustomHTMLInteraction(String interaction) {
        if (!isEnabled()) return;
        super.trackCustomHTMLInteraction(interaction);

        PPLog.Log("KGLogAnalytics: EVENT: CustomHTMLInteraction - %s", interaction);
    }

    public void trackFilterClicked(String filterName) {
        if (!isEnabled()) return;
        super.trackFilterClicked(filterName);

        PPLog.Log("KGLogAnalytics: EVENT: Filter clicked - %s", filterName);
    }

    public void trackTextResize(String sizeButtonLabel) {
        if (!isEnabled()) return;
        super.trackTextResize(sizeButtonLabel);

        PPLog.Log("KGLogAnalytics: EVENT: Text Resize: %s", sizeButtonLabel);
    }

    @Override
    public void trackFirstRun() {
        // Neither checks isEnabled nor calls super. It logs even when disabled, and the superclass
        // never hears of a first run through this class.
        PPLog.Log("KGLogAnalytics: EVENT: trackFirstRun");
    }

    @Override
    public void trackLogin() {
        if (!isEnabled()) return;
        super.trackLogin();

        PPLog.Log("KGLogAnalytics: EVENT: Login");
    }

    @Override
    public void trackLoginFailedWithError(AuthError error) {
        if (!isEnabled()) return;
        super.trackLoginFailedWithError(error);

        PPLog.Log("KGLogAnalytics: EVENT: Login Failed");
    }

    @Override
    public void trackLogout() {
        if (!isEnabled()) return;
        super.trackLogout();

        PPLog.Log("KGLogAnalytics: EVENT: Logout");
    }

    @Override
    public void trackBackgroundPushReceived() {
        if (!isEnabled()) return;
        super.trackBackgroundPushReceived();

        PPLog.Log("KGLogAnalytics: EVENT: Background Push Received");
    }

    @Override
    public void trackBackgroundDownloadDeferred() {
        if (!isEnabled()) return;
        super.trackBackgroundDownloadDeferred();

        PPLog.Log("KGLogAnalytics: EVENT: Background Download Deferred");
    }

    @Override
    public void trackOPDSFeedChecked(String urlString) {
        if (!isEnabled()) return;
        super.trackOPDSFeedChecked(urlString);

        PPLog.Log("KGLogAnalytics: EVENT: OPDS Feed Checked: %s", urlString);
    }

    @Override
    public void trackOPDSFeedError(String urlString) {
        if (!isEnabled()) return;
        super.trackOPDSFeedError(urlString);

        PPLog.Log("KGLogAnalytics: EVENT: OPDS Feed Error: %s", urlString);
    }

    @Override
    public void trackOPDSFeedPushNoAction() {
        if (!isEnabled()) return;
        super.trackOPDSFeedPushNoAction();

        PPLog.Log("KGLogAnalytics: EVENT: OPDS Feed Push No Action");
    }

    @Override
    public void trackDownloadStart(Document doc) {
        if (!isEnabled()) return;
        super.trackDownloadStart(doc);

        PPLog.Log("KGLogAnalytics: EVENT: Download Start: %s", doc.name());
    }

    @Override
    public void trackDownloadEnd(Document doc) {
        if (!isEnabled()) return;
        super.trackDownloadEnd(doc);

        PPLog.Log("KGLogAnalytics: EVENT: Download End: %s", doc.name());
    }

    @Override
    public void trackDownloadFailed(Document doc) {
        if (!isEnabled()) return;
        super.trackDownloadFailed(doc);

        PPLog.Log("KGLogAnalytics: EVENT: Download Failed: %s", doc.name());
    }

    @Override
    public void trackDownloadCancelled(Document doc) {
        if (!isEnabled()) return;
        super.trackDownloadCancelled(doc);

        PPLog.Log("KGLogAnalytics: EVENT: Download Cancelled: %s", doc.name());
    }

    public void trackDownloadError(Document doc, String message) {
        // No enabled guard and no super call, so this only logs, even when disabled. A null doc
        // prints as "(null)" instead of throwing.
        PPLog.Log("KGLogAnalytics: EVENT: Download error: %s %s", (doc != null) ? doc.name() : "(null)", message);
    }


    @Override
    public void trackAutoDownloadStart(Document doc) {
        if (!isEnabled()) return;
        super.trackAutoDownloadStart(doc);

        PPLog.Log("KGLogAnalytics: EVENT: Background Download Start: %s", doc.name());
    }

    @Override
    public void trackAutoDownloadEnd(Document doc) {
        if (!isEnabled()) return;
        super.trackAutoDownloadEnd(doc);

        PPLog.Log("KGLogAnalytics: EVENT: Background Download End: %s", doc.name());
    }

    @Override
    public void trackAutoDownloadFailed(Document doc) {
        if (!isEnabled()) return;
        super.trackAutoDownloadFailed(doc);

        PPLog.Log("KGLogAnalytics: EVENT: Background Download Failed: %s", doc.name());
    }

    @Override
    public void trackShare(PagedDocControl pageControl, String activityType, boolean completed) {
        if (!isEnabled()) return;
        super.trackShare(pageControl, activityType, completed);

        // The completed flag is logged as YES or NO next to the activity type; pageControl goes
        // only to the superclass.
        PPLog.Log("KGLogAnalytics: EVENT: Share via: %s Succeeded: %s", activityType, completed ? "YES" : "NO");
    }

    @Override
    public void trackSearchOpened() {
        if (!isEnabled()) return;
        super.trackSearchOpened();

        PPLog.Log("KGLogAnalytics: EVENT: Search Opened");
    }

    @Override
    public void trackSearchPerformed(SearchControl control) {
        if (!isEnabled()) return;
        super.trackSearchPerformed(control);

        // Reads the term from the control, so control must be non-null.
        PPLog.Log("KGLogAnalytics: EVENT: Search Performed: %s", control.searchTerm());
    }

    @Override
    public void trackSoundPlayerOpened() {
        if (!isEnabled()) return;
        super.trackSoundPlayerOpened();

        PPLog.Log("KGLogAnalytics: EVENT: Sound Player Opened");
    }

    @Override
    public void trackSoundStarted(String title) {
        if (!isEnabled()) return;
        super.trackSoundStarted(title);

        PPLog.Log("KGLogAnalytics: EVENT: Sound Started - %s", title);
    }

    @Override
    public void trackSoundStopped(String title) {
        if (!isEnabled()) return;
        super.trackSoundStopped(title);

        PPLog.Log("KGLogAnalytics: EVENT: Sound Stopped - %s", title);
    }

    @Override
    public void trackPromoClicked(String promoIdentifier) {
        if (!isEnabled()) return;
        super.trackPromoClicked(promoIdentifier);

        PPLog.Log("KGLogAnalytics: EVENT: Promo Clicked - %s", promoIdentifier);
    }

    @Override
    public void trackProductShared(String productIdentifier) {
        if (!isEnabled()) return;
        super.trackProductShared(productIdentifier);

        PPLog.Log("KGLogAnalytics: EVENT: Product Shared - %s", productIdentifier);
    }

    @Override
    public void trackProductShopped(String productIdentifier) {
        if (!isEnabled()) return;
        super.trackProductShopped(productIdentifier);

        PPLog.Log("KGLogAnalytics: EVENT: Product Shopped - %s", productIdentifier);
    }

    @Override
    public void trackProductTapped(String productIdentifier) {
        if (!isEnabled()) return;
        super.trackProductTapped(productIdentifier);

        PPLog.Log("KGLogAnalytics: EVENT: Product Tapped - %s", productIdentifier);
    }

    @Override
    public void trackWishlistAdd(String productIdentifier) {
        if (!isEnabled()) return;
        super.trackWishlistAdd(productIdentifier);

        PPLog.Log("KGLogAnalytics: EVENT: Wishlist Add - %s", productIdentifier);
    }

    @Override
    public void trackWishlistRemove(String productIdentifier) {
        if (!isEnabled()) return;
        super.trackWishlistRemove(productIdentifier);

        PPLog.Log("KGLogAnalytics: EVENT: Wishlist Remove - %s", productIdentifier);
    }

    @Override
    public void trackWishlistClear(String wishlistID) {
        if (!isEnabled()) return;
        super.trackWishlistClear(wishlistID);

        PPLog.Log("KGLogAnalytics: EVENT: Wishlist Clear - %s", wishlistID);
    }

    @Override
    public void trackWishlistShare(String wishlistID) {
        if (!isEnabled()) return;
        super.trackWishlistShare(wishlistID);

        PPLog.Log("KGLogAnalytics: EVENT: Wishlist Share - %s", wishlistID);
    }

    @Override
    public void trackUserDataCapture() {
        // Calls super without the enabled check, so the superclass always receives
        // user-data-capture events, and they are logged even when disabled.
        super.trackUserDataCapture();
        PPLog.Log("KGLogAnalytics: EVENT: UserDataCapture");
    }

    @Override
    public void trackUserDataCaptureSkipped() {
        super.trackUserDataCaptureSkipped();
        PPLog.Log("KGLogAnalytics: EVENT: UserDataCaptureSkipped");
    }

    @Override
    public void trackUserDataCaptureFailedWithError(Exception e) {
        super.trackUserDataCaptureFailedWithError(e);

        // e.toString() is called directly, so the exception must be non-null.
        PPLog.Log("KGLogAnalytics: EVENT: UserDataCaptureFailed - %s", e.toString());
    }



    //*************************************************
    // Custom events
    //*************************************************


    public void trackCurrentScreenEvent(String objectId, String actionId, ArrayList<String> params) {
        if (!isEnabled()) return;
        super.trackCurrentScreenEvent(objectId, actionId, params);

        // Builds the line piece by piece because actionId and params are both optional. For
        // example, objectId "menu", actionId "open" and params ["a","b"] give "EVENT: menu - open
        // - a, b (custom)". Unlike the other lines, this one has no KGLogAnalytics prefix.
        StringBuilder eventString = new StringBuilder();
        eventString.append("EVENT: ");
        eventString.append(objectId);
        // A null actionId drops the action segment and its separator, so ("menu", null, null) logs
        // "EVENT: menu (custom)".
        if(actionId != null) {
            eventString.append(" - ").append(actionId);
        }
        if(params != null) {
            eventString.append(" - ").append(parameterString(params));
        }
        eventString.append(" (custom)");
        PPLog.Log(eventString.toString());
    }

    public void trackCurrentScreenEvent(String customAction, ArrayList<String> params) {
        if (!isEnabled()) return;
        super.trackCurrentScreenEvent(customAction, params);

        if(params != null) {
            // Uses the joined parameter list, so ("tap", ["x","y"]) logs "EVENT: tap - x, y
            // (custom)"; with null params the second branch omits the parameter segment.
            PPLog.Log("KGLogAnalytics: EVENT: %s - %s (custom)", customAction, parameterString(params));
        } else {
            PPLog.Log("KGLogAnalytics: EVENT: %s (custom)", customAction);
        }
    }

    public void trackBackgroundEvent(String customAction, ArrayList<String> params) {
        if (!isEnabled()) return;
        // The superclass gets the background event, and the next line dispatches
        // trackCurrentScreenEvent, which calls super.trackCurrentScreenEvent again. One background
        // event therefore reaches the superclass as two calls. It is logged only once, with the
        // same "(custom)" text as a foreground event.
        super.trackBackgroundEvent(customAction, params);
        trackCurrentScreenEvent(customAction, params);
    }


    //*************************************************
    // Misc
    //*************************************************


    public void setEnabled(boolean enabled) {
        // Takes effect on the next call of any guarded method. Unguarded methods such as
        // trackFirstRun and trackViewWillAppear are unaffected.
        _enabled = enabled;
    }
    public boolean isEnabled() {
        return _enabled;
    }


    public void trackApplicationWillEnterForeground() {
        if (!isEnabled()) return;
        super.trackApplicationWillEnterForeground();

        // Logs only after super has handled the transition, matching the order used by the rest of
        // the class.
        PPLog.Log("KGLogAnalytics: EVENT - trackApplicationWillEnterForeground");
    }

    public void trackApplicationDidEnterBackground() {
        if (!isEnabled()) return;
        super.trackApplicationDidEnterBackground();

        PPLog.Log("KGLogAnalytics: EVENT - trackApplicationDidEnterBackground");
    }

    private String parameterString(ArrayList<String> params) {
        // Joins the elements with ", ", so ["x","y","z"] gives "x, y, z". The result is null, not
        // "", when the list is null or has no elements.
        String parameterString = null;
        if(params != null && params.size() > 0) {
            parameterString = "";
            for(String param : params) {
                // The separator is added only when the text built so far is non-empty. An empty
                // first element therefore gets no separator before the next one: ["", "b"] gives
                // "b".
                if(!parameterString.equals("")) {
                    parameterString += ", ";
                }
                parameterString += param;
            }
        }
        return parameterString;
    }


    protected static String stringFromDictionary(Dictionary d) {
        // Each entry is written as a newline followed by "key:value", with the value looked up by
        // the key's toString. For example, a dictionary holding screen=Home gives "\nscreen:Home",
        // so each entry starts its own log line. An empty dictionary gives an empty string.
        StringBuilder b = new StringBuilder();

        for (Object k : d.allKeys()) {
            b.append("\n");
            b.append(k);
            b.append(":");
            // The lookup uses k.toString(), so this relies on the dictionary's keys being
            // retrievable by their string form.
            b.append((d.objectForKey(k.toString())));
        }

        return b.toString();
    }


    @Override
    public void trackViewWillAppear(ViewController controller) {
        // Forwards to super and logs with no enabled check, so view lifecycle lines appear even
        // when analytics are disabled.
        super.trackViewWillAppear(controller);
        // A null controller prints as "(null)"; otherwise the controller's own string form is
        // logged.
        PPLog.Log("KGLogAnalytics: VIEW: Will appear %s", (controller == null) ? "(null)" : controller);
    }

    @Override
    public void trackViewWillDisappear(ViewController controller) {
        // Same rules as the will-appear case: no enabled guard, super first, and a null controller
        // is printed as "(null)".
        super.trackViewWillDisappear(controller);
        PPLog.Log("KGLogAnalytics: VIEW: Will disappear %s", (controller == null) ? "(null)" : controller);
    }

}

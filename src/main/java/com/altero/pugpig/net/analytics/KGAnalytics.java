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
 * Contract for an analytics back end; callers report screens, purchases, downloads and other user
 * events through it without knowing the provider.
 */
public interface KGAnalytics {

    /**
     * Initialises from a configuration dictionary and returns the configured instance.
     */
    Object init(Dictionary configDict);
    /**
     * Initialises without configuration; implementations may do one-off work here, such as
     * migrating stored keys.
     */
    Object init();
    /**
     * Turns tracking on or off; isEnabled reports the current state.
     */
    void setEnabled(boolean val);
    void setFeedName(String feed);
    void setAppName(String name);
    void setVersion(String version);
    /**
     * Records whether the user currently has a subscription, so later events can be segmented by
     * it.
     */
    void setSubscriberState(boolean subscribed);
    /**
     * Attaches extra user properties supplied as a dictionary.
     */
    void setCustomUserProperties(Dictionary dict);
    boolean isEnabled();
    /**
     * Screen reporting comes as overloads: by URI only, or with the document or scrapbook being
     * viewed.
     */
    void setScreen(String uri);
    /**
     * Reports the page currently shown in the paged control.
     */
    void setPageViewInPageControl(PagedDocControl pageControl);
    void setScreen(String screen, Document document);
    void setPageViewInPageControl(PagedDocControl control, Document doc);
    void setScreen(String screen, Scrapbook scrapbook);
    void setPageViewInPageControl(PagedDocControl control, Scrapbook scrapbook);

    // Events
    void trackOPDSFeedPushNoAction();

    /**
     * Track that the application has been launched for the first time
     */
    void trackFirstRun();

    /**
     * Track that the application came from the background
     */
    void trackApplicationWillEnterForeground();

    /**
     * Track that the application was sent to the background
     */
    void trackApplicationDidEnterBackground();
 
    /**
     * Track that the user has viewed a document
     * @param doc the document that was viewed
     */
    void trackDocumentOpen(final Document doc);
 
    /**
     * Track that the user has viewed an archived document
     * @param doc the document that was viewed
     */
    void trackArchive(Document doc);
 
    /**
     * Track that the preview of a document was viewed
     * @param doc the document that was previewed
     */
    void trackPreviewOpen(Document doc);
 
    /**
     * Track that the user has performed an action on a document
     * @param doc the document for which the action was performed
     */
    void trackDownloadAction(Document doc);
    /**
     * Further per-document actions, named after the button or operation the user chose.
     */
    void trackRefreshAction(Document doc);
    void trackSubscriptionAction();
    void trackUserDataCapture();
    void trackPreviewAction(Document doc);
    void trackUpdateAction(Document doc);
    void trackBuyAction(Document doc);
 
    /**
     * Track that the sidebar was shown or hidden
     * @param shown whether the sidebar was shown in the UI
     */
    void trackNavigatorHidden(boolean shown);
 
    /**
     * Track that the user tapped an item in the sidebar
     */
    void trackNavigatorItemClicked();
 
    /**
     * Track that the table of contents was shown or hidden
     * @param shown whether the table of contents was shown in the UI
     */
    void trackTableOfContentsHidden(boolean shown);
 
    /**
     * Tracks that the user tapped an item in the table of contents
     */
    void trackTableOfContentsItemClicked();
 
    /**
     * Tracks that the user performed a search
     * @param searchBar the search bar that contained the searchText
     */
    void trackSearchPerformed(SearchControl searchBar);
 
    /**
     * Tracks that the user has opened the search interface
     */
    void trackSearchOpened();
 
    /**
     * Tracks that the user has opened the sound player
     */
    void trackSoundPlayerOpened();
 
    /**
     * Tracks that a piece of sound has started
     * @param fileName the sound that started
     */
    void trackSoundStarted(String fileName);

    /**
     * Tracks that a piece of sound has stopped
     * @param fileName the sound that stopped
     */
    void trackSoundStopped(String fileName);

    /**
     * Tracks that the user has opened the share sheet
     */
    void trackShareOpened();

    /**
     * Tracks that the user has tapped a product with given identifier
     * @param productId the identifier of the product
     */
    void trackProductTapped(String productId);
    /**
     * Product events take the product's identifier.
     */
    void trackProductShared(String productId);
    void trackProductShopped(String productId);
    void trackFilterClicked(String filter);

    /**
     * Tracks that the user has performed a share
     * @param controller the paged doc controller that contains the shareButton
     * @param shareButton the button that was pressed to perform the share
     * @param buttonMask a flag describing how the button was pressed
     */
    void trackShare(PagedDocControl controller, String shareButton, boolean buttonMask);
 
    /**
     * Tracks that the user has pressed a promotion
     * @param promoId the identifier of the promotion that was pressed
     */
    void trackPromoClicked(String promoId);
 
    /**
     * Tracks that a subscription has been purchased
     * @param productIdentifier the identifier of the subscription that was purchased
     * @param currencyCode the currency code of the currency that was used
     * @param price the price of the subscription
     * @param transactionID the identifier of the transaction for the subscription purchase
     * @param store the key of the store that sold it
     */
    void trackSubscriptionPurchase(String productIdentifier, String currencyCode, double price, String transactionID, String store);
 
    /**
     * Tracks that a single issue has been purchased
     * @param productIdentifier the identifier of the issue that was purchased
     * @param currencyCode the currency code of the currency that was used
     * @param price the price of the issue
     * @param transactionID the identifier of the transaction for the issue purchase
     * @param store the key of the store that sold it
     */
    void trackSingleIssuePurchase(String productIdentifier, String currencyCode, double price, String transactionID, String store);
 
    /**
     * Track that a subscription was chosen
     * @param subscriptionID the internal id of the subscription
     */
    void trackSubscriptionChosen(String subscriptionID);

    /**
     * Track that logging in started
     */
    void trackLogin();
 
    /**
     * Track that logging in failed
     * @param error reason for login fails
     */
    void trackLoginFailedWithError(AuthError error);
 
    /**
     * Track that logging out has happened
     */
    void trackLogout();
 
    /**
     * Track that capturing user information failed
     * @param error reason why the capturing of user data failed
     */
    void trackUserDataCaptureFailedWithError(Exception error);
 
    /**
     * Track that capturing user information has been skipped
     */
    void trackUserDataCaptureSkipped();
    
    /**
     * Automatic downloads are reported separately from user-started downloads, each with start,
     * end and failure events.
     */
    void trackAutoDownloadStart(Document doc);
    void trackAutoDownloadEnd(Document doc);
    void trackAutoDownloadFailed(Document doc);
    void trackDownloadStart(Document doc);
    void trackDownloadEnd(Document doc);
    void trackDownloadFailed(Document doc);
    void trackDownloadCancelled(Document doc);
    /**
     * Carries an error description in addition to the document.
     */
    void trackDownloadError(Document doc, String error);
    void trackBackgroundDownloadDeferred();
    /**
     * Generic event raised while the app is in the background, with optional document context and
     * extra parameters.
     */
    void trackBackgroundEvent(String eventName, Document doc, ArrayList<String> passedParams);
    void trackBackgroundEvent(String eventName, ArrayList<String> passedParams);
    void trackBackgroundPushReceived();

    // Scrapbook events
    void trackAddToScrapbook(Scrapbook scrapbook);
    /**
     * Counterpart to the add event for the same scrapbook.
     */
    void trackRemoveFromScrapbook(Scrapbook scrapbook);

    /**
     * Identifies the image shown full screen.
     */
    void trackFullScreenImage(String imageID);

    // general, when no pre-defined event is available
    void trackCurrentScreenEvent(String eventName, String currentScreen, ArrayList<String> passedParams);
    /**
     * Overload without an explicit screen name.
     */
    void trackCurrentScreenEvent(String eventName, ArrayList<String> passedParams);

    // Wishlist
    void trackWishlistAdd(String productID);
    /**
     * Clear and share take a wishlist identifier, while add and remove take a product identifier.
     */
    void trackWishlistClear(String wishlistID);
    void trackWishlistShare(String wishlistID);
    void trackWishlistRemove(String productID);

    /**
     * Paired calls mark when a view controller's view appears and disappears.
     */
    void trackViewWillAppear(ViewController controller);
    void trackViewWillDisappear(ViewController controller);

    // HTML
    void trackCustomHTMLInteraction(String custom);
    /**
     * Records the text size the user chose in HTML content.
     */
    void trackTextResize(String textResize);
    void trackExternalLinkOpened(String externalLink);

    // Integrity Checks
    void trackOPDSFeedChecked(String opdsFeedUrl);
    /**
     * Reports a feed that failed its integrity check; the paired call above reports one that was
     * checked.
     */
    void trackOPDSFeedError(String opsFeedUrl);
}

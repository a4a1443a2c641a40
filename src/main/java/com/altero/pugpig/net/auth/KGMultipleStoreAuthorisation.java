/*
 * Picks one of up to three store authorisations (Amazon, Google, test store) to buy from and
 * forwards purchase, key and price requests to it, while ownership checks ask every configured
 * store. The add methods build the per-store authorisations. findStoreToBuyFrom then decides and
 * caches the answer in a static field shared by all instances, so stores added after the first
 * successful decision do not change later lookups. A failed decision is not cached and is retried
 * on the next call.
 */
package com.altero.pugpig.net.auth;

import com.amazon.device.iap.model.PurchaseResponse;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.net.auth.google.Purchase;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.PPLog;

//
// On the paywall we automatically try and sniff out what store we can purchase from, so if Amazon isn't available (but Google is) we buy via Google
//
public class KGMultipleStoreAuthorisation implements Authorisation {

    /**
     * UNDEFINED means either that no store has been chosen yet or that none could be found.
     */
    enum Store {
        UNDEFINED,
        AMAZON_STORE,
        GOOGLE_STORE,
        TEST_STORE
    }

    /**
     * Because this is static, the choice made through one instance holds for every instance. Only
     * setStoreToBuyFrom writes it.
     */
    static Store storeToBuyFrom = Store.UNDEFINED;

    protected Authorisation amazonAuthorisation = null;
    protected Authorisation googleAuthorisation = null;
    protected Authorisation testStoreAuthorisation = null;

    public KGMultipleStoreAuthorisation() {
    }

    public void addGoogle(String authEndpoint, String skuPrefix) {
        // The public key is set statically before the instance is built.
        GoogleAuthorisation.setPublicKey(PPConfig.sharedConfig().googlePlayPublicKey());
        try {
            // Any construction failure is swallowed and leaves the field null, which the other
            // methods treat as that store being absent.
            googleAuthorisation = new GoogleAuthorisation(authEndpoint, skuPrefix, DeviceIdentity.deviceIdentity());
        } catch (Exception e) {}
    }

    public void addAmazon(String authEndpoint, String skuPrefix) {
        try {
            // As with Google, a failure here leaves amazonAuthorisation null.
            amazonAuthorisation = new AmazonAuthorisation(authEndpoint, skuPrefix, DeviceIdentity.deviceIdentity());
        } catch (Exception e) {}
    }

    public void addTestStore(String authEndpoint, String skuPrefix) {
        // This is not wrapped in a try. The TestStoreAuthorisation constructor throws a
        // RuntimeException outside development mode, and that exception reaches the caller.
        testStoreAuthorisation = new TestStoreAuthorisation(skuPrefix);
    }

    /**
     * Checks all configured stores, not just the chosen one, so an item bought through any of them
     * counts. Errors from the Amazon and Google checks count as not purchased; the test store
     * check has no guard.
     */
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        try {
            if (amazonAuthorisation!=null &&
                    amazonAuthorisation.hasPurchasedProductIdentifier(productIdentifier)) {
                return true;
            }
        }
        catch (Exception e) {
        }

        try {
            if (googleAuthorisation!=null &&
                    googleAuthorisation.hasPurchasedProductIdentifier(productIdentifier)) {
                return true;
            }
        }
        catch (Exception e) {
        }

        if (testStoreAuthorisation!=null &&
                testStoreAuthorisation.hasPurchasedProductIdentifier(productIdentifier)) {
            return true;
        }

        return false;
    }

    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completion) {
        // With no store found, the completion runs at once with AuthError(-1) and no credentials.
        switch (findStoreToBuyFrom()) {
            case AMAZON_STORE:
                PPLog.Log("KGMultipleStoreAuthorisation Amazon item requestCredentialsForProductIdentifier %s (store: %s)", productIdentifier, storeToBuyFrom);
                amazonAuthorisation.requestCredentialsForProductIdentifier(productIdentifier, completion);
                break;
            case GOOGLE_STORE:
                PPLog.Log("KGMultipleStoreAuthorisation Google item requestCredentialsForProductIdentifier %s (store: %s)", productIdentifier, storeToBuyFrom);
                googleAuthorisation.requestCredentialsForProductIdentifier(productIdentifier, completion);
                break;
            case TEST_STORE:
                PPLog.Log("KGMultipleStoreAuthorisation TestStore item requestCredentialsForProductIdentifier %s (store: %s)", productIdentifier, storeToBuyFrom);
                testStoreAuthorisation.requestCredentialsForProductIdentifier(productIdentifier, completion);
                break;
            default :
                completion.run(productIdentifier, null, null, null, new AuthError(-1));
                break;
        }
    }

    /**
     * Returns null when no store is chosen or when the chosen store's authorisation is missing.
     */
    public String key() {
        switch (findStoreToBuyFrom()) {
            case AMAZON_STORE:
                if (amazonAuthorisation!=null) {
                    return amazonAuthorisation.key();
                }
                break;
            case GOOGLE_STORE:
                if (googleAuthorisation!=null) {
                    return googleAuthorisation.key();
                }
                break;
            case TEST_STORE:
                if (testStoreAuthorisation!=null) {
                    return testStoreAuthorisation.key();
                }
                break;
            default:
                break;
        }
        return null;
    }

    private Store setStoreToBuyFrom(Store store) {
    	storeToBuyFrom = store;
    	return store;
    }
    
    Store findStoreToBuyFrom() {
        // Once a store is cached, none of the checks below run again.
        if (storeToBuyFrom != Store.UNDEFINED) {
            return storeToBuyFrom;
        }

        // The test store wins over the real stores, but only in development mode.
        if (testStoreAuthorisation != null && PPConfig.isDevelopmentMode()) {
            PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : TestStoreAuthorisation active");
            return setStoreToBuyFrom(Store.TEST_STORE);
        }

        PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : checking for package installer reference");
        try {
            // The installer package name is checked first. A match is used only when the matching
            // authorisation exists; otherwise, or on any error, the availability checks below
            // decide.
            String pkg = Application.context().getPackageManager().getInstallerPackageName(Application.context().getPackageName());
            if ("com.android.vending".equals(pkg) && googleAuthorisation != null) {
                PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation store is available (via package)");
                return setStoreToBuyFrom(Store.GOOGLE_STORE);
            }
            else if ("com.amazon.venezia".equals(pkg) && amazonAuthorisation != null) {
                PPLog.Log("KGMultipleStoreAuthorisation : AmazonAuthorisation store is available (via package)");
                return setStoreToBuyFrom(Store.AMAZON_STORE);
            }
        } catch(Exception ex) {
            // Do nothing
        }

        // This is tri-state: null if Amazon was not asked or its check failed, otherwise TRUE or
        // FALSE as reported by the store. A FALSE value is kept for the fallback further down.
        Boolean amazonStoreIsAvailable = null;
        if (amazonAuthorisation != null) {
            try {
                if (amazonAuthorisation instanceof AmazonAuthorisation) {
                    amazonStoreIsAvailable = ((AmazonAuthorisation) amazonAuthorisation).storeIsAvailable();
                }
                // Both instanceof tests run, so if both match, the second result is the one used.
                if (amazonAuthorisation instanceof AmazonSubscriptionAuthorisation) {
                    amazonStoreIsAvailable = ((AmazonSubscriptionAuthorisation) amazonAuthorisation).storeIsAvailable();
                }
                if (Boolean.TRUE.equals(amazonStoreIsAvailable)) {
                    PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : AmazonAuthorisation store is available");
                    return setStoreToBuyFrom(Store.AMAZON_STORE);
                }
            } catch(Exception ex) {}
        }
        if (googleAuthorisation!=null && Boolean.TRUE.equals(((GoogleAuthorisation)googleAuthorisation).storeIsAvailable())) {
            PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation store is available");
            return setStoreToBuyFrom(Store.GOOGLE_STORE);
        }
        // This is reached when Google is absent or not available. An Amazon store that explicitly
        // answered FALSE is still chosen: for example, if Amazon reports FALSE and Google does not
        // report TRUE, the result is AMAZON_STORE.
        if (amazonAuthorisation!=null && Boolean.FALSE.equals(amazonStoreIsAvailable)) {
            PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : AmazonAuthorisation (sandbox mode)");
            return setStoreToBuyFrom(Store.AMAZON_STORE);
        }
        // Last resort, in development mode only: Google is picked without its availability being
        // confirmed.
        if (googleAuthorisation!=null && PPConfig.isDevelopmentMode()) {
            PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation (sandbox mode)");
            return setStoreToBuyFrom(Store.GOOGLE_STORE);
        }

        PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : no store found");
        // This result is not cached, so the whole search runs again on the next call.
        return Store.UNDEFINED;
    }

    public String price(String sku) {
        switch (findStoreToBuyFrom()) {
            case AMAZON_STORE:
                // Each branch casts to the concrete class, so the stored authorisation must be of
                // that class for its store.
                return (amazonAuthorisation == null) ? null : ((AmazonAuthorisation) amazonAuthorisation).price(sku);

            case GOOGLE_STORE:
                return (googleAuthorisation == null) ? null : ((GoogleAuthorisation) googleAuthorisation).price(sku);

            case TEST_STORE:
                return (testStoreAuthorisation == null) ? null : ((TestStoreAuthorisation) testStoreAuthorisation).price(sku);
        }
        return null;
    }

    public double getPriceValue(String sku) {
        // Only Google and the test store report a numeric price; Amazon and the no-store case give
        // 0.
        switch (findStoreToBuyFrom()) {
            case GOOGLE_STORE:
                return (googleAuthorisation == null) ? 0 : ((GoogleAuthorisation) googleAuthorisation).priceValue(sku);

            case TEST_STORE:
                return (testStoreAuthorisation == null) ? 0 : ((TestStoreAuthorisation) testStoreAuthorisation).priceValue(sku);
        }
        return 0;
    }

    public String getPriceCurrency(String sku) {
        switch (findStoreToBuyFrom()) {
            case AMAZON_STORE:
                // For Amazon, a fixed value is returned without asking its authorisation.
                return "";

            case GOOGLE_STORE:
                return (googleAuthorisation == null) ? null : ((GoogleAuthorisation) googleAuthorisation).priceCurrency(sku);

            case TEST_STORE:
                return (testStoreAuthorisation == null) ? null : ((TestStoreAuthorisation) testStoreAuthorisation).priceCurrency(sku);
        }
        return null;
    }

    /**
     * Amazon purchases give the receipt id and Google purchases give the order id. Any other
     * object, including null, gives null.
     */
    public String getTransactionId(Object purchaseData) {
        if (purchaseData instanceof PurchaseResponse) {
            return ((PurchaseResponse) purchaseData).getReceipt().getReceiptId();
        }
        if (purchaseData instanceof Purchase) {
            return ((Purchase) purchaseData).getOrderId();
        }

        return null;
    }
}

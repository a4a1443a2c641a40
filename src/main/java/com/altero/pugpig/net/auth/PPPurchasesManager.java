package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The purchase and sign-in providers of the settings' "Auth Providers": a provider with a "Store"
 * ("teststore", "google", "amazon", several joined by commas) sells the products whose
 * identifiers start with its "SKU Prefix" (the prefix itself is its subscription); any other is a
 * sign-in provider. An edition's product identifier is the prefix followed by its uuid.
 */
public class PPPurchasesManager
{
    /**
     * The single instance, created on first use by sharedManager().
     */
    private static PPPurchasesManager sharedManager;

    public final ArrayList<PPPugpigAuthorisation> pugpigAuths = new ArrayList<>();
    /**
     * Parallel to storeProviders: the store at index i was built from the provider at index i, and
     * setup adds to both together.
     */
    private final ArrayList<KGMultipleStoreAuthorisation> stores = new ArrayList<>();
    private final ArrayList<Dictionary> storeProviders = new ArrayList<>();
    private boolean isSetUp = false;

    public static PPPurchasesManager sharedManager()
    {
        if (sharedManager == null) {
            sharedManager = new PPPurchasesManager();
        }
        return sharedManager;
    }

    public static PPPugpigAuthorisation initPugpigAuthorisation(Dictionary providerConfig)
    {
        return new PPPugpigAuthorisation(providerConfig);
    }

    /** Builds the providers from the settings; the test store exists only in development mode. */
    @SuppressWarnings("unchecked")
    public void setup()
    {
        // Emptied first so that setup can run again without adding every provider twice.
        pugpigAuths.clear();
        stores.clear();
        storeProviders.clear();
        TestStoreAuthorisation.enableIfInConfigAndDebugMode();
        // A copy, so adding the test store leaves the settings' own list unchanged; the casts only
        // relabel the element type.
        ArrayList<Dictionary> providers = new ArrayList<>((ArrayList<Dictionary>) (ArrayList<?>) PPConfig.sharedConfig().authProviders());
        if (PPConfig.isDevelopmentMode()) {
            TestStoreAuthorisation.addTestStoreToProviders(providers);
        }
        for (Dictionary provider : providers) {
            // The key is looked up case-insensitively. A provider without a "Store" is a sign-in
            // provider.
            String storeNames = (String) provider.objectForCaseInsensitiveStringKey("Store");
            if (storeNames == null) {
                pugpigAuths.add(initPugpigAuthorisation(provider));
                continue;
            }
            KGMultipleStoreAuthorisation store = new KGMultipleStoreAuthorisation();
            String endpoint = (String) provider.objectForKey("Endpoint");
            boolean added = false;
            // "Google, Amazon" gives ["google", "amazon"]. Unknown names are skipped, and so is
            // "teststore" outside development mode.
            for (String storeName : storeNames.toLowerCase(Locale.ROOT).split("\\s*,\\s*")) {
                if (storeName.equals("google")) {
                    store.addGoogle(endpoint, skuPrefix(provider));
                } else if (storeName.equals("amazon")) {
                    store.addAmazon(endpoint, skuPrefix(provider));
                } else if (storeName.equals("teststore") && PPConfig.isDevelopmentMode()) {
                    store.addTestStore(endpoint, skuPrefix(provider));
                } else {
                    continue;
                }
                added = true;
            }
            // A provider whose store names were all skipped becomes neither a store nor a sign-in
            // provider.
            if (added) {
                stores.add(store);
                storeProviders.add(provider);
            }
        }
        isSetUp = true;
    }

    /** The feed brings no providers of its own: those of the settings are built once. */
    public void setupWithFeed(OPDSFeed feed)
    {
        if (!isSetUp) {
            setup();
        }
    }

    private static String skuPrefix(Dictionary provider)
    {
        Object prefix = provider.objectForKey("SKU Prefix");
        // With no prefix the subscription product is "" and an edition's product identifier is
        // just its uuid.
        return (prefix != null) ? (String) prefix : "";
    }

    /** The "userid:password" of the first signed-in provider, for the active endpoint's host; or null. */
    public String globalAuthCredentials()
    {
        // The order of the providers in the settings decides whose credentials are used.
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            if (auth.credentials() != null) {
                return auth.credentials();
            }
        }
        return null;
    }

    /** Signs out of every provider and forgets the providers and the chosen store. */
    public void resetAuthorisationProviders()
    {
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            auth.signOut();
        }
        pugpigAuths.clear();
        stores.clear();
        storeProviders.clear();
        // This is static, so it is reset here as well as the lists.
        KGMultipleStoreAuthorisation.storeToBuyFrom = KGMultipleStoreAuthorisation.Store.UNDEFINED;
        isSetUp = false;
    }

    private boolean isSubscribed()
    {
        for (int i = 0; i < stores.size(); i++) {
            if (stores.get(i).hasPurchasedProductIdentifier(skuPrefix(storeProviders.get(i)))) {
                return true;
            }
        }
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            // Sign-in providers ignore the identifier; a signed-in subscriber has every product.
            if (auth.hasPurchasedProductIdentifier(null)) {
                return true;
            }
        }
        return false;
    }

    /** The user's sign-in state per provider and whether a subscription is active, for analytics. */
    public Dictionary userInfo()
    {
        Dictionary info = new Dictionary();
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            // Keyed by the provider's name, so two providers with the same name share one entry; a
            // null name becomes "null".
            info.setObject(auth.hasLoggedIn() ? "Signed In" : "Signed Out", String.valueOf(auth.name()));
        }
        info.setObject(isSubscribed() ? "Yes" : "No", "Subscriber");
        return info;
    }

    /** Whether the edition was bought, or a subscription that covers it is active. */
    public boolean isAuthorised(Document document)
    {
        for (int i = 0; i < stores.size(); i++) {
            // Prefix "com.example.edition." and uuid "abc" give "com.example.edition.abc".
            if (stores.get(i).hasPurchasedProductIdentifier(skuPrefix(storeProviders.get(i)) + document.uuid())) {
                return true;
            }
        }
        return isSubscribed();
    }

    /**
     * Gets the edition's credentials: from a signed-in provider, else by buying it from the first
     * store, else after signing in to the first sign-in provider.
     */
    public void requestCredentialsForDocument(Document document, final AuthCompletionHandler completion)
    {
        final String uuid = document.uuid();
        // A signed-in provider is preferred over buying, even when stores exist.
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            if (auth.hasLoggedIn()) {
                auth.requestCredentialsForProductIdentifier(uuid, completion);
                return;
            }
        }
        if (!stores.isEmpty()) {
            // Only the first store sells single editions.
            stores.get(0).requestCredentialsForProductIdentifier(skuPrefix(storeProviders.get(0)) + uuid, completion);
        } else if (!pugpigAuths.isEmpty()) {
            final PPPugpigAuthorisation auth = pugpigAuths.get(0);
            auth.showSignIn(new PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler() {
                @Override
                public void run(AuthError error)
                {
                    if (error != null) {
                        completion.run(uuid, null, null, null, error);
                    } else {
                        auth.requestCredentialsForProductIdentifier(uuid, completion);
                    }
                }
            });
        } else {
            // No store and no sign-in provider: the completion still runs, with error -1.
            completion.run(uuid, null, null, null, new AuthError(-1));
        }
    }

    /** Downloads an edition that needs authorisation once it is bought or has credentials (from PPDocumentUtils.purchaseDocument). */
    public void purchaseDocument(final Document document)
    {
        // The edition is already bought or covered by a subscription, so no credentials are asked
        // for.
        if (isAuthorised(document)) {
            PPDocumentUtils.downloadDocument(document);
            return;
        }
        requestCredentialsForDocument(document, new AuthCompletionHandler() {
            @Override
            public void run(String productIdentifier, String userid, String password, Dictionary loginCookie, AuthError error)
            {
                if (error != null) {
                    AuthHelper.displayAuthError(error);
                    return;
                }
                // A store purchase brings no userid, so the document is downloaded without
                // credentials.
                if ((userid != null) && (password != null)) {
                    document.authorise(userid + ":" + password);
                }
                PPDocumentUtils.downloadDocument(document);
            }
        });
    }

    /** Offers the stores' subscriptions, then buys the chosen one from its store. */
    public void buySubscription()
    {
        Activity activity = Application.topActivity();
        // The dialog needs an activity, and there must be something to sell.
        if ((activity == null) || stores.isEmpty()) {
            AuthHelper.displayAuthError(new AuthError(-1));
            return;
        }
        KGAnalyticsManager.sharedInstance().trackSubscriptionAction();
        // Labels follow the order of stores, so the chosen index also picks the matching provider.
        String[] labels = new String[stores.size()];
        for (int i = 0; i < labels.length; i++) {
            String price = stores.get(i).price(skuPrefix(storeProviders.get(i)));
            labels[i] = storeProviders.get(i).objectForKey("Name") + ((price != null) ? " (" + price + ")" : "");
        }
        new AlertDialog.Builder(activity).setTitle("Subscribe")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        buySubscriptionAt(which);
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    private void buySubscriptionAt(int index)
    {
        final KGMultipleStoreAuthorisation store = stores.get(index);
        String productIdentifier = skuPrefix(storeProviders.get(index));
        KGAnalyticsManager.sharedInstance().trackSubscriptionChosen(productIdentifier);
        store.requestCredentialsForProductIdentifier(productIdentifier, new AuthCompletionHandler() {
            @Override
            public void run(String productIdentifier, String userid, String password, Dictionary loginCookie, AuthError error)
            {
                if (error != null) {
                    AuthHelper.displayAuthError(error);
                } else {
                    // This productIdentifier is the one the store reported, not the one outside.
                    KGAnalyticsManager.sharedInstance().trackSubscriptionPurchase(productIdentifier,
                            store.getPriceCurrency(productIdentifier), store.getPriceValue(productIdentifier), null, store.key());
                }
            }
        });
    }
}

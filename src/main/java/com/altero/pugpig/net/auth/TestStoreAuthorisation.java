/*
 * Provides a fake store for development builds: purchases are confirmed through dialogs and
 * recorded in an in-memory list, with no real payment. enableIfInConfigAndDebugMode should run
 * first. It finds the test-store entry among the configured auth providers and, if that entry
 * names one, a proxy provider whose login and credentials are handed to the caller on purchase.
 * Without a proxy, purchases complete with no credentials. The entry it finds is also what
 * addTestStoreToProviders inserts into provider lists.
 */
package com.altero.pugpig.net.auth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;

import java.util.ArrayList;

public class TestStoreAuthorisation implements Authorisation
{
    /**
     * Makes the body of enableIfInConfigAndDebugMode run at most once.
     */
    static private boolean initialised = false;
    /**
     * Holds the test-store provider entry from config. It stays null until found, and while null,
     * addTestStoreToProviders does nothing.
     */
    static private Dictionary providerConfig = null;

    protected String skuPrefix = "";
    /**
     * Static and shared by all instances. When null, purchases skip the proxy login and complete
     * without credentials.
     */
    static private PPPugpigAuthorisation proxyAuthorisation;
    /**
     * Held only in memory by this class. A product bought twice appears twice, which contains
     * still handles.
     */
    protected ArrayList<String> purchased = new ArrayList<String> ();

    public TestStoreAuthorisation(final String skuPrefix) {

        // Building one outside development mode throws, so this class cannot be instantiated in
        // release configurations.
        if (!PPConfig.isDevelopmentMode())
            throw new RuntimeException ("TestStore authorisation only works when 'Enable Development Mode' is true.");

        this.skuPrefix = skuPrefix;
    }

    static public void enableIfInConfigAndDebugMode() {

        if (initialised)
            return;

        // The flag is set before the development-mode check, so a call made while not in
        // development mode also turns later calls into no-ops.
        initialised = true;

        if (!PPConfig.isDevelopmentMode())
        {
            return;
        }

        int i = 0;
        // This loop has no break, so if several entries have Store equal to teststore (compared
        // ignoring case), the last one wins.
        for (i=0;i<PPConfig.sharedConfig().authProviders().size();i++)
        {
            Dictionary dict = (Dictionary) PPConfig.sharedConfig().authProviders().get(i);
            String type = (String)dict.objectForKey("Store");
            if (type!=null && type.equalsIgnoreCase("teststore"))
            {
                providerConfig = dict;
            }
        }

        if (providerConfig==null)
            return;

        Toast.makeText(Application.context(), "Warning! The test store is being used. It is for testing only. Do not release this version of the app.", Toast.LENGTH_LONG).show();

        // An absent or empty name leaves proxyAuthorisation null, so purchases run without a
        // proxy.
        final String proxyAuthProviderName = (String) providerConfig.objectForKey("Proxy Auth Provider Name");

        if (proxyAuthProviderName==null || proxyAuthProviderName.isEmpty())
            return;

        for (i=0;i<PPConfig.sharedConfig().authProviders().size();i++)
        {
            Dictionary dict = (Dictionary) PPConfig.sharedConfig().authProviders().get(i);
            final String thisProviderName = (String)dict.objectForKey("Name");
            // Names are compared ignoring case and, unlike the loop above, the first match is
            // kept.
            if (proxyAuthProviderName.equalsIgnoreCase(thisProviderName))
            {
                proxyAuthorisation = PPPurchasesManager.initPugpigAuthorisation(dict);
                break; // just want the first matching provider name in the auth-providers list
            }
        }

        if (proxyAuthorisation==null)
        {
            PPLog.Log ("TestStore: In order to proxy credential requests, the config requires a 'Proxy Auth Provider Name' and an auth provider with this name. It can work without a proxy if the OPDS server doesn't check for credentials.");
        }
    }

    public boolean hasPurchasedProductIdentifier(final String productIdentifier) {
        return purchased.contains(productIdentifier);
    }

    public void requestCredentialsForProductIdentifier(final String productIdentifier, final AuthCompletionHandler completion) {

        // Product ids must begin with skuPrefix. With prefix "sub", the id "sub.issue1" passes,
        // while "other.issue1" completes with AuthError(-1).
        if (productIdentifier.startsWith(skuPrefix) == false)
        {
            completion.run(productIdentifier, null, null, null, new AuthError (-1));
        }
        else
        {
            // A login is needed only when a proxy exists and has not yet logged in.
            if (proxyAuthorisation==null || proxyAuthorisation.hasLoggedIn())
            {
                buyItem(productIdentifier, completion);
            }
            else
            {
                logIntoProxyThenBuyItem(productIdentifier, completion);
            }
        }
    }

    private void logIntoProxyThenBuyItem(final String productIdentifier, final AuthCompletionHandler completion)
    {
        // The form is inflated from the top activity, while the dialog is built from the top view
        // controller's context.
        final ViewGroup containerView = (ViewGroup) Application.topActivity().getLayoutInflater().inflate(R.layout.teststore_login, null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Application.topViewController().getContext())
                .setTitle("Test Store: Proxy Login")
                .setMessage("Authenticate with the proxy auth provider (playing the role of 'credit card company')")
                .setCancelable(true)
                .setView (containerView)
                .setPositiveButton("Log In", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        String userID = ((TextView)containerView.findViewById(R.id.userID)).getText().toString();
                        String password = ((TextView)containerView.findViewById(R.id.password)).getText().toString();

                        Dictionary subscriber = new Dictionary();

                        // Each field goes into the subscriber data only when the proxy defines a
                        // parameter name for it.
                        if (proxyAuthorisation.userIDParameter !=null)
                            subscriber.setObject(userID, proxyAuthorisation.userIDParameter);

                        if (proxyAuthorisation.passwordParameter !=null)
                            subscriber.setObject(password, proxyAuthorisation.passwordParameter);

                        proxyAuthorisation.loginWithSubscriberData(subscriber, new PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler() {
                            @Override
                            public void run(AuthError error) {

                                // There are three outcomes. A login error is passed through. A
                                // login that reports no error but leaves the proxy logged out
                                // becomes AuthError(-7). Only a real login goes on to the purchase
                                // dialog.
                                if (error != null) {

                                    completion.run(productIdentifier, null, null, null, error);
                                }
                                else if (!proxyAuthorisation.hasLoggedIn()) {

                                    completion.run(productIdentifier, null, null, null, new AuthError (-7));
                                }
                                else {

                                    buyItem(productIdentifier, completion);
                                }
                            }
                        });


                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    // Pressing Cancel reports AuthError(-3) through the same completion.
                    public void onClick(DialogInterface dialog, int which) {

                        // cancelled
                        completion.run(productIdentifier, null, null, null, new AuthError (-3));
                    }
                });

        AlertDialog dialog = alertDialog.create();

        dialog.show();
    }

    private void buyItem(final String productIdentifier, final AuthCompletionHandler completion)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Application.topViewController().getContext())
                .setTitle("Test Store")
                .setMessage("Do you want to buy this item?")
                .setCancelable(true)
                .setPositiveButton("Buy", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.dismiss();
                        if (proxyAuthorisation == null) {
                            // no proxy configured: complete the purchase without credentials
                            purchased.add(productIdentifier);
                            // The item is recorded before the completion runs, so a
                            // hasPurchasedProductIdentifier call made inside the completion
                            // already returns true. The change notification follows.
                            completion.run(productIdentifier, null, null, null, null);
                            NotificationCenter.postNotification("KGAuthChangeNotification", TestStoreAuthorisation.this);
                            return;
                        }
                        proxyAuthorisation.requestCredentialsForProductIdentifier(productIdentifier, new AuthCompletionHandler() {
                            @Override
                            public void run(String productIdentifier, String userid, String password, Dictionary loginCookie, AuthError error) {

                                // A proxy credential error is passed on, and nothing is recorded.
                                if (error != null) {
                                    completion.run(productIdentifier, null, null, null, error);
                                }
                                else {

                                    // Only a successful proxy credential request records the
                                    // purchase. The proxy's user id, password and cookie go to the
                                    // caller unchanged.
                                    purchased.add(productIdentifier);
                                    completion.run(productIdentifier, userid, password, loginCookie, null);
                                    NotificationCenter.postNotification("KGAuthChangeNotification", TestStoreAuthorisation.this);
                                }

                            }
                        });
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // cancelled
                        completion.run(productIdentifier, null, null, null, new AuthError (-3));
                    }
                });

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    public String key() {
        return "http://schema.pugpig.com/productid/teststore";
    }

    public void subscribe() {
        // Buys using skuPrefix itself as the product id, which always passes the prefix check, and
        // isSubscribed looks up that same id.
        requestCredentialsForProductIdentifier(skuPrefix, new AuthCompletionHandler() {

            public void run(String productIdentifier, String userid, String password, Dictionary loginCookie, AuthError error) {
                if(error != null) {
                    AuthHelper.displayAuthError(error);
                }
                // The notification is posted whatever the outcome, after any error has been shown.
                NotificationCenter.postNotification("KGAuthChangeNotification", TestStoreAuthorisation.this);
            }
        });
    }

    public boolean isSubscribed() {
        return hasPurchasedProductIdentifier(skuPrefix);
    }

    //
    // Fixed test prices
    //

    public String price(String productIdentifier)
    {
        // The price is the same for every product, and priceValue and priceCurrency below return
        // the matching number and currency code.
        return "£1.23";
    }

    public double priceValue(String productIdentifier)
    {
        return 1.23;
    }

    public String priceCurrency(String productIdentifier)
    {
        return "GBP";
    }

    //
    // Adds the TestStore provider config to the providers list unless one is already there
    //

    static public void addTestStoreToProviders (ArrayList<Dictionary> providers)
    {
        // Nothing is added unless enableIfInConfigAndDebugMode found a test-store entry.
        if (providerConfig == null)
            return;

        boolean alreadyAddedFromServer = false;

        for (Dictionary provider : providers) {

            // The key lookup here ignores case, unlike the config scan in
            // enableIfInConfigAndDebugMode.
            final String type =  (String)provider.objectForCaseInsensitiveStringKey("Store");

            if (type==null)
                continue;

            if (type.equalsIgnoreCase("teststore")==false)
                continue;

            alreadyAddedFromServer = true;
            break;
        }

        // Adds the providerConfig object itself, so the list and the static field refer to the
        // same dictionary.
        if (!alreadyAddedFromServer)
            providers.add(providerConfig);
    }
}

/*
 * Robolectric tests of subscription and sign-in. They cover the Subscribe picker and buy dialogs,
 * proxy sign-in before a test-store purchase, store choice across installers and development mode,
 * credentials that reach URLs and requests, and the migration of stored tokens. configure writes
 * the auth providers and development mode into the settings, resets the cached test-store and
 * store-choice statics, and runs PPPurchasesManager.setup, so each test sees a freshly built
 * manager. subscribe drives a shared AppHost through the subscribe deep link and returns the
 * dialog it opens, while choose and message act on Robolectric's latest dialog. The sign-in
 * providers point at the auth paths of the FeedFixture server.
 */
package com.altero.pugpig.net.auth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.EditText;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.host.AppHost;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.FeedFixture;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.EMAPMigratePugpigAuthorisation;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation.Store;
import com.altero.pugpig.net.auth.google.Purchase;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;

import static com.altero.pugpig.net.FeedFixture.delegate;
import static com.altero.pugpig.net.FeedFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest
{
    /**
     * A test-store provider entry; other providers are derived from it by string replacement.
     */
    static final String TestStore = "{\"Name\":\"Monthly\",\"Store\":\"teststore\",\"SKU Prefix\":\"com.example.\"}";

    private FeedFixture feed;
    /**
     * One host serves the whole test, so subscribe launches the app only on its first call.
     */
    private final AppHost host = new AppHost();
    /**
     * Incremented by authChanged each time the auth-change notification is observed.
     */
    private int authChanges = 0;

    @Before
    public void setUp() throws Exception
    {
        TestApp.start();
        feed = new FeedFixture().start();
    }

    @After
    public void tearDown()
    {
        feed.stop();
    }

    private String signInProvider()
    {
        // The provider's endpoint is the fixture URL with feed.xml swapped for auth/, so sign-in
        // requests go to the same local server as the feed. Its userid and password parameter
        // names are the keys used in the sign-in test below.
        return "{\"Name\":\"Account\",\"Endpoint\":\"" + feed.endpoint.replace("feed.xml", "auth/") + "\",\"Should POST\":true,"
                + "\"Methods\":{\"Sign In\":\"sign_in\",\"Renew Token\":\"renew_token\",\"Verify Subscription\":\"verify_subscription\","
                + "\"Edition Credentials\":\"edition_credentials\"},\"User ID Parameter\":\"userid\",\"Password Parameter\":\"password\"}";
    }

    /** The providers and development mode in the settings, taken up as a new process would. */
    private PPPurchasesManager configure(boolean developmentMode, String... providers) throws Exception
    {
        Dictionary settings = PPConfig.sharedConfig().settings();
        settings.setObject(developmentMode, "Development Mode");
        // Arrays.toString joins the JSON objects inside brackets, separated by ", ", which forms a
        // valid JSON array; for example, two providers give "[{...}, {...}]".
        settings.setObject(Dictionary.fromJSON(new JSONArray(Arrays.toString(providers))), "Auth Providers");
        // Resets the test store's static state by reflection so that setup builds it again from
        // the new settings instead of keeping an earlier test's provider.
        for (String name : new String[] {"initialised", "providerConfig", "proxyAuthorisation"}) {
            Field field = TestStoreAuthorisation.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("initialised") ? (Object) false : null);
        }
        // The chosen store is cached in this static, so it is cleared before setup as well.
        KGMultipleStoreAuthorisation.storeToBuyFrom = Store.UNDEFINED;
        PPPurchasesManager.sharedManager().setup();
        return PPPurchasesManager.sharedManager();
    }

    /**
     * addObserver names this method as a string, so renaming it means changing both places.
     */
    void authChanged()
    {
        authChanges++;
    }

    private AlertDialog subscribe()
    {
        if (host.current() == null) {
            host.launch(null);
            delegate().hasDocumentPicker = true;
            // Registered only on the first call, so each auth change is counted once.
            NotificationCenter.addObserver(this, "authChanged", "KGAuthChangeNotification", null);
        }
        // Every call opens the subscribe deep link, and the wait accepts only a showing dialog
        // titled Subscribe, not an earlier dialog that is still the latest.
        host.launch("pugpig://subscribe");
        waitFor(host, () -> (ShadowAlertDialog.getLatestAlertDialog() != null) && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Subscribe".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog choose(AlertDialog dialog, int item)
    {
        shadowOf(dialog).clickOnItem(item);
        // Returns the latest dialog after the click, which is the one the chosen item opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog)
    {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void subscribeShowsThePickerThenTheTestStoreBuyDialog() throws Exception
    {
        PPPurchasesManager manager = configure(true, TestStore);
        AlertDialog picker = subscribe();
        // The picker item shows the provider name together with the test store's price.
        assertEquals("Monthly (£1.23)", shadowOf(picker).getItems()[0].toString());
        AlertDialog buy = choose(picker, 0);
        assertEquals("Do you want to buy this item?", message(buy));
        assertEquals("No", manager.userInfo().objectForKey("Subscriber"));
        buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the purchase before the subscriber state is read again.
        host.run(0);
        assertEquals("Yes", manager.userInfo().objectForKey("Subscriber"));
        assertTrue(authChanges > 0);
    }

    @Test
    public void aProxyProviderSignsInFirstAndAWrongPasswordEndsInAnAuthError() throws Exception
    {
        // Inserting the proxy key before the entry's only closing brace makes the test store
        // require a sign-in with the provider named account first.
        PPPurchasesManager manager = configure(true, signInProvider(), TestStore.replace("}", ",\"Proxy Auth Provider Name\":\"account\"}"));
        AlertDialog login = choose(subscribe(), 0);
        assertEquals("Test Store: Proxy Login", shadowOf(login).getTitle().toString());
        ((EditText) login.findViewById(R.id.userID)).setText("reader");
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong password must end on the message of AuthError(-5) and leave no global
        // credentials.
        waitFor(host, () -> message(ShadowAlertDialog.getLatestAlertDialog()).equals(new AuthError(-5).getMessage()));
        assertNull(manager.globalAuthCredentials());

        // The second attempt reopens the picker, and with the right password the flow continues to
        // the buy dialog with the credentials stored as user:password.
        login = choose(subscribe(), 0);
        ((EditText) login.findViewById(R.id.userID)).setText("reader");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(host, () -> message(ShadowAlertDialog.getLatestAlertDialog()).equals("Do you want to buy this item?"));
        assertEquals("reader:secret", manager.globalAuthCredentials());
        // A snapshot of the counter, so the wait below needs a new auth change caused by this
        // purchase.
        int changes = authChanges;
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(host, () -> authChanges > changes);
    }

    @Test
    public void withoutDevelopmentModeThereIsNoTestStoreAndAStorePurchaseIsUnpaid() throws Exception
    {
        // The second provider is renamed Play and lists two stores; without development mode the
        // picker must drop the test-store entry.
        PPPurchasesManager manager = configure(false, TestStore, TestStore.replace("Monthly", "Play").replace("teststore", "google, amazon"));
        AlertDialog picker = subscribe();
        assertEquals(1, shadowOf(picker).getItems().length);
        assertEquals("Play", shadowOf(picker).getItems()[0].toString());
        // Choosing the store entry shows the message of AuthError(-2), and the user stays a
        // non-subscriber.
        assertEquals(new AuthError(-2).getMessage(), message(choose(picker, 0)));
        assertEquals("No", manager.userInfo().objectForKey("Subscriber"));
    }

    private static Store chosen(KGMultipleStoreAuthorisation store, String installer)
    {
        // Clears the cached choice so that each call decides afresh for the given installer
        // package.
        KGMultipleStoreAuthorisation.storeToBuyFrom = Store.UNDEFINED;
        Application.context().getPackageManager().setInstallerPackageName(Application.context().getPackageName(), installer);
        return store.findStoreToBuyFrom();
    }

    @Test
    public void multipleStoresChooseByInstallerThenAvailabilityThenSandboxWithPriceAndTransactionId() throws Exception
    {
        configure(false);
        KGMultipleStoreAuthorisation both = new KGMultipleStoreAuthorisation();
        both.addGoogle(null, "p.");
        both.addAmazon(null, "p.");
        // With both stores, the installer package decides the store; with no installer,
        // AMAZON_STORE is chosen.
        assertEquals(Store.GOOGLE_STORE, chosen(both, "com.android.vending"));
        assertEquals(Store.AMAZON_STORE, chosen(both, "com.amazon.venezia"));
        // After the AMAZON_STORE choice above, the currency lookup returns an empty string.
        assertEquals("", both.getPriceCurrency("p.1"));
        assertEquals(Store.AMAZON_STORE, chosen(both, null));
        KGMultipleStoreAuthorisation google = new KGMultipleStoreAuthorisation();
        google.addGoogle(null, "p.");
        // A single GOOGLE_STORE entry is not chosen without an installer until development mode is
        // turned on.
        assertEquals(Store.UNDEFINED, chosen(google, null));
        PPConfig.sharedConfig().settings().setObject(true, "Development Mode");
        assertEquals(Store.GOOGLE_STORE, chosen(google, null));
        // Once a test store is added in development mode, it wins even over the installer and
        // supplies the price £1.23, both as text and as a number.
        google.addTestStore(null, "p.");
        assertEquals(Store.TEST_STORE, chosen(google, "com.android.vending"));
        assertEquals("£1.23", google.price("p.1"));
        assertEquals(1.23, google.getPriceValue("p.1"), 0);

        // The transaction id is the purchase JSON's orderId.
        assertEquals("GPA.1", both.getTransactionId(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"p.1\"}", "")));
    }

    @Test
    public void afterSignInTheGlobalCredentialsReachUrlsAndRequestsAndTheProtectedEditionDownloads() throws Exception
    {
        PPPurchasesManager manager = configure(false, signInProvider());
        host.launch(null);
        // The app reads the feed at launch, so the premium edition appears only after the host has
        // run.
        waitFor(host, () -> DocumentManager.sharedManager().documentWithUuid("edition-2026-06-premium") != null);
        Document premium = DocumentManager.sharedManager().documentWithUuid("edition-2026-06-premium");
        assertFalse(manager.isAuthorised(premium));

        Dictionary subscriber = new Dictionary();
        subscriber.setObject("reader", "userid");
        subscriber.setObject("secret", "password");
        // Starts as non-null, so waiting for null means the sign-in callback reported no error.
        final AuthError[] result = {new AuthError(0)};
        // The subscriber keys match the provider's User ID Parameter and Password Parameter names.
        manager.pugpigAuths.get(0).loginWithSubscriberData(subscriber, error -> result[0] = error);
        waitFor(host, () -> result[0] == null);
        // The authorised endpoint URL carries the signed-in user in its user info.
        assertEquals("reader", delegate().authorisedURLfromURL(new URL(feed.endpoint)).getUserInfo().split(":")[0]);
        assertTrue(manager.isAuthorised(premium));
        PPDocumentUtils.purchaseDocument(premium);
        // The purchase downloads the edition to state 5, fetching its page list from the server.
        waitFor(host, () -> premium.state() == 5);
        assertTrue(feed.requests("/editions/premium/pages.xml") > 0);
    }

    @Test
    public void theTokenIsKeptUnderTheNameThatTheMigrationGivesAndRefusedTokensSignOut() throws Exception
    {
        PPPurchasesManager manager = configure(false, signInProvider());
        // Seeds a token and a user under the old name "old" for the migration to move to the name
        // the auth uses.
        Application.preferences().edit().putString("KGPPAuthTokenold", "bogus").putString("KGPPAuthUserold", "reader:secret").commit();
        new EMAPMigratePugpigAuthorisation().init();
        PPPugpigAuthorisation auth = manager.pugpigAuths.get(0);
        assertEquals("reader:secret", auth.credentials());
        // The seeded token is refused, so the update signs the user out and the global credentials
        // are cleared.
        auth.updateSubscriptionStateIfPossible();
        waitFor(null, () -> !auth.hasLoggedIn());
        assertNull(manager.globalAuthCredentials());
    }
}

/*
 * Signs a subscriber in to one provider's web service and keeps the outcome in the preferences.
 * loginWithSubscriberData trades the subscriber's fields for a token, which
 * requestCredentialsForProductIdentifier, updateSubscriptionStateIfPossible and renewToken then
 * send back. Every call fills one of the URL templates built in the constructor and goes through
 * request, which does the HTTP on a new thread and hands the status and parsed JSON to a
 * ResponseHandler on the main queue. store writes the token, credentials and subscribed flag
 * together, and the readers count the credentials and flag only while a token is stored. A 401 on
 * verification starts a renewal, and a renewal refused with 401 or 403 signs out.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The sign-in client of one auth provider. The calls ("Sign In", "Renew Token", "Verify
 * Subscription", "Edition Credentials") go to the provider's endpoint on a background thread and
 * answer JSON; completions run on the main looper. The token, the signed-in credentials and the
 * subscription state are kept in the preferences under keys ending in the provider's unique name,
 * the MD5 digest of its call templates (the name EMAPMigratePugpigAuthorisation migrates to).
 */
public class PugpigAuthorisation implements Authorisation
{
    /**
     * Called with null on success, or with the AuthError of a failed sign-in.
     */
    public interface PugpigAuthorisationLoginCompletionHandler
    {
        void run(AuthError error);
    }

    /**
     * status is -1 when no response code was read, and response is an empty object when the body
     * could not be parsed, so it is never null.
     */
    private interface ResponseHandler
    {
        void run(int status, JSONObject response);
    }

    /**
     * Keys into the subscriber dictionary whose values become the stored "userid:password"; if
     * either key is null, no credentials are stored.
     */
    public String userIDParameter;
    public String passwordParameter;

    private final String name;
    private final String signIn;
    private final String renewToken;
    private final String verifySubscription;
    private final String editionCredentials;
    /**
     * When true, request sends each template's query as a form body instead of in the URL; the
     * flag is also part of uniqueName.
     */
    private final boolean shouldPost;
    private final String uniqueName;

    public PugpigAuthorisation(String name, String endpoint, Dictionary methods, boolean shouldPost)
    {
        this.name = name;
        this.shouldPost = shouldPost;
        // A null methods dictionary is replaced by an empty one, so the lookups below still have
        // an object to call.
        methods = (methods != null) ? methods : new Dictionary();
        // The device identity is formatted in now, so each template keeps only its own %s slots
        // for the later String.format calls.
        String uuid = String.format("&uuid=%s", DeviceIdentity.deviceIdentity());
        // Example: endpoint E and method "signin" give E + "signin?%s&uuid=D"; the subscriber
        // {user: a, pass: b} then fills it as E + "signin?user=a&pass=b&uuid=D".
        signIn = endpoint + methods.objectForKey("Sign In") + "?%s" + uuid;
        renewToken = endpoint + methods.objectForKey("Renew Token") + "?token=%s" + uuid;
        verifySubscription = endpoint + methods.objectForKey("Verify Subscription") + "?token=%s" + uuid;
        // Two slots, token first and product id second, matching the argument order used in
        // requestCredentialsForProductIdentifier.
        editionCredentials = endpoint + methods.objectForKey("Edition Credentials") + "?token=%s&product_id=%s" + uuid;
        // The digest covers every full template (endpoint, method paths, device identity) and the
        // HTTP method, so changing any of them yields new preference keys and an earlier sign-in
        // is no longer found.
        uniqueName = DataUtils.MD5DigestString(StringUtils.stringDataUsingEncoding(String.format("%s/%s/%s/%s/%s",
                signIn, renewToken, verifySubscription, editionCredentials, shouldPost ? "POST" : "GET"), "UTF-8"));
    }

    public String name()
    {
        return name;
    }

    public boolean hasLoggedIn()
    {
        // A stored token is the only test for being signed in.
        return token() != null;
    }

    /** The signed-in "userid:password", or null. */
    public String credentials()
    {
        return hasLoggedIn() ? new UserDefaults().stringForKey("KGPPAuthUser" + uniqueName) : null;
    }

    private String token()
    {
        return new UserDefaults().stringForKey("KGPPAuthToken" + uniqueName);
    }

    /**
     * Writes all three values as given, so signOut's three nulls replace every one of them;
     * synchronize then persists the change.
     */
    private void store(String token, String credentials, String subscribed)
    {
        UserDefaults defaults = new UserDefaults();
        defaults.setObject(token, "KGPPAuthToken" + uniqueName);
        defaults.setObject(credentials, "KGPPAuthUser" + uniqueName);
        defaults.setObject(subscribed, "KGPPAuthSubscribed" + uniqueName);
        defaults.synchronize();
    }

    public void loginWithSubscriberData(final Dictionary subscriber, final PugpigAuthorisationLoginCompletionHandler completion)
    {
        StringBuilder query = new StringBuilder();
        // Each key and value is URL-encoded and joined with "&" in the order allKeys returns; the
        // cast means every value must be a String.
        for (String key : subscriber.allKeys()) {
            query.append((query.length() > 0) ? "&" : "").append(encode(key)).append('=').append(encode((String) subscriber.objectForKey(key)));
        }
        request(String.format(signIn, query), new ResponseHandler() {
            @Override
            public void run(int status, JSONObject response)
            {
                // A token counts only from a 200 reply carrying "token"; optString's null fallback
                // turns a missing field into null.
                String token = (status == 200) ? response.optString("token", null) : null;
                if (token == null) {
                    // 401 and 403 map to -5; every other failure, including -1 when the server was
                    // not reached, maps to -4.
                    AuthError error = new AuthError(((status == 401) || (status == 403)) ? -5 : -4);
                    KGAnalyticsManager.sharedInstance().trackLoginFailedWithError(error);
                    completion.run(error);
                    return;
                }
                // Example: userIDParameter "email" and passwordParameter "pw" with subscriber
                // {email: a, pw: b} store "a:b"; if either value is missing, null is stored.
                Object userID = (userIDParameter != null) ? subscriber.objectForKey(userIDParameter) : null;
                Object password = (passwordParameter != null) ? subscriber.objectForKey(passwordParameter) : null;
                // The flag is "yes" only when the reply's "subscribed" is true; optBoolean gives
                // false when the field is absent.
                store(token, ((userID != null) && (password != null)) ? userID + ":" + password : null,
                        response.optBoolean("subscribed") ? "yes" : null);
                KGAnalyticsManager.sharedInstance().trackLogin();
                // Posted after store, so listeners already read the new token and flag.
                NotificationCenter.postNotification("KGAuthChangeNotification", PugpigAuthorisation.this);
                completion.run(null);
            }
        });
    }

    public void signOut()
    {
        // Nothing is written or posted when already signed out, so repeated calls notify only
        // once.
        if (hasLoggedIn()) {
            store(null, null, null);
            KGAnalyticsManager.sharedInstance().trackLogout();
            NotificationCenter.postNotification("KGAuthChangeNotification", this);
        }
    }

    /** Asks the provider for the credentials of that product (an edition's uuid). */
    public void requestCredentialsForProductIdentifier(final String productIdentifier, final AuthCompletionHandler completion)
    {
        if (!hasLoggedIn()) {
            // Answered at once, with no request sent.
            completion.run(productIdentifier, null, null, null, new AuthError(-7));
            return;
        }
        request(String.format(editionCredentials, encode(token()), encode(productIdentifier)), new ResponseHandler() {
            @Override
            public void run(int status, JSONObject response)
            {
                // A 200 reply without "userid" is treated as a refusal; a missing "password" comes
                // back from optString as an empty string.
                if ((status == 200) && response.has("userid")) {
                    completion.run(productIdentifier, response.optString("userid"), response.optString("password"), null, null);
                } else {
                    // -6 when the server answered with any status, -4 when it was not reached
                    // (status -1).
                    completion.run(productIdentifier, null, null, null, new AuthError((status > 0) ? -6 : -4));
                }
            }
        });
    }

    /** Asks whether the subscription is active; a refused token is renewed, or signed out. */
    public void updateSubscriptionStateIfPossible()
    {
        if (!hasLoggedIn()) {
            return;
        }
        request(String.format(verifySubscription, encode(token())), new ResponseHandler() {
            @Override
            public void run(int status, JSONObject response)
            {
                if (status == 200) {
                    boolean subscribed = response.optBoolean("subscribed");
                    // Writes and notifies only when the answer differs from the stored flag.
                    if (subscribed != hasPurchasedProductIdentifier(null)) {
                        // token() and credentials() are read before store overwrites them, so both
                        // are kept unchanged.
                        store(token(), credentials(), subscribed ? "yes" : null);
                        NotificationCenter.postNotification("KGAuthChangeNotification", PugpigAuthorisation.this);
                    }
                } else if (status == 401) {
                    // Any status other than 200 or 401 leaves the stored state as it was.
                    renewToken();
                }
            }
        });
    }

    private void renewToken()
    {
        request(String.format(renewToken, encode(token())), new ResponseHandler() {
            @Override
            public void run(int status, JSONObject response)
            {
                String token = (status == 200) ? response.optString("token", null) : null;
                if (token != null) {
                    // credentials() is read while the old token is still stored, so it still
                    // returns the saved value, and the subscribed flag is carried over.
                    store(token, credentials(), hasPurchasedProductIdentifier(null) ? "yes" : null);
                } else if ((status == 401) || (status == 403)) {
                    // Other failures, such as an unreachable server or a 5xx reply, keep the old
                    // token for a later try.
                    signOut();
                }
            }
        });
    }

    /** A signed-in subscriber has every product. */
    public boolean hasPurchasedProductIdentifier(String productIdentifier)
    {
        // productIdentifier is ignored: while signed in, a stored subscribed flag covers every
        // product.
        return hasLoggedIn() && (new UserDefaults().stringForKey("KGPPAuthSubscribed" + uniqueName) != null);
    }

    public String key()
    {
        return uniqueName;
    }

    private static String encode(String s)
    {
        try {
            // A null value is sent as an empty string.
            return URLEncoder.encode((s != null) ? s : "", "UTF-8");
        } catch (IOException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }

    /** Calls the URL (its query sent as a form when the provider says "Should POST"); status -1 when it can't be reached. */
    private void request(final String url, final ResponseHandler handler)
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // These defaults reach the handler whenever the connection or parse fails before
                // they are replaced.
                int status = -1;
                JSONObject response = new JSONObject();
                try {
                    // Splits at the first "?" only. Example: E + "signin?user=a&uuid=D" becomes
                    // the URL E + "signin" and the body "user=a&uuid=D"; every template contains
                    // "?", so with shouldPost a body is always sent.
                    String[] parts = shouldPost ? url.split("\\?", 2) : new String[] { url };
                    HttpURLConnection connection = (HttpURLConnection) new URL(parts[0]).openConnection();
                    // A timeout raises an IOException, so status stays -1 if it happens before a
                    // response code is read.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    if (parts.length > 1) {
                        // On HttpURLConnection, enabling output makes the request a POST.
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        connection.getOutputStream().write(StringUtils.stringDataUsingEncoding(parts[1], "UTF-8"));
                    }
                    status = connection.getResponseCode();
                    // Error replies are read from the error stream, which may be null; the loop
                    // below then reads nothing.
                    InputStream in = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (in != null) && ((n = in.read(buffer)) > 0); ) {
                        out.write(buffer, 0, n);
                    }
                    // An empty or non-JSON body throws here; the status already read is kept and
                    // the response stays the empty object.
                    response = new JSONObject(out.toString("UTF-8"));
                } catch (IOException | JSONException e) {
                    PPLog.Log("PugpigAuthorisation %s: %s", name, e.getMessage());
                }
                final int finalStatus = status;
                final JSONObject finalResponse = response;
                // Handlers run on the main queue, so the preference writes and notifications
                // happen on the main looper.
                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run()
                    {
                        handler.run(finalStatus, finalResponse);
                    }
                });
            }
        }).start();
    }
}

package com.altero.pugpig.net.analytics;

import android.content.SharedPreferences;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.StringUtils;

import java.util.HashMap;
import java.util.Set;

// This class is to allow us to rename dictionary keys based on the auth end points configured
public class EMAPMigratePugpigAuthorisation extends KGAnalyticsContext {
    /**
     * Runs once per context creation and returns itself so it can be chained; nothing happens
     * unless a stored key starts with "KGPPAuthToken".
     */
    @Override
    public Object init() {
        String oldUniqueName = "";
        Boolean hasAuthToken = false;
        SharedPreferences settings = Application.preferences();
        // Only the first matching key is used; if several auth tokens exist, which one wins
        // depends on the map's iteration order.
        for (String key : settings.getAll().keySet()) {
            if (key.startsWith("KGPPAuthToken")) {
                // Whatever follows the prefix is taken as the old provider name; with the key
                // exactly "KGPPAuthToken" it is empty.
                oldUniqueName = key.replaceAll("KGPPAuthToken", "");
                hasAuthToken = true;
                break;
            }
        }
        // Only migrate if there's an auth token to be lost
        if (hasAuthToken) {
            // Only the first configured auth provider is used to build the new name.
            Dictionary authProvider = (Dictionary) PPConfig.sharedConfig().authProviders().get(0);
            HashMap<String, Object> authProviderMap = authProvider.map();
            Dictionary methodsDictionary = (Dictionary)authProviderMap.get("Methods");
            HashMap<String, Object> methodSignInStrings = methodsDictionary.map();
            // Join account components
            String accountSignInComponents = (String) authProviderMap.get("Endpoint") + methodSignInStrings.get("Sign In")
                    + "?%s" + String.format("&uuid=%s", DeviceIdentity.deviceIdentity());
            // These strings are templates: "%s" placeholders stay unfilled, and only the uuid is
            // substituted now, so the device identity is part of the hash.
            String accountVerifyReceiptComponents = (String) authProviderMap.get("Endpoint") + methodSignInStrings.get("Renew Token")
                    + "?token=%s" + String.format("&uuid=%s", DeviceIdentity.deviceIdentity());
            String userVerifiedComponents = (String) authProviderMap.get("Endpoint") + methodSignInStrings.get("Verify Subscription")
                    + "?token=%s" + String.format("&uuid=%s", DeviceIdentity.deviceIdentity());
            String userVerifiedCredsComponents = (String) authProviderMap.get("Endpoint") + methodSignInStrings.get("Edition Credentials")
                    + "?token=%s&product_id=%s" + String.format("&uuid=%s", DeviceIdentity.deviceIdentity());
            // Unboxing in the ternary below throws if "Should POST" is missing from the provider
            // map.
            Boolean shouldPostStrings = ((Boolean) authProviderMap.get("Should POST"));
            // Any change to this layout, order or separators produces a different digest and
            // therefore different key names.
            String uniqueIdentifier = String.format("%s/%s/%s/%s/%s", accountSignInComponents,
                    accountVerifyReceiptComponents, userVerifiedComponents, userVerifiedCredsComponents,
                    shouldPostStrings ? "POST" : "GET");

            byte[] encoded = StringUtils.stringDataUsingEncoding(uniqueIdentifier, "UTF-8");
            // The new name is the MD5 digest of the joined endpoint description, so it changes
            // whenever the endpoints or the POST setting change.
            String newUniqueName = DataUtils.MD5DigestString(encoded);
            SharedPreferences.Editor edit = null;
            for (String key : settings.getAll().keySet()) {
                // Matching uses contains, so every key holding the old name anywhere is renamed,
                // not just the token key; keys already under the new name stay as they are. An
                // empty old name is held by the bare token key alone, which gets the new name added.
                if ((oldUniqueName.isEmpty() ? key.equals("KGPPAuthToken") : key.contains(oldUniqueName)) && !oldUniqueName.equals(newUniqueName)) {
                    if (edit == null) edit = settings.edit();
                    String newKey = oldUniqueName.isEmpty() ? key + newUniqueName : key.replace(oldUniqueName, newUniqueName);
                    // Values are copied with their stored type; anything not matched below is
                    // treated as a String.
                    Object val = settings.getAll().get(key);
                    if (val instanceof Boolean) edit.putBoolean(newKey, (Boolean)val);
                    else if (val instanceof Float) edit.putFloat(newKey, (Float)val);
                    else if (val instanceof Integer) edit.putInt(newKey, (Integer)val);
                    else if (val instanceof Long) edit.putLong(newKey, (Long)val);
                    else if (val instanceof Set) edit.putStringSet(newKey, (Set<String>)val);
                    else edit.putString(newKey, (String)val);
                    // Within one editor, remove and put apply together on commit, so the old key
                    // goes away and the new one stays.
                    edit.remove(key);
                }
            }
            // apply writes asynchronously; the editor exists only when at least one key matched.
            if (edit != null) edit.apply();
        }
        return this;
    }

    /**
     * This context tracks no events; these overrides are empty.
     */
    @Override
    public void trackViewWillAppear(ViewController viewController) {

    }

    @Override
    public void trackApplicationWillEnterForeground() {

    }
}

package com.altero.pugpig.net.auth.google;

import android.util.Base64;

import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.util.PPLog;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;

/**
 * Google Play billing. Play is not on this machine: the store is not available, it has no prices,
 * and a purchase ends in an AuthError. Only a purchase whose signature verifies with the app's
 * public key ("Google Play Public Key") counts.
 */
public class GoogleAuthorisation implements Authorisation
{
    /**
     * Static, so one key serves every instance. Without it, verification throws and every purchase
     * is rejected.
     */
    private static String publicKey;

    private final HashMap<String, Purchase> purchases = new HashMap<>();

    public static void setPublicKey(String publicKey)
    {
        GoogleAuthorisation.publicKey = publicKey;
    }

    public GoogleAuthorisation(String authEndpoint, String skuPrefix, String deviceIdentity)
    {
    }

    public Boolean storeIsAvailable()
    {
        return false;
    }

    public String price(String sku)
    {
        return null;
    }

    public double priceValue(String sku)
    {
        return 0;
    }

    public String priceCurrency(String sku)
    {
        return null;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier)
    {
        // Keyed by the "productId" of the verified purchase, so the identifier must match it
        // exactly.
        return purchases.containsKey(productIdentifier);
    }

    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completion)
    {
        // Always fails with -2, since the store is not available.
        completion.run(productIdentifier, null, null, null, new AuthError(-2));
    }

    @Override
    public String key()
    {
        // The same key for every instance, whatever its prefix.
        return "http://schema.pugpig.com/productid/google";
    }

    /** Takes a purchase that billing reported (only tests report any here); false when its signature fails. */
    boolean purchased(Purchase purchase)
    {
        try {
            // The signature covers the exact bytes of the original JSON; re-serialising the parsed
            // object could change them and fail verification.
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            signature.update(purchase.getOriginalJson().getBytes("UTF-8"));
            if (signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT))) {
                // A later purchase of the same SKU replaces the earlier one.
                purchases.put(purchase.getSku(), purchase);
                return true;
            }
        } catch (Exception e) {
            // no key, or a key or signature that does not decode
        }
        // The order id is null when the JSON has none.
        PPLog.Log("GoogleAuthorisation: purchase %s not verified", purchase.getOrderId());
        return false;
    }
}

/*
 * Checks that GoogleAuthorisation counts a purchase only when its signature verifies against the
 * configured public key. The test makes a fresh RSA key pair and installs the public half as
 * Base64. It then signs the purchase JSON with the private half using SHA1withRSA over the JSON's
 * UTF-8 bytes.
 */
package com.altero.pugpig.net.auth.google;

import android.util.Base64;

import com.altero.pugpig.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GoogleAuthorisationTest
{
    @Test
    public void onlyAPurchaseSignedForThePublicKeyCounts() throws Exception
    {
        TestApp.start();
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // NO_WRAP keeps the encoded key on a single line with no line breaks.
        GoogleAuthorisation.setPublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        GoogleAuthorisation google = new GoogleAuthorisation(null, "p.", "device");
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"p.1\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        // Changing the product id after signing breaks the signature, so that purchase is refused
        // and p.2 is never recorded, while the untouched JSON verifies and records p.1.
        assertFalse(google.purchased(new Purchase(json.replace("p.1", "p.2"), signature)));
        assertFalse(google.hasPurchasedProductIdentifier("p.2"));
        assertTrue(google.purchased(new Purchase(json, signature)));
        assertTrue(google.hasPurchasedProductIdentifier("p.1"));
    }
}

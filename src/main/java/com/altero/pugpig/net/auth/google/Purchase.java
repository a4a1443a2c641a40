package com.altero.pugpig.net.auth.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play billing reports it: its JSON and the signature of that JSON.
 */
public class Purchase
{
    private final String originalJson;
    private final String signature;
    /**
     * Parsed once. The constructor throws on invalid JSON, so every Purchase has a parsed object.
     */
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException
    {
        this.originalJson = originalJson;
        this.signature = signature;
        json = new JSONObject(originalJson);
    }

    public String getOrderId()
    {
        // Null when the field is absent, rather than "".
        return json.optString("orderId", null);
    }

    public String getSku()
    {
        return json.optString("productId", null);
    }

    /**
     * Kept as received, because the signature is over these exact bytes.
     */
    String getOriginalJson()
    {
        return originalJson;
    }

    String getSignature()
    {
        return signature;
    }
}

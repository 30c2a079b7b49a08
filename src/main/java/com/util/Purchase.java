/*
 * Parses the purchase JSON once, in the constructor, and keeps the raw JSON and signature
 * unchanged beside the developer payload and the token that IabHelper.consumeAsync sends to the
 * service.
 */
package com.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, read from the purchase data JSON that the billing service returns, with its
 * signature.
 */
public class Purchase {

    private final String mOriginalJson;
    private final String mSignature;
    private final String mDeveloperPayload;
    private final String mToken;

    Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // optString gives an empty string, not null, when the key is absent, so only malformed
        // JSON fails, as a JSONException from the parse above.
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}

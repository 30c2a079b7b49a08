// Stand-in for Google Play's in-app billing service, not rebuilt here. It answers as for a buyer
// who never pays: billing is supported, the buy intent opens a purchase screen, nothing is ever
// owned, and a consume is answered as not owned (8).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingService extends IInAppBillingService.Stub {

    private final Context mContext;

    public InAppBillingService(Context context) {
        mContext = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle bundle = new Bundle();
        // No RESPONSE_CODE is put, unlike Play's service; IabHelper reads its absence as 0.
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 8;
    }
}

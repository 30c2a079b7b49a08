/*
 * Wraps the in-app billing service: startSetup binds it and stores its interface in mService,
 * which every later call (launchPurchaseFlow, queryInventoryAsync, consumeAsync) reads, so setup
 * must have connected first. A purchase takes two steps: launchPurchaseFlow records the request
 * code and listener, and the host activity must pass its onActivityResult to handleActivityResult,
 * which clears them and reports the outcome. Query and consume run on a new thread through
 * runAsync, and their results are posted to the main looper. mAsyncInProgress is set when each
 * flow starts and cleared just before its listener is called; dispose unbinds the service.
 */
package com.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (v3). Every purchase is checked against the
 * app's public key. Listeners are called on the main thread.
 */
public class IabHelper {

    /**
     * Codes 0, 1 and 3 come from the billing service; the negative codes below are produced by
     * this helper for failures the service did not report. IabResult.isSuccess compares against
     * the OK code, so it is package-visible.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String TAG = "IabHelper";

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * runAsync posts through this handler, so the query and consume listeners, and the clearing of
     * mAsyncInProgress, run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private IInAppBillingService mService = null;
    private ServiceConnection mServiceConn = null;
    /**
     * Volatile because it is written on the caller's thread and on the main thread, and
     * isAsyncInProgress may read it from any thread.
     */
    private volatile boolean mAsyncInProgress = false;
    /**
     * Holds the pending purchase flow from launchPurchaseFlow until handleActivityResult; a null
     * mPurchaseListener means no flow is pending.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener = null;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Runs on the background thread started by runAsync; anything it throws becomes an
     * IABHELPER_REMOTE_EXCEPTION result.
     */
    private interface AsyncWork {
        IabResult run() throws Exception;
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context stops the helper from holding a caller's Activity, and bind and
        // unbind both go through this one context.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds the billing service and reports whether it supports in-app billing. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // One result object serves two cases: bindService refusing at once, and a binder that
        // cannot be turned into the billing interface.
        final IabResult unavailable = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing service unavailable on device.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // mServiceConn stays set, so dispose still unbinds; any call made before a
                // reconnect meets a null mService.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(unavailable);
                    return;
                }
                try {
                    // The service's code goes into the result unchanged: 0 means in-app billing is
                    // supported, 3 means it is unavailable.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response, "Checked for billing v3 support."));
                } catch (Exception e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Setup failed: " + e));
                }
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false no connection callback will come, so the listener is
        // called here; clearing mServiceConn keeps dispose from unbinding a connection that was
        // never made.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(unavailable);
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /** Opens the purchase screen of the sku; its answer comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Set before the remote call so that isAsyncInProgress reports the flow until
        // handleActivityResult ends it; every early exit below resets it.
        mAsyncInProgress = true;
        try {
            logDebug("Constructing buy intent for " + sku);
            // If setup has not connected, mService is null, and the NullPointerException is
            // reported by the catch below as IABHELPER_REMOTE_EXCEPTION.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            // A bundle without RESPONSE_CODE counts as OK; see getResponseCode.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                mAsyncInProgress = false;
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored only once the buy intent came back OK, so handleActivityResult will accept
            // only a flow that actually opened a purchase screen.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            mAsyncInProgress = false;
            // If starting the screen throws after the listener was stored, clearing it stops a
            // later handleActivityResult from reporting this flow a second time.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Purchase flow failed: " + e), null);
        }
    }

    /** Reads the purchase screen's answer. Returns false when it is not the pending flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or any result while no flow is pending, is left for
        // the caller to handle.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // Pending state is cleared before any listener runs, so each flow is reported only once
        // and the listener may start a new flow.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        mAsyncInProgress = false;
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Missing data gives IABHELPER_BAD_RESPONSE; data without RESPONSE_CODE gives OK.
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        // The activity result code is checked first. For example, RESULT_CANCELED with null data
        // is reported as code 1 (user canceled), whatever the data holds.
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
                    "Purchase canceled, result code " + resultCode), null);
        } else if (response != BILLING_RESPONSE_RESULT_OK || purchaseData == null || dataSignature == null) {
            // An OK response that lacks the purchase data or the signature becomes -1002; any
            // other code from the service is passed through.
            listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
                    "Problem purchasing item."), null);
        } else if (!verifyPurchase(purchaseData, dataSignature)) {
            // The signature is checked before the JSON is parsed, so data that fails verification
            // is never turned into a Purchase.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                    "Signature verification failed for " + purchaseData), null);
        } else {
            try {
                // Malformed purchase JSON throws a JSONException here, which is reported as
                // IABHELPER_BAD_RESPONSE.
                Purchase purchase = new Purchase(purchaseData, dataSignature);
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (Exception e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + e), null);
            }
        }
        return true;
    }

    /** Queries the owned purchases; those whose signature does not verify are left out. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Created outside the worker so the background work fills the same object that the
        // main-thread callback hands over; on any failure the listener gets it empty.
        final Inventory inventory = new Inventory();
        runAsync(() -> {
            // No continuation token is passed, and only this one response is read.
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = getResponseCode(ownedItems);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                List<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The two lists are read by the same index, so entry i of each must belong to the
                // same purchase. A purchase whose signature fails is logged and skipped, without
                // failing the query.
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                        inventory.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
                    } else {
                        Log.w(TAG, "Purchase signature verification failed. Not adding item.");
                    }
                }
            }
            // The result reflects only the service's code; purchases that were skipped do not make
            // it a failure.
            return new IabResult(response, "Queried owned items.");
        }, result -> listener.onQueryInventoryFinished(result, inventory));
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // The service's code becomes the result directly, so any nonzero answer makes isFailure
        // true.
        runAsync(() -> new IabResult(mService.consumePurchase(API_VERSION, mContext.getPackageName(),
                purchase.getToken()), "Consume of " + purchase),
                result -> listener.onConsumeFinished(purchase, result));
    }

    /**
     * Each call starts its own thread; the flag is set here but not checked.
     */
    private void runAsync(final AsyncWork work, final java.util.function.Consumer<IabResult> done) {
        mAsyncInProgress = true;
        new Thread(() -> {
            IabResult result;
            try {
                result = work.run();
            } catch (Exception e) {
                // Any exception, including a NullPointerException from a null mService, becomes
                // -1001.
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service call failed: " + e);
            }
            final IabResult finalResult = result;
            // Clearing the flag and calling done in one main-thread task means the listener
            // already sees isAsyncInProgress as false.
            mMainHandler.post(() -> {
                mAsyncInProgress = false;
                done.accept(finalResult);
            });
        }).start();
    }

    /** Checks the purchase data's SHA1withRSA signature against the app's public key. */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded and parsed on every call. A malformed key or signature throws and
            // is caught below as false, so a bad key makes every purchase fail verification.
            byte[] key = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
            // getBytes uses the platform's default charset, which is UTF-8 on Android.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    private static int getResponseCode(Bundle bundle) {
        Object o = bundle == null ? null : bundle.get("RESPONSE_CODE");
        // A missing RESPONSE_CODE means OK. Any Number type, such as Integer or Long, is accepted
        // through intValue; a value of another type throws a ClassCastException, which lands in
        // the caller's catch.
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}

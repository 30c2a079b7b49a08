/*
 * Drives Pay through MainActivity against the billing stub, then feeds the purchase screen a
 * canceled answer or a paid answer that fails verification. Each test checks that the error is
 * logged and that Unity gets no message and nothing is consumed.
 */
package com.zenretor.bol.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** Pay and the purchase screen's answer. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {

    /**
     * Waits until the first timed query has finished, shown by the first "cancel timer and task"
     * line, before any Pay.
     */
    private static MainActivity launchWithBilling() throws InterruptedException {
        Host host = Host.launch(true);
        assertTrue(Host.runUntilLogged("cancel timer and task", 1));
        return host.activity;
    }

    /** Lets the query that Pay timed run, so that no timer outlives the test. */
    private static void assertNothingPaidOrConsumed() throws InterruptedException {
        // Pay starts a second timed query, so the second log line shows that it has finished.
        assertTrue(Host.runUntilLogged("cancel timer and task", 2));
        assertEquals(List.of(), Host.unityMessages());
        assertEquals(0, Host.countLogs("consumeAsync"));
    }

    @Test
    public void payOpensThePurchaseScreenAndAnUnpaidAnswerFails() throws InterruptedException {
        MainActivity activity = launchWithBilling();
        activity.Pay("gold_100", "order-1");

        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(GooglePay.RC_REQUEST, request.requestCode);
        Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        assertEquals("gold_100", screen.getStringExtra("sku"));
        assertEquals("order-1", screen.getStringExtra("developerPayload"));
        // 10001 is the login request code; false here shows that the pending purchase answers only
        // to RC_REQUEST.
        assertFalse(GooglePay.getInstance().getIabHelper().handleActivityResult(10001, Activity.RESULT_OK, null));

        // A canceled result with no data reaches the helper as code 1, user canceled.
        shadowOf(activity).callOnActivityResult(GooglePay.RC_REQUEST, Activity.RESULT_CANCELED, null);
        assertEquals(1, Host.countLogs("Error purchasing: IabResult: Purchase canceled"));
        assertNothingPaidOrConsumed();
    }

    @Test
    public void aPaidAnswerWhoseSignatureDoesNotVerifyIsRefused() throws InterruptedException {
        MainActivity activity = launchWithBilling();
        activity.Pay("gold_100", "order-2");

        // The JSON is well formed and its payload matches the order, but the signature does not
        // verify under the app's key.
        shadowOf(activity).callOnActivityResult(GooglePay.RC_REQUEST, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"developerPayload\":\"order-2\",\"purchaseToken\":\"t\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));

        // Verification fails before the JSON is parsed, so no Purchase is built and nothing is
        // paid or consumed.
        assertEquals(1, Host.countLogs("Error purchasing: IabResult: Signature verification failed"));
        assertNothingPaidOrConsumed();
    }
}
